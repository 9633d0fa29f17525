package com.fenbenex;

// Load listener: passes the loaded item on and records the name of a failed load
final class Audioplayer_1599416383_2e6e869135_LoadListener implements TrackLoader.Listener
{
   final Audioplayer_1599416383_2e6e869135 activity;
   final AudioItem listItem;

   Audioplayer_1599416383_2e6e869135_LoadListener(Audioplayer_1599416383_2e6e869135 activity, AudioItem listItem)
   {
      this.activity = activity;
      this.listItem = listItem;
   }

   @Override
   public final void onLoaded(LoadResult result)
   {
      activity.onDownloadComplete(listItem, result);
   }

   @Override
   public final void onStateChanged(String name, int state)
   {
      // Save the name for later inspection
      switch (state)
      {
         // Only states -3 and -1 record the name, and a later one overwrites an earlier one.
         // Every other state is ignored.
         case (-3):
         case (-1):
            activity.lastFailedName = name;
            break;
      }
   }
}
