package com.NorveNia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio110186 owner;

    TrackInfoErrorRunnable(Audio110186 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Notify the user
        owner.removeDialog(3);
        // The progress dialog is closed before the toast so the user is not left waiting on it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
