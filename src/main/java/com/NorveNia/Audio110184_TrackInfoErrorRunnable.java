/*
 * Dismisses dialog 3 and shows a long toast when the track info can't be obtained; no stored
 * track-info field changes.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110184_TrackInfoErrorRunnable implements Runnable {

    final Audio110184 activity;

    Audio110184_TrackInfoErrorRunnable(Audio110184 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
