package com.NorveNia;

import android.widget.Toast;

final class Audio110187$19 implements Runnable {
	final Audio110187 this$0;

	Audio110187$19(Audio110187 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG. Only dialog 3 is closed, and no track info
		// is shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
