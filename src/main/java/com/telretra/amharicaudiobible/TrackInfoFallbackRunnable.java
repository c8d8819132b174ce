/*
 * Opens the info dialog using the item alone. It clears the pending request and dialog state,
 * takes title and description from the item, blanks artist, album, genre and comment, refreshes
 * the views and then shows dialog 2.
 */
package com.telretra.amharicaudiobible;

final class TrackInfoFallbackRunnable
    implements Runnable {
    final AudioItem item;
    final Audio48627 activity;

    TrackInfoFallbackRunnable(Audio48627 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishInfoRequest();
        activity.resetInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateInfoViews();
        activity.showingInfo = true;
        activity.showDialog(2);
    }
}
