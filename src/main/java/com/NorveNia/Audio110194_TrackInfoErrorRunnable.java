/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info, changing no
 * track info fields.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110194_TrackInfoErrorRunnable implements Runnable {
    final Audio110194 activity;

    Audio110194_TrackInfoErrorRunnable(Audio110194 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
