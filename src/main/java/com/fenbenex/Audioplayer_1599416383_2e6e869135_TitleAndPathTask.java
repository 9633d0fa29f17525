/*
 * Fills the activity's track info from a list item alone, without track details: it dismisses
 * dialog 3, leaves artist, title, album and related URL empty, keeps the item's title and path,
 * then shows dialog 2.
 */
package com.fenbenex;

// Display the info without track details
final class Audioplayer_1599416383_2e6e869135_TitleAndPathTask implements Runnable
{
   final Audioplayer_1599416383_2e6e869135 activity;
   final AudioItem listItem;

   Audioplayer_1599416383_2e6e869135_TitleAndPathTask(Audioplayer_1599416383_2e6e869135 activity, AudioItem listItem)
   {
      this.activity = activity;
      this.listItem = listItem;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);

      activity.clearInfoFields();
      activity.afterTrackLoad();

      activity.subtitle = listItem.title;
      activity.prepareDialog_track_artist = "";
      activity.prepareDialog_track_title = "";
      activity.prepareDialog_track_album = "";
      activity.prepareDialog_track_relatedurl = "";
      activity.prepareDialog_track_path = listItem.path;
      // All fields are set before this call, so the display reads the new values.
      activity.setDisplayInfo();
      activity.trackLoadComplete = true;

      activity.showDialog(2);
   }
}
