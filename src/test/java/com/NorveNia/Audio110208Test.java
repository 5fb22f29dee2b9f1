/*
 * Plays the first track of the Audio110208 screen and samples the current-time view once a second
 * for three seconds. It samples while playing, while paused and while playing again, and expects a
 * steady VISIBLE only while playing.
 */
package com.NorveNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio110208 blinks the play time while paused, and only then. */
@RunWith(RobolectricTestRunner.class)
public class Audio110208Test {
    private Device device;
    private Audio110208 screen;

    @Before
    public void setUp() {
        // Device is built first because its constructor installs one-second tracks, which the
        // longer provider below then replaces.
        device = new Device();
        // Tracks long enough not to end while the clock runs on.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen = Robolectric.buildActivity(Audio110208.class).setup().get();
        device.run();
    }

    /** The time view's visibilities over the next three seconds. */
    private Set<Integer> timeVisibilities() {
        // The set keeps only distinct visibilities: one element means the view never changed
        // across the three samples, two mean it toggled.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        device.run();
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysWhilePlaying() {
        screen.onItemClick(0);
        device.run();
        assertEquals(Set.of(View.VISIBLE), timeVisibilities());
        tap(R.id.pause);
        Set<Integer> paused = timeVisibilities();
        // While paused, both states must appear among the samples; the exact blink timing is not
        // checked.
        assertTrue(paused.contains(View.VISIBLE) && paused.contains(View.INVISIBLE));
        tap(R.id.play);
        assertEquals(Set.of(View.VISIBLE), timeVisibilities());
    }
}
