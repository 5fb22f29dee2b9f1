package com.NorveNia;

import android.widget.Toast;

final class Audio110194$19 implements Runnable {
    final Audio110194 activity;

    Audio110194$19(Audio110194 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
