/*
 * After a failed track-info lookup, dismisses dialog 3 and shows a long toast; no track field
 * changes.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110190_TrackInfoErrorRunnable implements Runnable {
	final Audio110190 owner;
	
	Audio110190_TrackInfoErrorRunnable(Audio110190 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
