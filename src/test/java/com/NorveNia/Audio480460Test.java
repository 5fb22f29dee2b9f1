package com.NorveNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio480460's time label: paused, it blinks; playing, it stays visible. */
@RunWith(RobolectricTestRunner.class)
public class Audio480460Test {

    /** The visibilities the time label shows, looked at once a second for three seconds. */
    private static Set<Integer> timeVisibilities(Audio480460 screen) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void pausedTheTimeBlinksPlayingItStaysVisible() {
        // Built before the provider below, since Device's constructor sets one-second tracks.
        Device device = new Device();
        // Ten-second tracks keep playing while the label is watched.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Audio480460 screen = Robolectric.buildActivity(Audio480460.class).setup().get();
        device.run();
        // A tap on the first track plays it.
        screen.onItemClick(0);
        device.run();
        assertEquals(Set.of(View.VISIBLE), timeVisibilities(screen));
        // The instance Device bound the screen to, so its state is what the screen drives.
        AudioService player = device.service(AudioService.class.getName());
        assertTrue(player.isPlaying());

        screen.findViewById(R.id.pause).performClick();
        device.run();
        assertTrue(player.isPaused());
        // One hidden sample is enough to show the label is no longer steady.
        assertTrue(timeVisibilities(screen).contains(View.INVISIBLE));
    }
}
