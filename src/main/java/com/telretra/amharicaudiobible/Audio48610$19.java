/*
 * Removes dialog 3 on Audio48610, then shows the unable_to_get_track_info string as a long toast.
 */
package com.telretra.amharicaudiobible;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Audio48610 audio;
	
	ShowTrackInfoErrorRunnable(Audio48610 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		
		this.audio.removeDialog(3);
		
		// Dialog 3 is removed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
