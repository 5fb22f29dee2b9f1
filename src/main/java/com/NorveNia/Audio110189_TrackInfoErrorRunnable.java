/*
 * Dismisses dialog 3 and shows a long toast when track info fails, changing no field.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110189_TrackInfoErrorRunnable implements Runnable {
	final Audio110189 audio;

	Audio110189_TrackInfoErrorRunnable(Audio110189 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
