/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info; no track
 * fields change.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio480460_TrackInfoErrorRunnable implements Runnable {
    final Audio480460 audio;

    Audio480460_TrackInfoErrorRunnable(Audio480460 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
