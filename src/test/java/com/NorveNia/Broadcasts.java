package com.NorveNia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Records the local broadcasts with the given actions, as the screens' receivers get them. */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts carrying the
        // default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    /**
     * Drops the process-wide LocalBroadcastManager with the receivers of earlier tests' services:
     * each test starts as a new process would.
     */
    static void reset() {
        try {
            // Reaches the manager's private singleton field; if it cannot be found, the
            // AssertionError fails the test at once.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The given extra of each broadcast received so far, once the main looper is idle. */
    List<String> extras(String key) {
        // Idles first so broadcasts queued for the main thread are delivered before reading.
        ShadowLooper.idleMainLooper();
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
            // "com.NorveNia.broadcast.STATE_CHANGED" with the extra "Playing" gives
            // "STATE_CHANGED:Playing"; without the extra, just "STATE_CHANGED".
            values.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (value == null ? "" : ":" + value));
        }
        return values;
    }
}
