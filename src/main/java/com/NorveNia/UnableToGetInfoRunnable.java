/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.NorveNia;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio110192 owner;

	UnableToGetInfoRunnable(Audio110192 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
