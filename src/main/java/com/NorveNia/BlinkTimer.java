package com.NorveNia;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every second between start and stop. */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is posted after this one runs, so slow ticks push the schedule later.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, a second from now; a running timer is not scheduled twice. */
    public void start() {
        // Removing first leaves a single pending loop and restarts the one-second wait.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
