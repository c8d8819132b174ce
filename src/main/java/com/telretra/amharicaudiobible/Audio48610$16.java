/*
 * Relays a live-stream info download to Audio48610: a result goes to showTrackInfo, while an error
 * page is kept only for error codes -3 and -1 and any other error is dropped.
 */
package com.telretra.amharicaudiobible;

final class TrackInfoDownloadListener implements LiveStreamInfoTask.DownloadListener {
	
	final Audio48610 audio;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio48610 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(AudioFileInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			
			this.audio.trackInfoErrorPage = html;
		}
	}	

}
