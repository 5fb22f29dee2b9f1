package com.NorveNia;

import android.widget.Toast;

/**
 * Runnable that shows a Toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Audio110197 audio110197) {
		this.owner = audio110197;
	}

	final Audio110197 owner;

	@Override
	public final void run() {
		// Dialog 3 is closed first so it does not stay open behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
