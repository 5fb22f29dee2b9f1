/*
 * Ends a failed track-info lookup by dismissing dialog 3 and showing a long error toast; the
 * track-info fields and request state stay unchanged.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110183_TrackInfoErrorRunnable implements Runnable {
    final Audio110183 activity;

    Audio110183_TrackInfoErrorRunnable(Audio110183 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
