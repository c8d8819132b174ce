package com.telretra.amharicaudiobible;

final class TrackInfoResultCallback
    implements ResultCallback {
    final AudioItem item;
    final Audio48627 activity;

    TrackInfoResultCallback(Audio48627 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null trackInfo still opens the info view with artist, album and genre blank. Title and
     * description always come from the item, and comment is always cleared.
     */
    @Override
    public final void onResult(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.finishInfoRequest();
        activity.infoTitle = item.title;
        if(trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateInfoViews();
        activity.showingInfo = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }
}
