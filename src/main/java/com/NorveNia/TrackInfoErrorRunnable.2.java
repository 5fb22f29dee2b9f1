package com.NorveNia;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio110193 audio110193;

    TrackInfoErrorRunnable(Audio110193 audio110193) {
        this.audio110193 = audio110193;
    }

    @Override
    public final void run() {
        audio110193.removeDialog(3);
        Toast.makeText(audio110193, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
