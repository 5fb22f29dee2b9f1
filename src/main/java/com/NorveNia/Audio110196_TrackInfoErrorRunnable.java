/*
 * Runnable that removes dialog 3 and shows a long unable_to_get_track_info toast; no info fields
 * are changed.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110196_TrackInfoErrorRunnable implements Runnable {
    final Audio110196 outer;

    Audio110196_TrackInfoErrorRunnable(Audio110196 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
