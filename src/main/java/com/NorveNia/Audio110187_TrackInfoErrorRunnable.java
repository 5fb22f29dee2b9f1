/*
 * Dismisses dialog 3 and shows a long toast when track info fails; the track fields keep their
 * values.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110187_TrackInfoErrorRunnable implements Runnable {
	final Audio110187 activity;

	Audio110187_TrackInfoErrorRunnable(Audio110187 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
