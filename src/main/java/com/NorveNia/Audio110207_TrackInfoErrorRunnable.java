/*
 * Runnable that removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string, leaving the trackInfo fields untouched.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110207_TrackInfoErrorRunnable implements Runnable {
    final Audio110207 owner;

    Audio110207_TrackInfoErrorRunnable( final Audio110207 owner ) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog( 3 );

        Toast.makeText(
            this.owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
