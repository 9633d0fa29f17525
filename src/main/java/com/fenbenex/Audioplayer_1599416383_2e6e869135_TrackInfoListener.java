/*
 * Receives the loaded track info for one list item and shows it in the activity: it dismisses
 * dialog 3, copies artist, title and album into the dialog fields, keeps the item's title and
 * path, marks loading complete, then shows dialog 2.
 */
package com.fenbenex;

// The listener that will be triggered when the track has been loaded
final class Audioplayer_1599416383_2e6e869135_TrackInfoListener implements TrackInfoListener
{
   final Audioplayer_1599416383_2e6e869135 activity;
   final AudioItem listItem;

   Audioplayer_1599416383_2e6e869135_TrackInfoListener(Audioplayer_1599416383_2e6e869135 activity, AudioItem listItem)
   {
      this.activity = activity;
      this.listItem = listItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      activity.removeDialog(3);

      // Display the info
      activity.clearInfoFields();
      activity.subtitle = listItem.title;

      // A null result still shows the dialog, with artist, title and album left empty.
      if (trackInfo != null)
      {
         activity.prepareDialog_track_artist = trackInfo.artist;
         activity.prepareDialog_track_title = trackInfo.title;
         activity.prepareDialog_track_album = trackInfo.album;
      }
      else
      {
         activity.prepareDialog_track_artist = "";
         activity.prepareDialog_track_title = "";
         activity.prepareDialog_track_album = "";
      }

      // No related URL is taken from the track info, so it is blank here.
      activity.prepareDialog_track_relatedurl = "";
      activity.prepareDialog_track_path = listItem.path;

      activity.setDisplayInfo();
      activity.trackLoadComplete = true;

      activity.afterTrackLoad();

      activity.showDialog(2);
   }
}
