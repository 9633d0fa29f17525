package com.fenbenex;

import android.widget.Toast;

// Notify user that the track info could not be loaded
final class Audioplayer_1599416383_2e6e869135_FailedTask implements Runnable
{
   final Audioplayer_1599416383_2e6e869135 activity;

   Audioplayer_1599416383_2e6e869135_FailedTask(Audioplayer_1599416383_2e6e869135 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      // Remove the dialog
      activity.removeDialog(3);

      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
