/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and leaves the actual playback to a bound AudioService that it drives with
 * intents. onCreate builds the playlist straight from resource arrays, or, when the tracks need
 * expanding, asks the playlist manager service to load or expand it; PlaylistManagerReceiver then
 * swaps the result into the playlist field and redraws the list. onStart binds the audio and cache
 * services and registers local broadcast receivers, and onStop undoes both, so service broadcasts
 * update the screen only between those two calls. A long press on a row opens a context menu for
 * track info, sharing and setting the track as ringtone, notification or alarm sound, the last
 * three after write-settings and storage permission steps. Shuffle and repeat modes are stored in
 * shared preferences, and those stored values decide the modes applied to every playlist this
 * activity builds or adopts.
 */
package com.NorveNia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the tracks of an audio playlist.
 */
public class Audio110183
        extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids: showDialog and removeDialog use them, onCreateDialog builds the dialog
     * for each one and onPrepareDialog fills it in or starts the lookup it waits for.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone, notification or alarm request that was waiting for that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    static private boolean firstRun = true;

    /**
     * Shared by all instances of this activity; isParentReachable delegates its answer to it.
     */
    static private ParentChecker parentResolver = new ParentChecker();

    /**
     * True when the track resources have to be expanded by the playlist manager service; onRestart
     * and onStop check it to decide whether to reload or save the playlist, and it is saved across
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Intent actions, extras and broadcasts are named by appending a suffix such as "PLAY" or
     * "STATE_CHANGED" to these prefixes, so the sender and the IntentFilter built in onStart must
     * use the same prefix and suffix or the broadcast is not delivered to this activity.
     */
    private static final String BROADCAST_PREFIX = "com.NorveNia.broadcast.";
    private static final String PLAYER_ACTION_PREFIX = "com.NorveNia.audio.action.";
    private static final String EXTRA_PREFIX = "com.NorveNia.extra.";
    private static final String CACHE_ACTION_PREFIX = "com.NorveNia.AudioCache.action.";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.NorveNia.Audio110183.PlaylistManager.action.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.NorveNia.PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.NorveNia.Audio110183.PlaylistManager.broadcast.";
    private static final String SET_RINGTONE_PREFIX = "com.NorveNia.SetRingtoneService.";

    /**
     * Separate preference file that holds only the shuffle and repeat mode names; the list scroll
     * position goes to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.NorveNia.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * File the playlist manager reads and writes; the same name goes into the LOAD, SAVE and
     * EXPAND intents and into the reload intent attached to cache-and-play, so all of them work on
     * one saved copy of the playlist.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio110183_playlist.json";

    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and the ringtone, notification and alarm values double as
     * permission request codes that onRequestPermissionsResult switches on.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;

    private static final int MENU_ITEM_TRACK_INFO = 6;

    /**
     * Further group ids that onContextItemSelected handles for the track whose index is the menu
     * item id: caching, playback control, progress reset and deleting the cached copy.
     */
    private static final int MENU_ITEM_CACHE_AND_PLAY = 11;
    private static final int MENU_ITEM_CACHE = 12;
    private static final int MENU_ITEM_CANCEL_CACHE = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_SHUFFLE = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET = 18;
    private static final int MENU_ITEM_DELETE = 19;

    private AdHolder cacheBinding;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache reconciliation task started when the cache service binds; onStop cancels it so a
     * stopped activity does not keep walking the playlist.
     */
    private CacheSyncTask cacheTask;

    /**
     * Running lookup for the track info dialog; kept so that cancelling the progress dialog or
     * destroying the activity can cancel it, and cleared when a result or error comes back.
     */
    TrackInfoTask infoTask = null;
    /**
     * Track whose info is being looked up; saved as "GettingTrackInfo" so that, when the framework
     * restores the progress dialog after recreation, onPrepareDialog starts the lookup again for
     * the same track.
     */
    AudioItem pendingItem;
    /**
     * Compared by isUrlChanged: a live stream whose uri equals this value opens the info dialog
     * without fetching stream metadata. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;

    /**
     * True while the track info dialog is open; showTrackInfo sets it, the dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The info dialog's contents live in these fields rather than only in its views, so
     * onSaveInstanceState can store them and onPrepareDialog can rebuild the same dialog after
     * rotation, scrolled back to trackInfoScrollY.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    private boolean retaining;                                      // True if we're currently retaining the activity
    private boolean startProgressWhenReady;                         // Flag for refresh menu item animation
    private boolean needRefreshAction;                              // True if we need the "Refresh" action
    private boolean refreshPending;                                 // Play the first track once the playlist is ready
    /**
     * Both pending values are -1 when no ringtone request is waiting; they are set together before
     * a permission prompt and reset together once the prompt is answered, declined or cancelled.
     */
    private int pendingRequestCode = -1;                            // Request code for write permission request
    private int pendingTrackIndex = -1;                             // Track index for the pending ringtone request

    private String statusText;                                      // Current track name

    /**
     * These flags gate both what onCreateItemContextMenu offers and what onContextItemSelected
     * will act on, so turning one off removes the menu entry and also ignores a stale selection of
     * it.
     */
    private boolean notificationAllowed = false;                    // Set to true to enable "Use as notification sound"
    private boolean ringtoneAllowed = false;                        // Set to true to enable "Use as ringtone"
    private boolean alarmAllowed = false;                           // Set to true to enable "Use as alarm sound"
    private boolean shareAllowed = true;                            // Set to true to enable "Share"

    private boolean shareActionAllowed = true;                      // Set to true to show the "Share" action

    /**
     * Replaced as a whole when the playlist manager reports a loaded or expanded list, and by the
     * service's own copy when the service connects already holding an equal playlist.
     */
    private Playlist playlist;                                      // Our playlist

    /**
     * Comes from the "AutoPlayTrack" intent extra; -1 means nothing to auto-play.
     * refreshPlaylistView or onServiceConnected resets it to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;                                 // Track index for auto-play


    private int toolbarColor;                                       // Background color of the music controls

    /**
     * -1 marks the colour as not yet known; onCreate then reads it from the theme. It is later
     * used to name the theme in the fallback share text.
     */
    int accentColor = -1;                                           // Default accent color for share text, etc.

    private int primaryColor = -536870913;                          // Primary text color
    private int secondaryColor = -536870913;                        // Secondary (disabled) text color

    private int rotation = -1;                                      // Current display rotation
    /**
     * serviceConnected is set by the connection callback; bindRequested stops onStart from binding
     * a second time while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceConnected = false;                       // True if the service is connected
    private boolean bindRequested = false;                          // True if we've requested a bind to the service
    private PlayerType playerType = PlayerType.STREAM;              // Current player type
    private AudioService audioService;                              // Local handle to audio service
    private AudioCacheService audioCacheService;                    // Local handle to cache service

    /**
     * Looked up again by updatePlayerControls and nulled in onStop, so the progress updater and
     * the receivers stop writing to it once the activity is no longer visible.
     */
    private SeekBar seekBar;                                        // Our seek bar

    private ImageButton playButton;                                 // Play button
    private ImageButton pauseButton;                                // Pause button

    private TextView totalTimeView;                                 // Total time
    private TextView currentTimeView;                               // Current time
    private TextView trackTitleView;                                // Current track title
    /**
     * Flipped by the blink timer's runnable on each tick; it alternates the current-time view
     * between visible and invisible while playback is paused.
     */
    private boolean titleBlinkOn = false;                           // Support for time blink

    private boolean cacheBound = false;                             // True if we're bound to the cache service

    private Toast toast = null;                                     // Global toast

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it from lookup callbacks touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();                  // Handler used to update the UI

    /**
     * Dispatches presses on the music control bar by view id. Play, pause and stop send the
     * matching action to the audio service; previous and next go through the service only while it
     * is playing this playlist and otherwise just move the local selection; the shuffle button
     * toggles and the repeat button cycles through three modes, each change showing a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();
            Intent intent;

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this activity's playlist before the play intent is
                    // sent, so pressing play after browsing another list switches playback to this
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The track index comes from the playlist's current index, so play starts at
                    // the highlighted row rather than at the top; with no playlist the index is 0.
                    intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // isPlayingCurrentPlaylist returns true only with audioService non-null, so the
                // service calls in this branch cannot hit a null reference.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this,audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Without a service playing this list, previous only moves the playlist's
                    // current index; notifyDataSetChanged redraws the rows so the highlight
                    // follows it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this,audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist the step came from the user rather than from a
                    // finished track, passed the same way the service would for a next press.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Every mode other than SEQUENTIAL counts as on, so one press turns it on from
                // SEQUENTIAL and off from anything else.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each press moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
                // example two presses from OFF end in ALL_TRACKS, and the toast names the mode
                // just set.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {

        // Called when the user presses on a track
        if (index < 0) {
            // A negative index, such as -1 for a row that is no longer in the adapter, starts no
            // playback.
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets up the control bar and list, restores dialog and refresh state from the bundle, then
     * decides where the playlist comes from. If the playlist manager is idle, a non-expandable
     * playlist is built synchronously from resource arrays and shown at once, while an expandable
     * one is requested from the manager and arrives later through PlaylistManagerReceiver. If the
     * manager is busy, no new request is made and the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio110183_activity_title);

        // The stub is swapped for the music_controls layout; an inflated id of -1 leaves the
        // inflated root with the id given in its own layout instead of assigning a new one.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles their
        // visibility; every lookup is null-checked so a layout lacking a control still starts.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // notifyDataSetChanged, which this class calls often, does not force a full relayout of
        // the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        // These locals shadow the fields; they carry the restored dialog state down to the
        // playlist request, where an open or loading info dialog changes the maximum age.
        boolean showingTrackInfo = false;

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A saved item means a lookup was still running when the activity was torn down; the
            // restored progress dialog's onPrepareDialog restarts it for this item.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so the control bar is not blank until the service
            // reports its now-playing text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default when the launching intent has no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here so the first playlist to arrive does not start playing track 0 on its own.
        refreshPending = false;

        // The manager reports a load or expansion still in flight, for example one started before
        // a rotation; starting another here would run the same work twice.
        if (!Audio110183_PlaylistManager.isLoadingOrExpanding(this)) {
            // No saved playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio110183_track_types, R.array.Audio110183_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load from FILENAME and expand
                long maxAgeMillisecs = 0;
                // While the info dialog or its lookup is being restored the age limit stays 0;
                // otherwise it is 24 × 3,600,000 ms = 86,400,000 ms, one day, so a saved playlist
                // older than a day is refreshed.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // Refresh playlist if it's older than 24 hours
                    maxAgeMillisecs = 24 * 3600000;
                }
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            }
            else {
                // Build playlist from resources
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);

                // The same name, expand mode and owner class are set in expandPlaylist, so the
                // list built here and one produced by expansion carry matching identifying fields.
                playlistBuilder.name = "Audio110183/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio110183_track_files,
                        R.array.Audio110183_track_titles,
                        R.array.Audio110183_track_descriptions,
                        R.array.Audio110183_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the saved preferences through getShuffleMode and getRepeatMode,
                // so a freshly built list starts in the mode the user last chose.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // This route produces the playlist synchronously, so the list is shown here rather
                // than in a playlist manager broadcast.
                refreshPlaylistView();
            }
        }
        else {
            // Saved playlist found

            if (savedInstanceState == null) {
                // We'll need the refresh action if the playlist is expandable
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio110183_track_types, R.array.Audio110183_track_files);
            }

            // refreshItem may not exist yet because the options menu is built after onCreate;
            // showRefreshAction then only sets startProgressWhenReady, and onCreateOptionsMenu
            // starts the progress action once the menu exists.
            if (Audio110183_PlaylistManager.isExpanding(this)) {
                // We're in the middle of expanding the playlist
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no toolbar accent is known yet, so applyThemeColors takes the control colours
        // from the toolbar theme; onToolbarSwatchReady calls it again with a real accent later.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restore UI state from the savedInstanceState. This bundle has also been passed to
        // onCreate.

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {

        // An unfinished info lookup is cancelled with interruption allowed, and pendingItem is
        // cleared so nothing is left to restart it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The first fully visible row is saved on every pause so restoreListPosition can scroll
        // back to it when the list is next rebuilt.
        saveListPosition();

        retaining = false;
    }

    /**
     * Runs each time a managed dialog is about to show. For the info dialog it copies the
     * trackInfo fields into the inflated view, hiding a section's heading, divider and text when
     * its value is null or empty. For the progress dialog it starts the lookup for pendingItem:
     * stream status for live streams, tag reading through an AssetFileDescriptor for packaged
     * tracks, or reading from the uri otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        // Unlike the other sections the title row is never hidden: a null or empty
                        // title shows the "no title" string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    // Artist section; album, year, stream status and description below follow the
                    // same rule of showing all three views with text or hiding all three.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Delay the scrollTo until the scrollview has been fully laid out
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The posted runnable reads trackInfoScrollY when it runs, so the
                            // offset saved in onSaveInstanceState is applied after the text has
                            // been laid out.
                            if (scrollView != null) {
                                scrollView.post (new Runnable () {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:

                AudioItem track = pendingItem;

                if (track != null) {

                    if (track.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from lastFailedUrl;
                        // for that uri the dialog opens at once with StreamInfo.empty(), which
                        // showTrackInfo renders without a status block.
                        if (isUrlChanged(track.uri)) {

                            pendingItem = track;

                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio110183_StreamInfoListener(this, track));
                            // Keeping the task in infoTask lets the progress dialog's cancel
                            // listener and onDestroy stop it.
                            infoTask = metadataTask;
                            metadataTask.execute(track.uri);
                            break;
                        }

                        showTrackInfo(track, StreamInfo.empty());
                        break;
                    }

                    // From here on the item is neither null nor a live stream, so the lookup reads
                    // the track's own tags.
                    pendingItem = track;

                    // For non-live tracks, the tags read from the track fill the dialog beside the
                    // item's own data.
                    if (track.isAsset()) {
                        // If it's a resource asset, we have to use AssetFileDescriptor

                        AssetInfoTask assetTask = new AssetInfoTask(new Audio110183_TrackInfoListener(this, track));
                        infoTask = assetTask;

                        try {
                            String fileName = track.uri;
                            // Packaged tracks are opened relative to the playlist folder: a folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + '/' + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(fileName);

                            assetTask.execute(assetFileDescriptor);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened the lookup state is cleared and the
                            // fallback runnable is posted, so it runs in a later message after
                            // this dialog preparation has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio110183_ItemInfoRunnable(this, track));
                            }
                        }
                    }
                    else {
                        // Tracks that are not packaged assets are read from their uri.
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio110183_TrackInfoListener(this, track));
                        infoTask = streamTask;
                        streamTask.execute(track.uri);
                    }
                }
                else {
                    // With no pending item there is nothing to look up; the progress dialog is
                    // removed in a later message, once this call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Only expandable playlists are refreshed when the activity returns: a manager status of
     * EXPANDED expands again and SAVED reloads with the one-day age limit, while other statuses
     * keep the current list.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            // The ad is refreshed only on this expandable-playlist path.
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Audio110183_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24 * 3600000;
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            }
        }
    }

    /**
     * Builds the options menu. Share becomes an always-shown action with a share icon when allowed
     * and is removed otherwise. The refresh item is kept only when needRefreshAction is set, and
     * it is stored in refreshItem so showRefreshAction and hideRefreshAction can expand or
     * collapse it later; a request made before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionAllowed) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            // We're getting a fresh playlist, or expanding a saved playlist
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // We don't need the refresh option
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadInto(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu. Returning true stops the base class from handling the item; the
     * shuffle items return false so the base class still finishes their handling, and the repeat
     * items fall through to the base class when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;
        Intent intent;
        String extra;

        switch (menuItem.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text priority: the service's now-playing text plus the uri of a remote current
            // item, else the local current item through buildDescription, else a "listening to"
            // line naming the theme.
            case R.id.share:
                String description = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    // The service's text is used unless empty or equal to the "no track" string;
                    // for "Song X" the text becomes the listening_to format filled with "Song X",
                    // then a space and the uri if the item is remote.
                    if ((statusText != null) &&
                            (statusText.length() > 0) &&
                            !statusText.equals(getString(R.string.no_track))) {

                        description = getString(R.string.listening_to, statusText);
                    }
                    AudioItem track = audioService.getCurrentItem();

                    if ((track != null) && track.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = buildDescription(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ThemeColors.getThemeName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:

                // The position is saved before expansion replaces the adapter's playlist, and
                // refreshPlaylistView restores it once the expanded list arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The toast text is null here, so setShuffleMode changes the mode without showing one.
            case R.id.shuffle_mode_on:
                extra = null;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, extra);
                handled = false;        // Allow parent class to finish the menu handling
                break;

            case R.id.shuffle_mode_off:
                extra = null;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, extra);
                handled = false;        // Allow parent class to finish the menu handling
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Marks the submenu entry for the current shuffle mode and the current repeat mode as checked
     * each time the menu opens, reading the modes through getShuffleMode and getRepeatMode, which
     * prefer the saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update checkboxes for play and shuffle mode menu items

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                else {
                    resId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is also the default for any repeat mode other than ALL_TRACKS and ONE_TRACK.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Writes the dialog contents, the pending lookup, the refresh flags and the title text under
     * keys that onCreate reads back; a key renamed in one place and not the other silently
     * restores the default.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, guarded by bindRequested so a second onStart before the
     * connection arrives does not bind again, binds the cache service, registers receivers for the
     * audio, ringtone and playlist manager broadcasts, then draws the controls. Receivers
     * registered here are unregistered in onStop, so broadcasts only change the screen while the
     * activity is visible.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // audioConnection then sets audioService.
            Intent intent = new Intent(PLAYER_ACTION_PREFIX + "START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(CACHE_ACTION_PREFIX + "START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Only the audio service's own broadcasts are listened to; each action is handled by
            // AudioServiceReceiver and ignored unless the service is playing this activity's
            // playlist.
            IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "STATE_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "POSITION_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "TRACK_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_PREFIX + "RINGTONE_SET");
            filter.addAction(SET_RINGTONE_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If audioService is still null the controls show a disabled, stopped state until
        // onServiceConnected draws them again.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers, and drops cached views so
     * the progress updater stops updating them.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio110183_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets bindRequested so the next onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // setTrackTitle and updatePlayerControls look these views up again when they next need
        // them.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears startProgressWhenReady, so the progress display
        // is not restarted when the menu is rebuilt.
        hideRefreshAction();
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * A colour of -1 means no toolbar swatch, and the control bar keeps its background; otherwise
     * the bar is painted with it. The accent goes to applyThemeColors, where -1 again means fall
     * back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {

        if (color != -1) {
            this.toolbarColor = color;

            // The inflated control bar is found by the id it carries and is expected to be a
            // LinearLayout.
            LinearLayout videoHeader = findViewById(R.id.music_controls);
            if (videoHeader != null) {
                videoHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio110183_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {

        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Return the parent class names array
     *
     * @return the parent class names array
     */
    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode name, and toasts when text is non-empty; the menu passes null to
     * skip the toast. The service's list is reshuffled only when there is no local list or it does
     * not match the local one, so a list already shuffled just above is not shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field, which is reached below as this.playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((this.playlist == null) || !playlist.matches(this.playlist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences  preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum constant's name; loadSavedShuffleMode turns it back with
                // valueOf, which throws for a name that no longer matches a constant.
                editor.putString (PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the dimmed secondary colour and SHUFFLE in the primary
     * colour; SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local playlist, the indicator and the stored preference are all set to the
     * new mode; a null or empty text skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences  preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString (PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in colour, secondary for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only with a bound service, a local playlist, and the service's playlist counting as the
     * same by isSameAs; this gates service commands and filters incoming service broadcasts.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean isPlaying = false;

        if ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist())) {
            isPlaying = true;
        }

        return isPlaying;
    }

    /**
     * Called when the playlist loads
     */
    private void refreshPlaylistView() {

        // Views that are not created yet leave the list alone; nothing else in this method runs
        // then.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            // Initialize the list view
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio110183));
        }
        else {
            // Just update playlist

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Pending auto-play, or the first track after a refresh, starts only when the service is
        // stopped or paused on a different list, so a track already playing is not interrupted.
        // The request is consumed even when nothing plays; with no service yet, it waits for
        // onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For example: service playing anything, no auto-play; stopped, plays; paused
                    // on this same list, no auto-play; paused on another list, plays.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    // If refresh pending, play the first track of the new list
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to 0 (the top) when
     * nothing was saved.
     */
    private void restoreListPosition () {

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as in an empty list or a row taller than the screen, is stored
            // as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Also save player state and current track
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    private SharedPreferences getActivityPreferences() {

        // The same named file is used by every instance of this activity, so modes chosen here
        // persist across launches.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Missing preferences yield SEQUENTIAL; the result is null only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {

        SharedPreferences  preferences = getActivityPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String modeText = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeText);
        }

        return shuffleMode;
    }

    /**
     * The saved preference wins; the playlist's mode, then the service's, then SEQUENTIAL are used
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Missing preferences yield OFF; as with shuffle, a null result comes only from a missing
     * preferences object.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {

        SharedPreferences  preferences = getActivityPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String modeText = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeText);
        }

        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The list is handed to the manager through its static setter before the SAVE intent is sent;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE",
                null, this, Audio110183_PlaylistManager.class);

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", SAVED_PLAYLIST_FILENAME);

        Audio110183_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved file, subject to the age limit in milliseconds;
     * PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and starts an expansion on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {

        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD",
                null, this, Audio110183_PlaylistManager.class);

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Sets up to expand the current playlist. Status is sent back by broadcast,
     * depending on the results of the operation
     */
    private void expandPlaylist() {

        // The application context is used for this intent, unlike the LOAD and SAVE intents, which
        // use the activity.
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND",
                null, getApplicationContext(), Audio110183_PlaylistManager.class);

        // The list built here has the name, modes and owner but its tracks come from the resource
        // arrays whose ids are sent in the intent.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = "Audio110183/playlist_1";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio110183_PlaylistManager.setPlaylist(playlistBuilder.build());

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID",
                R.array.Audio110183_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID",
                R.array.Audio110183_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                R.array.Audio110183_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                R.array.Audio110183_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", SAVED_PLAYLIST_FILENAME);
        // The expanded list is saved to the same file that a later LOAD reads.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress action stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives, or until onStop hides it.
        showRefreshAction();
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other type, such as
     * TYPE_ALL, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + (String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and yields an item, that the item is not a live stream, and that a ringtone target
     * has telephony; the first failing check shows a toast and stops. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;

        if (playlist != null) {

            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }
            if (selectedItem != null) {

                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds can still
                // be set on a device without a phone.
                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra(SET_RINGTONE_PREFIX + "AUDIO_ITEM", selectedItem);
                intent.putExtra(SET_RINGTONE_PREFIX + "AUDIO_FOLDER", playlist.folder);
                intent.putExtra(SET_RINGTONE_PREFIX + "RINGTONE_TYPE", ringtoneType);

                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds the context menu for one row. The header is the track title and the track info entry
     * appears only when the item exists; the other entries depend on their allow flags, and the
     * ringtone entry also needs telephony. Each entry's item id is the track index and its group
     * is the action, which is how onContextItemSelected gets both back. An invalid index leaves
     * the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        // Create the context menu for the item the user pressed on

        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_ITEM_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_ITEM_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ITEM_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action chosen in the row context menu, reading the action from the group id and the
     * track index from the item id. The three sound actions first need permission to write system
     * settings on Android 6.0 and later, then storage permission, and only then call
     * setRingtoneFromItem; the other actions act at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Respond to the context menu item the user has selected

        int trackIndex = menuItem.getItemId();
        // An item id of -1 (RecyclerView.NO_POSITION) goes straight to the base class.
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        boolean result = true;
        Intent textIntent;
        String description;
        AudioItem selectedItem;
        int requestCode;
        Intent mediaIntent;
        Intent loadIntent;
        Intent intent;
        PendingIntent playPendingIntent;

        switch (menuItem.getGroupId()) {
            case MENU_ITEM_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_ITEM_RINGTONE, trackIndex);
                    }
                    else {
                        // Prompt up dialog to allow app to modify settings
                        requestWriteSettingsPermission(MENU_ITEM_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENU_ITEM_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_ITEM_NOTIFICATION, trackIndex);
                    }
                    else {
                        // Prompt up dialog to allow app to modify settings
                        requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case MENU_ITEM_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_ITEM_ALARM, trackIndex);
                    }
                    else {
                        // Prompt up dialog to allow app to modify settings
                        requestWriteSettingsPermission(MENU_ITEM_ALARM, trackIndex);
                    }
                }
                break;

            case MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the lookup.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_ITEM_PLAY:
            case MENU_ITEM_PLAY_SHUFFLE:
                // Both play groups go through playTrack; the shuffle variant does not change the
                // shuffle mode here.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_ITEM_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {

                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_ITEM_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {

                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_ITEM_RESET:
                if ((audioService != null) && (playlist != null)) {

                    // Resetting the playing track seeks it to 0 and clears its cache limit; for
                    // another track only the cache limit is reset, which needs the bound cache
                    // service. The list is redrawn whenever something was reset.
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    boolean updateView = false;
                    if (isPlayingThis) {
                        audioService.trackIndex = 0;
                        audioService.prepare(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String url = playlist.getUri(trackIndex);
                            audioCacheService.setItemLimit(url, 0);
                        }

                        updateView = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            String url = playlist.getUri(trackIndex);
                            audioCacheService.setItemLimit(url, 0);
                            updateView = true;
                        }
                    }

                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_ITEM_SHARE:
                if (shareAllowed) {
                    textIntent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            description = buildDescription (selectedItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        ThemeColors.getThemeName(this, accentColor));
                            }
                            textIntent = new Intent(Intent.ACTION_SEND);
                            textIntent.setType("text/plain");
                            textIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (textIntent != null) {
                        startActivity(textIntent);
                    }
                }
                break;

            case MENU_ITEM_CACHE_AND_PLAY:
                if (playlist == null) {
                    break;
                }
                selectedItem = playlist.getItem(trackIndex);
                // Only cacheable, non-live items can be downloaded; other selections do nothing.
                if ((selectedItem != null) && selectedItem.isCacheable() &&
                        !selectedItem.type.isLiveStream()) {

                    // Each PendingIntent gets a fresh request code from IdGenerator; PendingIntent
                    // matching ignores extras, so reusing a code with flags 0 could return an
                    // older intent carrying a different track index.
                    requestCode = IdGenerator.next();

                    String itemTitle = selectedItem.title;
                    mediaIntent = new Intent(PLAYER_ACTION_PREFIX + "PLAY",
                            null, this, AudioService.class);
                    mediaIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);
                    mediaIntent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                    mediaIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                    mediaIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX",
                            Audio110183_PlaylistManager.getActionPrefix());
                    if ((itemTitle != null) && !itemTitle.isEmpty()) {
                        mediaIntent.putExtra(EXTRA_PREFIX + "TITLE", itemTitle);
                    }
                    // The attached load intent lets the play request reload the saved playlist
                    // file through the manager.
                    loadIntent =
                            Audio110183_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                    mediaIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    playPendingIntent = PendingIntent.getService(this, requestCode, mediaIntent, 0);
                    if (playPendingIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes to it as a DOWNLOAD intent carrying the uri, the autoplay flag and
                        // the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            intent = new Intent(CACHE_ACTION_PREFIX + "DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_PREFIX + "FROM_URI", selectedItem.uri);
                            intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", true);
                            intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case MENU_ITEM_CACHE:
                if (playlist == null) {
                    break;
                }
                selectedItem = playlist.getItem(trackIndex);
                if ((selectedItem != null) && selectedItem.isCacheable() &&
                        !selectedItem.type.isLiveStream()) {

                    if (audioCacheService != null) {
                        // Same rule as above for cacheable, non-live items, but without autoplay.
                        audioCacheService.download(selectedItem.uri);
                    }
                    else {
                        intent = new Intent(CACHE_ACTION_PREFIX + "DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_PREFIX + "FROM_URI", selectedItem.uri);
                        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case MENU_ITEM_CANCEL_CACHE:
                // Cancelling needs the bound cache service; there is no intent fallback as with
                // download and delete.
                if ((playlist == null) || (audioCacheService == null)) {
                    break;
                }
                selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;

            case MENU_ITEM_DELETE:
                if (playlist == null) {
                    break;
                }
                selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(selectedItem.uri);
                    }
                    else {
                        intent = new Intent(CACHE_ACTION_PREFIX + "DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_PREFIX + "FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(menuItem);
                break;
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {

        boolean isMounted = Environment.MEDIA_MOUNTED.equals (
                Environment.getExternalStorageState());

        return isMounted;
    }

    /**
     * Records the request and track first, because the rationale dialog and the permission result
     * arrive later and read them. If storage write permission is already granted the ringtone
     * action runs at once and the pending values are cleared; otherwise the system request is
     * made, preceded by an explanation dialog when the system asks for a rationale. The request
     * code is the menu group id.
     */
    private void ensureStoragePermission(int permissionRequest, int trackIndex) {

        int permissionResult;

        pendingRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;
        permissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // Requesting permission from the user is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {

                                // OK requests the permission using the recorded request code;
                                // Cancel, or any other button, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio110183.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        }
        else {
            // Permission is already granted. Update the action

            switch (permissionRequest) {
                case MENU_ITEM_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                case MENU_ITEM_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ITEM_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or by touching outside the dialog.
     */
    private void showConfirmDialog(String message,
                    DialogInterface.OnClickListener listener,
                    DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * On return from the write-settings screen the result code is not consulted; the grant is
     * checked again with canWriteSettings, and a waiting request moves on to the storage
     * permission step or is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One permission was requested, so only the first result is checked. The pending values are
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequest,
                                           String[] permissions, int grantResults[]) {

        // Called when the user responded to the "Allow/Deny" dialog

        switch (permissionRequest) {
            case MENU_ITEM_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_ITEM_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ITEM_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(permissionRequest, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then explains why settings access is needed; OK opens the system screen
     * where the user grants this app permission to modify system settings, and its result returns
     * through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {

        pendingRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.NorveNia"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        // default shares the negative branch, so any answer other than OK drops
                        // the pending request.
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for this permission, so the method
     * returns true; from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Formats a track as "title (artist, album, year)", listing only the non-empty parts, then a
     * space and the uri when the item is remote. Without a title the uri alone is used, and a null
     * item gives an empty text. The result is then wrapped in the listening_to string.
     */
    private String buildDescription (AudioItem item) {

        String description = "";

        if (item != null) {

            String desc;

            if ((item.title != null) && (item.title.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                    haveArtist = true;
                }
                boolean haveAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    haveAlbum = true;
                }
                boolean haveYear = false;
                if ((year != null) && (year.length() > 0)) {
                    haveYear = true;
                }

                desc = item.title;

                // For example title "Blue", empty artist, album "Sky" and year "2001" give "Blue
                // (Sky, 2001)"; with none of the three the parentheses are left out.
                if (haveArtist || haveAlbum || haveYear) {
                    desc += " (";
                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += ", " + album;
                        }
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        desc += year;
                    }
                    desc += ")";
                }

                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }

                description = desc;
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * A device with no TelephonyManager is treated as having telephony; otherwise a phone type of
     * PHONE_TYPE_NONE means it has none.
     */
    private boolean hasTelephony() {

        boolean hasTelephony = false;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        }
        else {
            hasTelephony = (telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Null until onCreateOptionsMenu runs, and null again when the menu has no refresh item.
     */
    private MenuItem refreshItem;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also stops a later menu rebuild from expanding the item again.
     */
    private void hideRefreshAction() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Clears the lookup state at once, then on the handler closes the progress dialog and fills
     * the info fields. Stream data other than StreamInfo.empty() adds the stream description under
     * the title, after two line separators, and a status block; artist, album and year are
     * blanked, the description comes from the item, and the dialog opens scrolled to the top.
     */
    private void showTrackInfo (final AudioItem item, final StreamInfo streamInfo) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;

                    // StreamInfo.empty() is compared by identity, so only that exact returned
                    // object is treated as having no stream data.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {

                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (streamInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf +
                                    streamInfo.getDescription();
                        }

                        // Status block: online or offline, then current and total listeners, peak
                        // listeners, maximum listeners and bitrate, each on its own line.
                        shoutcastInfo =
                                getString(streamInfo.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        crlf +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.totalListeners) +
                                        crlf +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                        crlf +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                        crlf +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isUrlChanged(item.uri);
                }
            });
        }
    }

    /**
     * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
     * a toast says so.
     */
    static void onStreamInfoLoaded(Audio110183 activity, AudioItem item, StreamInfo streamInfo) {

        // The identity match with StreamInfo.empty() means the fetch failed; the lookup state is
        // cleared and an error runnable is posted instead of opening the dialog.
        if (streamInfo == StreamInfo.empty()) {
            activity.infoTask = null;
            activity.pendingItem = null;
            activity.handler.post(new Audio110183_TrackInfoErrorRunnable(activity));
        }
        else {
            activity.showTrackInfo(item, streamInfo);
        }
    }

    /** The lookup has finished, so there is no task left to cancel. */
    static void onTrackInfoRequestDone(Audio110183 activity) {

        activity.infoTask = null;
    }

    /** The dialog's views show the new info from the top. */
    static void updateTrackInfoViews(Audio110183 activity) {

        activity.trackInfoScrollY = 0;
    }

    /** No lookup is pending any more, so none is restored after a rotation. */
    static void resetTrackInfoRequest(Audio110183 activity) {

        activity.pendingItem = null;
    }

    /**
     * False for a null uri or one equal to lastFailedUrl; while lastFailedUrl is null, any
     * non-null uri counts as changed.
     */
    private boolean isUrlChanged(String url) {

        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service reports playing; it stops
     * once playback stops, the service is null, or onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // This handles seek bar update and time update
            if (audioService != null) {
                SeekBar seekBar = Audio110183.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String progressText;
                    // A position of -1 means the service has none; the bar is set with -1, which
                    // the progress bar clamps to its minimum, and the time shows "0:00".
                    if (position != -1) {
                        progressText = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setCurrentTimeText(progressText);
                    }
                    else {
                        seekBar.setProgress(position);
                        progressText = "0:00";
                        setCurrentTimeText(progressText);
                    }
                    if (audioService.isPlaying()) {
                        // Repeat this every second until the media player is stopped
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connection takes the service from the binder, redraws the controls and starts the pause
     * blink if the service is paused on this list. It then reconciles playlists: an equal,
     * non-empty service list replaces the local one, a null or empty one is replaced by the local
     * list, and a different list is left alone. Pending auto-play or refresh playback then starts
     * without the stopped-or-paused check used in refreshPlaylistView.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceConnected = true;

            updatePlayerControls();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Check to see if there's already a playlist loaded
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // The service's copy is adopted because it may carry a newer current index and
                    // playback state than the one built or loaded here.
                    if (playlist.isSameAs(servicePlaylist)) {

                        // Same playlist, but the service may have a more current version
                        playlist = servicePlaylist;

                        // Make sure we don't restart playback
                        audioService.trackIndex = 0;
                        audioService.prepare(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    // If refresh pending, play the first track of the new list
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn here because the modes can come from the service when no
            // preferences exist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            serviceConnected = false;
        }
    };

    /**
     * Updates the control bar from audio service broadcasts, ignoring every broadcast while the
     * service plays a playlist other than this activity's. STATE_CHANGED redraws buttons, title,
     * blink and rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED replaces the
     * title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Broadcast intents from the audio service here apply only to the
                // playlist of this activity
                return;
            }

            if ((BROADCAST_PREFIX + "STATE_CHANGED").equals(intentAction)) {


                String stateText = intent.getStringExtra(EXTRA_PREFIX + "STATE");
                intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button, stops the blink and resets the time to
                    // "0:00" while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared on stop unless it already shows the "no track"
                        // string.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // A paused track's current time blinks until a state change calls
                    // stopTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ((BROADCAST_PREFIX + "POSITION_CHANGED").equals(intentAction)) {

                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra(EXTRA_PREFIX + "SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ((BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(intentAction)) {
                String text = intent.getStringExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string; non-empty text arriving after a stop,
                // while the title shows something else, is cleared to "" so old track text does
                // not return.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }

                setTrackTitle(text);

                return;
            }

            if ((BROADCAST_PREFIX + "TRACK_CHANGED").equals(intentAction)) {
                return;
            }

            if ((BROADCAST_PREFIX + "ERROR").equals(intentAction)) {
                String errorMessage = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * statusText mirrors what is shown and is saved in the instance state; the view is looked up
     * again whenever onStop or playTrack has nulled it.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; the timer is started on
     * pause, and stopTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (titleBlinkOn) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private void stopTitleBlink() {

        // The blink is stopped only when the time view exists, since the runnable above writes to
        // that view.
        if ((blinkTimer != null) && (currentTimeView != null)) {

            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refetches the seek bar, then branches on whether the service plays this list. If it does,
     * the bar is enabled and ranged to the track duration, the time labels and title are filled,
     * the one-second updater is started while playing, and a seek listener is attached. Otherwise
     * the bar is disabled and zeroed, the times read "0:00", the title shows "no track" and the
     * rows are redrawn.
     */
    private void updatePlayerControls() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when no title view is cached yet,
                    // no title is known, or the title is the "no track" string.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String progressText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progressText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);

                    // The duration is reused for the total time label; -1 shows "0:00".
                    position = audioService.getDuration();
                    if (position != -1) {
                        progressText = TimeFormatter.format(position);
                    }
                    else {
                        progressText = "0:00";
                    }
                    setTotalTimeText(progressText);

                    if (audioService.isPlaying()) {
                        // Repeat this every second until the media player is stopped
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek the service; the updater's own setProgress calls
                        // report fromUser false and do not feed back into seekTo.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is known to be non-null in this branch through
                // isPlayingCurrentPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Selects the track locally, finds its item through the adapter, and needs both that item and
     * a service to go on. The service receives this playlist, then a play intent with the index;
     * if no connection exists yet the same intent is used to bind, otherwise the controls are
     * redrawn at once.
     */
    private void playTrack(int trackIndex) {

        // Must be called from the main thread

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if ((selectedItem != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.prepare(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);

            startService(intent);

            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;

            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * The pause button shows only when playback is running and the service plays this list, and
     * the play button shows otherwise, so one of the two is visible at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause_ = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause_) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause_) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with files
     * on disk and with the player. A cached flag whose file is gone is cleared; a DOWNLOADED
     * record becomes cached if its file exists and NONE otherwise. With a service, queued items
     * are downloaded when auto-download is on, stale PLAYING or STREAMING marks become STOPPED,
     * and the current track gets its live state. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio110183 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;

            AudioCacheService cacheService = activity.audioCacheService;

            if ((activity.playlist != null) && cacheService != null) {

                boolean canCacheToExternal = CachePrefs.isCacheEnabled();

                boolean isAutoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison is made against an empty
                    // item, so isPlayerTrack stays false for every row.
                    AudioItem playerTrack = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;

                        boolean isPlayerTrack = item.isSameAs(playerTrack);

                        if (cacheService.containsItem(itemUrl)) {
                            CacheItem cacheItem = cacheService.getItem(itemUrl);

                            if (cacheItem.cached) {
                                boolean externalExists = false;
                                // With caching disabled externalExists stays false, so every
                                // record flagged as cached is cleared.
                                if (canCacheToExternal && (cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File externalFile =
                                            new File(cacheService.getItemPath(cacheItem.fileName));
                                    if (externalFile.exists()) {
                                        externalExists = true;
                                    }
                                }
                                if (!externalExists) {
                                    cacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {

                                boolean externalExists = false;
                                if (canCacheToExternal && (cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File externalFile = new File(cacheService.getItemPath(cacheItem.fileName));
                                    if (externalFile.exists()) {
                                        externalExists = true;
                                    }
                                }
                                if (externalExists) {
                                    cacheService.setItemFlag(itemUrl, true);
                                }
                                else {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (isAutoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A row marked playing or streaming that is not the player's
                                // current track, on the playlist the player uses, is marked
                                // STOPPED.
                                if (!isPlayingPlaylist || !isPlayerTrack) {
                                    // A track is marked as playing but it's not playing
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (isPlayingPlaylist && isPlayerTrack) {
                            CacheItem.CacheState cacheState;
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state its record is
                            // left untouched.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            cacheService.setItemStatus(itemUrl, cacheState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; changed is set when a flag is
                    // cleared or a DOWNLOADED record is reconciled.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        if (cacheService.containsItem(itemUrl)) {
                            CacheItem cacheItem = cacheService.getItem(itemUrl);

                            if (cacheItem.cached) {
                                boolean externalExists = false;
                                if (canCacheToExternal && (cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File externalFile =
                                            new File(cacheService.getItemPath(cacheItem.fileName));
                                    if (externalFile.exists()) {
                                        externalExists = true;
                                    }
                                }
                                if (!externalExists) {
                                    cacheService.setItemFlag(itemUrl, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            else {
                                boolean externalExists = false;
                                if (canCacheToExternal && (cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File externalFile =
                                            new File(cacheService.getItemPath(cacheItem.fileName));
                                    if (externalFile.exists()) {
                                        externalExists = true;
                                    }
                                }
                                if (externalExists) {
                                    cacheService.setItemFlag(itemUrl, true);
                                }
                                else {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object object) {

            // doInBackground returns a Boolean, unboxed here; a cancelled task redraws nothing.
            boolean changed = (Boolean)object;

            if (isCancelled()) {
                return;
            }

            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Adopts playlists reported by the manager. PLAYLIST_LOADED takes the loaded list with the
     * saved modes, carries over the service's position and state, shows it, writes it back through
     * savePlaylist and refreshes the controls. PLAYLIST_NOT_LOADED starts an expansion.
     * PLAYLIST_EXPANDED adopts the same way without saving and hides the refresh action, which an
     * ERROR_EXPANDING status also hides.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            boolean isSamePlaylist = false;

            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(intentAction)) {
                // Computed before the field is replaced, since it compares the service's list with
                // the old local list; a service holding no list counts as the same.
                isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio110183_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // The loaded list's own modes are overwritten with the preference-based ones
                    // read above.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptOldPlaylistState(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intentAction)) {
                expandPlaylist();
                return;
            }

            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(intentAction)) {
                isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio110183_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptOldPlaylistState(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }

            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(intentAction)) {
                return;
            }

            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR").equals(intentAction)) {
                String playlistStatus = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS");
                if (playlistStatus != null) {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ((SET_RINGTONE_PREFIX + "RINGTONE_SET").equals(intentAction)) {
                return;
            }

            if ((SET_RINGTONE_PREFIX + "ERROR").equals(intentAction)) {
            }
        }
    }

    /**
     * One Toast is kept and reused, so a quick series of mode changes replaces its text rather
     * than queuing one toast after another.
     */
    private void showToast(String text) {

        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With -1 the primary colour comes from the toolbar theme, keeping its current value when no
     * theme is resolved; otherwise the accent is used. The secondary colour is derived from the
     * theme and primary colour, or equals primary without a theme. Buttons, title and times take
     * primary; the shuffle and repeat icons take secondary until their indicator update recolours
     * them.
     */
    private void applyThemeColors(int accentColor) {

        if (accentColor == -1) {
            int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemeContext(this, resId));
            }
        }
        else {
            primaryColor = accentColor;
        }
        secondaryColor = primaryColor;

        int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeContext(this, resId),
                    primaryColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Makes a newly loaded or expanded list continue where the service's old list stood, then
     * gives it to the service; nothing happens without a service or a new list. The old current
     * index is kept if it still points at the service's current item; otherwise that item is
     * looked up in the new list, first as an item and then by uri. For example old index 3 playing
     * item X stays 3, while old index -1 with X at 5 in the new list becomes 5.
     */
    private void adoptOldPlaylistState(Playlist newPlaylist) {

        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {

            Playlist.resetCurrentPlaylist();

            // Callers assign the new list to the playlist field before calling, so this compares
            // the old list with the new one.
            if (!oldPlaylist.matches(playlist)) {

                if (!oldPlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // The new playlist takes the track index of the old playlist
                int oldIndex = oldPlaylist.getCurrentIndex();
                if ((oldIndex == -1) ||
                        !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                    // Look up the playing track in the new track list
                    AudioItem newTitle = audioService.getCurrentItem();
                    if (newTitle != null) {
                        oldIndex = newPlaylist.indexOf(newTitle);
                        if (oldIndex == -1) {
                            oldIndex = newPlaylist.indexOf(newTitle.uri);
                        }
                    }
                    else {
                        oldIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(oldIndex)) {
                    newPlaylist.setCurrentIndex(oldIndex);
                }
            }

            // The playback state is copied whenever the service had a list, even when the index
            // was not carried over.
            newPlaylist.state = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.trackIndex = 0;
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and its OK and cancel listeners clear
     * showingTrackInfo. The indeterminate progress dialog cancels a running lookup when cancelled
     * and removes itself so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog (int id) {

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Without a running task a cancel leaves pendingItem and the managed
                        // dialog as they are.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * On connection marks the cache as bound, switches it to the shared cache file and merges this
     * activity's own cache file into it, then starts the sync task so the rows show the reconciled
     * cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Both calls are made before the sync task is created, so the task runs after them.
            audioCacheService.changeCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio110183_cache.dat");
            // The rows' cache states are brought in line with the cache now that it is bound.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio110183.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            cacheBound = false;
            cacheBinding = null;
        }
    };

}
