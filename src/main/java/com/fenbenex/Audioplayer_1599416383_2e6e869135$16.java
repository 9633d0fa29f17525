package com.fenbenex;

// Download listener: passes the loaded item on and records certain errors
final class Audioplayer_1599416383_2e6e869135$16 implements TrackLoader.Listener
{
   final Audioplayer_1599416383_2e6e869135 activity;
   final AudioItem listItem;

   Audioplayer_1599416383_2e6e869135$16(Audioplayer_1599416383_2e6e869135 activity, AudioItem listItem)
   {
      this.activity = activity;
      this.listItem = listItem;
   }

   @Override
   public final void onLoaded(LoadResult item)
   {
      activity.onDownloadComplete(listItem, item);
   }

   @Override
   public final void onStateChanged(String errorCode, int errorID)
   {
      // Save the error code for later inspection
      switch (errorID)
      {
         // Only error IDs -3 and -1 record the code, and a later one overwrites an earlier one.
         // Every other ID is ignored.
         case (-3):
         case (-1):
            activity.showError = errorCode;
            break;
      }
   }
}
