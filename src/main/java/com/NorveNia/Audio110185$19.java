package com.NorveNia;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio110185$19 implements Runnable {

    final Audio110185 this$0;

    Audio110185$19(Audio110185 audio110185) {
        this.this$0 = audio110185;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
