/*
 * Exercises AudioService directly on a two-track playlist of one-second tracks. Commands arrive
 * through onStartCommand, time advances by idling the main looper, and the local broadcasts the
 * service sends are recorded so their order and state extras can be checked.
 */
package com.NorveNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String STATE = "com.NorveNia.extra.STATE";
    private AudioService service;
    private Playlist playlist;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Reset comes before the service is built, so the service and the recorder below share one
        // new broadcast manager rather than one left by an earlier test.
        Broadcasts.reset();
        // The host's part: every track the player opens lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistBuilder("com.NorveNia.Audio110183", "Audio110183/playlist_1")
                .addTracks(new String[] {"morning_tone.wav", "evening_tone.wav"}, new String[] {"Morning", "Evening"},
                        new String[] {"", ""}, new String[] {"0", "0"}).build();
        service.setPlaylist(playlist);
        broadcasts = new Broadcasts("com.NorveNia.broadcast.STATE_CHANGED", "com.NorveNia.broadcast.TRACK_CHANGED",
                "com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.NorveNia.broadcast.ERROR");
    }

    private void send(String action, int track) {
        // Every command carries a track index and startId 1; idling afterwards runs the work the
        // service posted and delivers its broadcasts.
        service.onStartCommand(new Intent(action).putExtra("com.NorveNia.extra.TRACK_INDEX", track), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void finishTrack() {
        // 1100 ms is just past the 1000 ms track length and short of two tracks, so one track
        // completes per call.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsTheListAndMovesOnAtTheEndOfATrack() {
        assertEquals("com.NorveNia.audio.action.PLAY", service.getPlayAction());
        send(service.getPlayAction(), 0);
        // Entries are action suffixes with the state extra appended, e.g. STATE_CHANGED:Preparing;
        // only the first four are fixed, and later broadcasts are not checked here.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), broadcasts.extras(STATE).subList(0, 4));
        assertTrue(service.isPlaying());
        assertEquals("Morning", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);

        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Evening", service.getNowPlayingText());
        finishTrack();
        // Repeat is off: the list ends.
        assertTrue(service.isStopped());
        assertTrue(broadcasts.extras(STATE).contains("STATE_CHANGED:Stopped"));
    }

    @Test
    public void nextPreviousPauseResumeAndStop() {
        send(service.getPlayAction(), 0);
        // The index 0 in the intent does not choose the track here: next moves from 0 to 1, and
        // previous moves back to 0.
        send(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position rather than restarting, so the position
        // cannot go backwards.
        assertTrue(service.getPosition() >= position);
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void repeatOneReplaysAndRepeatAllWraps() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Starting at index 1, the last track, tells the repeat modes apart: ONE_TRACK stays at 1,
        // ALL_TRACKS wraps to 0, and with repeat off the list would end.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
