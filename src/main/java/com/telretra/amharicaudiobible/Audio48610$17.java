/*
 * Handles a track-info lookup result: removes dialog 3, calls cancelTrackInfoRequest, and fills
 * Audio48610's track-info fields from the item and the result, blanking artist, album and genre
 * when the result is null. It then formats the fields, marks them ready, refreshes the views and
 * shows dialog 2.
 */
package com.telretra.amharicaudiobible;

final class TrackInfoResultCallback implements ResultCallback {
	
	final Audio48610 audio;
	final AudioItem item;
	
	TrackInfoResultCallback(Audio48610 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.cancelTrackInfoRequest();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoGenre = trackInfo.genre;
		}
		else {
			
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoGenre = "";
		}
		this.audio.trackInfoComment = "";
		
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.formatTrackInfo();
		
		this.audio.trackInfoReady = true;
		
		this.audio.refreshTrackInfoViews();		
		this.audio.showDialog(2);
	}

}
