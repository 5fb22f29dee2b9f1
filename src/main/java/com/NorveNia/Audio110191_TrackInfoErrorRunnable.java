/*
 * When run, removes the activity's dialog 3 and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.NorveNia;

import android.widget.Toast;

final class Audio110191_TrackInfoErrorRunnable implements Runnable {
    final com.NorveNia.Audio110191 activity;
    
    Audio110191_TrackInfoErrorRunnable(com.NorveNia.Audio110191 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
