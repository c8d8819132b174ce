package com.telretra.amharicaudiobible;

final class TrackInfoResultCallback
    implements ResultCallback {
    final AudioItem item;
    final Audio48627 activity;

    TrackInfoResultCallback(Audio48627 audio48627, AudioItem audioitem) {
        activity = audio48627;
        item = audioitem;
    }

    /**
     * A null trackinfo still opens the info view with artist, album and genre blank. Title and
     * description always come from the item, and comment is always cleared.
     */
    @Override
    public final void onResult(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.finishInfoRequest();
        activity.infoTitle = item.title;
        if(trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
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
