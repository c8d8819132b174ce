/*
 * Follows the same steps as TrackInfoResultCallback but without a lookup result: the item's title
 * and description are used with artist, album, genre and comment left empty, then formatted,
 * flagged ready and shown in dialog 2.
 */
package com.telretra.amharicaudiobible;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio48610 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio48610 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		this.audio.removeDialog(3);
		
		this.audio.cancelTrackInfoRequest();
		
		this.audio.trackInfoTitle = this.item.title;
		
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoGenre = "";
		
		this.audio.trackInfoComment = "";
		
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.formatTrackInfo();
		
		this.audio.trackInfoReady = true;
		
		this.audio.refreshTrackInfoViews();
		this.audio.showDialog(2);
	}
}
