/*
 * On a failed track-info lookup, dismisses dialog 3 and shows a long toast, leaving the track
 * fields and request state alone.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110185_TrackInfoErrorRunnable implements Runnable {

    final Audio110185 activity;

    Audio110185_TrackInfoErrorRunnable(Audio110185 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
