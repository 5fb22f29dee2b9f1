/*
 * Runs every test once per playlist screen, reaching the screen through the launcher's list by its
 * title, as a user would. Each test gets a fresh Device and a WebServer started by outsideWorld();
 * single tests replace its responses with serve, and tearDown closes it. Each UI step goes through
 * tap, menu, contextMenu or a row click followed by device.run(), so the work those steps queue is
 * done before the assertions read the screen, the AudioService or the AudioCacheService.
 */
package com.NorveNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Every playlist screen's jobs, each screen opened from the launcher as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The name pattern labels each run with its screen title. Each title must appear in
     * R.array.activity_000_titles, or the launcher click below goes to position -1.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Playlist 1"},
                {"Playlist 2"},
                {"Playlist 3"},
                {"Playlist 4"},
                {"Playlist 5"},
                {"Playlist 6"},
                {"Playlist 7"},
                {"Playlist 8"},
                {"Playlist 9"},
                {"Playlist 10"},
                {"Playlist 11"},
                {"Playlist 12"},
                {"Playlist 13"},
                {"Playlist 14"},
                {"Playlist 15"},
                {"Playlist 16"},
                {"Playlist 17"},
                {"Playlist 18"},
        });
    }

    private final String title;
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private WebServer outside;
    /**
     * Replaced by open and by the restore test, so helpers always act on the latest screen and its
     * controller.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String title) {
        this.title = title;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // Created before the launcher opens, so open can call device.run() on the screen it
        // starts.
        device = new Device();
        outside = new WebServer().outsideWorld();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The launcher's list is taken as the first child of its content view.
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_titles)).indexOf(title);
        // The click makes the launcher start the screen; the intent it recorded is then replayed
        // as a real activity.
        entries.performItemClick(null, position, position);
        open(shadowOf(launcher).getNextStartedActivity());
    }

    @After
    public void tearDown() {
        outside.close();
    }

    /**
     * Builds the activity class named in the intent's component, with that intent, and runs it
     * through setup() to the resumed state before device.run().
     */
    private void open(Intent intent) throws ClassNotFoundException {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        device.run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Measures and lays out the list at 480 by 4000 pixels so view holders exist; without a layout
     * findViewHolderForAdapterPosition returns null, and a row beyond the laid-out height does
     * too.
     */
    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        device.run();
    }

    /**
     * Returns whether the screen handled the item, so callers can assert that an id is handled.
     */
    private boolean menu(int id) {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        device.run();
        return handled;
    }

    /** Chooses an action from the row's context menu; false when the menu does not offer it. */
    private boolean select(int position, int action) {
        // Screens put their action code in each context item's group id, so matching is by group
        // id, not item id.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == action) {
                screen.onContextItemSelected(item);
                return true;
            }
        }
        return false;
    }

    private boolean contextMenu(int position, int action) {
        boolean offered = select(position, action);
        device.run();
        return offered;
    }

    /**
     * Drains the shadow application's queue of started service intents in start order; a later
     * call sees only services started after the previous drain.
     */
    private List<Intent> startedServices() {
        List<Intent> started = new java.util.ArrayList<>();
        for (Intent intent = shadowOf(app).peekNextStartedService(); intent != null;
                intent = shadowOf(app).peekNextStartedService()) {
            started.add(shadowOf(app).getNextStartedService());
        }
        return started;
    }

    private AudioService player() {
        return device.service(AudioService.class.getName());
    }

    private int indexOf(String title) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (title.equals(((PlaylistAdapter) list().getAdapter()).getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError("no track " + title);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each time so
     * results posted from background threads reach the screen; the final assertion fails the test
     * on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The array is found by naming convention: a screen class named X reads X_track_titles from
     * the app's resources.
     */
    private String[] trackTitles() {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getClass().getSimpleName() + "_track_titles", "array", app.getPackageName()));
    }

    @Test
    public void listShowsThePlaylist() {
        assertEquals(title, screen.getTitle().toString());
        String[] titles = trackTitles();
        // The row checks below need at least two tracks in every playlist.
        assertTrue(list().getAdapter().getItemCount() >= 2);
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(1).performClick();
        device.run();
        assertTrue(player().isPlaying());
        assertEquals(trackTitles()[1], text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.state)).getText().toString());
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        // Play before any track is chosen is expected to start the first track.
        tap(R.id.play);
        assertEquals(trackTitles()[0], text(R.id.track_title));
        row(0).performClick();
        device.run();
        tap(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(player().isPlaying());
        tap(R.id.next);
        assertEquals(trackTitles()[1], text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(trackTitles()[0], text(R.id.track_title));
        assertTrue(menu(R.id.stop));
        assertTrue(player().isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossRestarts() throws Exception {
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The screen is destroyed and reopened with a plain intent, so shuffle and repeat must
        // come from saved settings, not from the old screen; a second repeat tap then moves
        // ONE_TRACK to ALL_TRACKS.
        controller.pause().stop().destroy();
        open(new Intent(app, screen.getClass()));
        row(0).performClick();
        device.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void contextMenuPlaysCachesAndDeletes() throws Exception {
        // Each number is a context action's group id; the assertions after each step state what
        // the action must do.
        assertTrue(contextMenu(0, 14));
        assertTrue(player().isPlaying());
        assertTrue(contextMenu(0, 16));
        assertTrue(player().isPaused());
        int owl = indexOf("Owl");
        AudioCacheService cache = device.service(AudioCacheService.class.getName());
        String uri = ((PlaylistAdapter) list().getAdapter()).getItem(owl).uri;
        assertTrue(contextMenu(owl, 12));
        String path = cache.getItemPath(uri);
        assertTrue(cache.isItemCached(uri));
        assertTrue(new File(path).isFile());
        assertTrue(contextMenu(owl, 19));
        // Removing the cached file is not finished when device.run() returns, so the test polls
        // for both the file and the cache entry.
        waitFor(() -> !new File(path).exists() && !cache.isItemCached(uri));
        // A bundled track is not cached; cancelling a queued download asks the downloader to stop.
        assertFalse(select(0, 12));
        // select skips device.run(), so the download is still queued when the cancel action is
        // chosen.
        assertTrue(select(owl, 12));
        assertTrue(select(owl, 13));
        List<Intent> started = startedServices();
        // Index 1 is the second service start drained in this test, so the order of earlier starts
        // here decides which intent this reads.
        assertEquals("com.NorveNia.FileDownloader.action.CANCEL", started.get(1).getAction());
        assertEquals(uri, started.get(1).getStringExtra("com.NorveNia.extra.FROM_URI"));
    }

    /** The text of the track info dialog's view, once the dialog shows it. */
    private String infoText(int id, String expected) throws InterruptedException {
        // With an empty expected text this only waits for the view to exist in a showing dialog.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
            return view != null && dialog.isShowing() && view.getText().toString().contains(expected);
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoForAnAssetAndALiveStream() throws Exception {
        assertTrue(contextMenu(0, 6));
        assertEquals(trackTitles()[0], infoText(R.id.title_text, trackTitles()[0]));
        // Android prepares a managed dialog on every show, Robolectric only when it creates one:
        // removed, the dialog is created and prepared again.
        screen.removeDialog(2);

        // The second lookup runs in a dialog created afresh because the first one was removed.
        assertTrue(contextMenu(indexOf("NorveNia Radio"), 6));
        assertTrue(infoText(R.id.title_text, "Night Owls").endsWith("Night Owls - Late Show"));
        assertTrue(infoText(R.id.shoutcast_text, "").startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoThatCannotBeFetchedShowsAToast() throws Exception {
        // A 404 for the info page makes the lookup fail, which the screen must report with a
        // toast.
        outside.serve("/7.html", 404, "text/html", new byte[0]);
        assertTrue(contextMenu(indexOf("NorveNia Radio"), 6));
        waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSaysWhatIsPlaying() {
        // A screen that starts its first track as it opens (Playlist 2) shares that track at once.
        String idle = player().isPlaying() ? trackTitles()[0] : app.getString(R.string.app_name);
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, idle),
                share.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        device.run();
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, trackTitles()[0]),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() {
        // The options menu is built into a MenuBuilder to see whether refresh is offered; it must
        // be offered exactly when the screen's type and file arrays make the playlist expandable.
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        boolean expandable = Playlist.isExpandable(app, app.getResources().getIdentifier(
                screen.getClass().getSimpleName() + "_track_types", "array", app.getPackageName()),
                app.getResources().getIdentifier(screen.getClass().getSimpleName() + "_track_files", "array",
                        app.getPackageName()));
        assertEquals(expandable, options.findItem(R.id.refresh) != null);
        if (expandable) {
            int before = list().getAdapter().getItemCount();
            // The served playlist has three entries, two of them pointing at the same file; after
            // refresh the list must hold exactly one more row than before.
            outside.serve("/playlists/night.m3u", "audio/x-mpegurl", "#EXTINF:1,Owl\n/tracks/owl.wav\n"
                    + "#EXTINF:1,Nightjar\n/tracks/nightjar.wav\n#EXTINF:1,Tawny\n/tracks/owl.wav\n");
            menu(R.id.refresh);
            assertEquals(before + 1, list().getAdapter().getItemCount());
        }
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // Home must be handled, start the launcher and finish the screen.
        assertTrue(menu(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTrackInfoLookupRestoredBeforeThePlaylistIsBack() throws Exception {
        // Reads the screen's private playlist field by reflection; a screen without that field
        // fails with NoSuchFieldException.
        java.lang.reflect.Field playlist = screen.getClass().getDeclaredField("playlist");
        playlist.setAccessible(true);
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state);
        // Item 0 under GettingTrackInfo makes the saved state look as if a track info lookup was
        // running.
        state.putParcelable("GettingTrackInfo", ((Playlist) playlist.get(screen)).getItem(0));
        controller.pause().stop().destroy();
        // The screen is recreated from that state and only started, not resumed, before the lookup
        // dialog is shown.
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).create(state).start();
        screen = controller.get();
        // Android prepares the restored lookup dialog again, while an expandable playlist is
        // still on its way from the manager.
        screen.showDialog(3);
        device.run();
        // The list must still fill once the playlist arrives, even though the lookup dialog was
        // prepared first.
        assertTrue(list().getAdapter().getItemCount() > 0);
    }

}
