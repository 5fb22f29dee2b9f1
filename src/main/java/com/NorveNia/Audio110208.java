/*
 * Activity screen that plays a list of tracks through a bound playback service and shows them in a
 * RecyclerView with transport controls and per-row context actions: track info,
 * ringtone/notification/alarm, share, and cache download or delete. onCreate builds the playlist
 * straight from resource arrays or, for an expandable list, asks the playlist manager service to
 * load a saved JSON copy. That result comes back as a local broadcast in PlaylistManagerReceiver,
 * which installs the list, syncs it into the playback service and refreshes the rows. onStart
 * binds the playback and cache services and registers three local receivers; onStop saves, unbinds
 * and unregisters them, so the two calls must stay paired. Playback state reaches the controls
 * through AudioServiceReceiver and a one-second progress runnable, while shuffle and repeat modes
 * are stored in shared preferences and read back ahead of either playlist's own values.
 */
package com.NorveNia;

import android.app.AlarmManager;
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
import android.support.v7.app.AlertDialog;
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
 * Passed as the first three arguments to PlaylistAdapter in refreshPlaylistView, and set as the
 * click listener for every transport and mode button in onCreate. Row taps, row context menus and
 * button clicks therefore all land back in onItemClick, onCreateItemContextMenu and onClick here.
 */
public class Audio110208 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Pixel offset of the info dialog's ScrollView. It is captured from the live view in
     * onSaveInstanceState, restored in onCreate, applied after layout in onPrepareDialog, and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The strings shown in the info dialog's sections; onPrepareDialog hides any section whose
     * string is null or empty. fillTrackInfo always sets album, artist and year to empty strings,
     * so for info it fills only the title, stream status and description can appear. All six
     * survive rotation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up: set before the progress dialog opens and cleared
     * when the lookup ends or is cancelled. onSaveInstanceState stores it under
     * "GettingTrackInfo", and a restored non-null value makes onCreate treat the info dialog as
     * being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it; null once a result or an error has been handled.
     */
    TrackInfoTask infoTask;
    /**
     * Written by TrackLoadListener.onError when a metadata fetch fails with code -1 or -3, and
     * declared volatile so such a write is visible across threads. isNewBadHtml compares it with
     * an item's uri, and a match makes the next info request for that stream skip the fetch.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it. It is
     * saved across rotation, and onCreate then loads the playlist with a zero max age instead of
     * one day.
     */
    boolean showingTrackInfo;
    /**
     * Starts at -1 and is filled once in onCreate from ThemeColors.getAccentColor; both share
     * paths later pass it to ThemeColors.getThemeName to build the fallback share text.
     */
    int listIndexDefault = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only by playerConnection and cleared in onDestroy. While it is null, play, pause, stop
     * and most context actions return without effect and the controls show the stopped state.
     */
    private AudioService audioService;
    /**
     * Non-null only between the cache connection and onStop. While it is null, the download and
     * delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null, so repeated
     * starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * This screen's list. It is built from resources in onCreate, replaced by each loaded or
     * expanded playlist, and swapped for the service's own instance when the service connects
     * holding the same list, so the two can then share one object.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved and restored across rotation.
     */
    private String statusText;
    /**
     * Type and row of a ringtone request that is waiting on a permission dialog, the system
     * write-settings screen or a permission result; -1 means none. Each exit path, granted or
     * refused, resets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;
    /**
     * Sync task started when the cache service connects; onStop cancels it so it does not keep
     * working past the binding whose cacheService it reads.
     */
    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the shown
     * toast instead of stacking another one behind it.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors in onCreate and again when the toolbar
     * swatch arrives. iconColor tints the controls and any indicator in an active mode;
     * accentColor tints shuffle and repeat while they are off.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound = false;
    /**
     * Gates for the context-menu entries: each flag decides both whether its entry is added in
     * onCreateItemContextMenu and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick will apply to the elapsed-time text; flipped after every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it once the item is found, and it is saved across rotation.
     */
    private boolean startProgressOnActionReady;
    /**
     * playlistExpandable means the list comes through the playlist manager rather than straight
     * from resources; it decides whether onStop saves and onRestart reloads. refreshNeeded keeps
     * the refresh entry in the options menu.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean playFirstOnLoad;
    private boolean retainingConfig;
    private int toolbarColor;
    /**
     * Created while the activity is constructed on the main thread, so its looper is the main
     * looper and runnables posted from lookup callbacks run where dialogs can be shown and
     * removed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * plays it and resets it to -1, so the track starts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service. On connect it takes the service instance, shows its
     * state, reconciles the service's playlist with this screen's one, and runs any pending
     * autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, so the activity calls
            // its methods directly rather than only through intents.
            ServiceBinder binder = (ServiceBinder) service;
            Audio110208.this.audioService = ((AudioService) binder.serviceRef.get());
            Audio110208.this.serviceBound = true;
            // Refreshes the controls right after binding, before the playlists are reconciled
            // below.
            Audio110208.this.updateSeekBar();
            // When the bound service is paused on this playlist, the time text starts blinking so the
            // pause shows on screen.
            if ((Audio110208.this.audioService != null) && (Audio110208.this.isPlayingCurrentPlaylist())) {
                AudioService.PlaybackState state = Audio110208.this.audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (Audio110208.this.timeTextUpdater != null) {
                        Audio110208.this.timeTextUpdater.start();
                    }
                }
            }
            // Reconciles the two lists. A non-empty service list that isSameAs this one is
            // adopted, so both sides share its current index and state; a missing or empty service
            // list is replaced with this one. A non-empty service list for some other playlist is
            // left alone, so other playback is not disturbed.
            if ((Audio110208.this.playlist != null) && (Audio110208.this.audioService != null)) {
                Playlist servicePlaylist = Audio110208.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio110208.this.playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and the service work on one shared object; the
                        // adapter is switched too so its rows show the service's current item.
                        Audio110208.this.playlist = servicePlaylist;
                        Audio110208.this.audioService.trackIndex = 0;
                        Audio110208.this.audioService.prepare(false);
                        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) Audio110208.this.recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio110208.this.audioService.setPlaylist(Audio110208.this.playlist);
                    Audio110208.this.audioService.trackIndex = 0;
                    Audio110208.this.audioService.prepare(false);
                }
                // The explicit autoplay row wins over playFirstOnLoad, and both are cleared so
                // refreshPlaylistView cannot start playback a second time.
                if (Audio110208.this.autoPlayTrack >= 0) {
                    Audio110208.this.playTrack(Audio110208.this.autoPlayTrack);
                    Audio110208.this.autoPlayTrack = -1;
                    Audio110208.this.playFirstOnLoad = false;
                } else if (Audio110208.this.playFirstOnLoad) {
                    Audio110208.this.playTrack(0);
                    Audio110208.this.playFirstOnLoad = false;
                }
            }
            // Indicators follow the saved modes, which take precedence over either playlist's own
            // values.
            Audio110208.this.updateShuffleIndicator(Audio110208.this.getShuffleModeOrDefault());
            Audio110208.this.updateRepeatIndicator(Audio110208.this.getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; onStop reads it to decide whether to unbind.
            Audio110208.this.serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; on connect it selects the cache file and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio110208.this.cacheService = ((AudioCacheService) binder.serviceRef.get());
            Audio110208.this.cacheBound = true;
            // The shared cache file name is set first and this screen's own cache file is handed
            // over next, both before the sync task below reads the cache.
            Audio110208.this.cacheService.changeCurrentFile("audio_cache.dat");
            Audio110208.this.cacheService.mergeAndDelete("Audio110208_cache.dat");
            // The rows' cache states are brought in line with the cache now that it is bound.
            Audio110208.this.cacheTask = new CacheSyncTask();
            Audio110208.this.cacheTask.activity = Audio110208.this;
            Audio110208.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio110208.this.cacheBound = false;
            Audio110208.this.playlistTracker = null;
        }
    };
    private AdHolder playlistTracker;
    /**
     * Each tick flips the elapsed-time text between visible and invisible, so it blinks while
     * playback is paused. showProgressText stops the timer and forces the text visible, so
     * stopping never leaves it hidden.
     */
    private BlinkTimer timeTextUpdater = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio110208.this.currentTimeView != null) {
                if (Audio110208.this.blinkVisible) {
                    Audio110208.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio110208.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio110208.this.blinkVisible = (!Audio110208.this.blinkVisible);
            }
        }
    });
    /**
     * Refresh action found in onCreateOptionsMenu; null when the menu has not been built or the
     * entry was removed, in which case spinner requests are remembered instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Builds share text for one item: the title, then artist, album and year in parentheses joined
     * by commas, then the uri for remote items, all put into the listening_to string. A title
     * "Night" with album "Live" and year "2001" but no artist gives "Night (Live, 2001)". An
     * untitled item contributes only its uri, and a null item an empty string.
     */
    private String describeItem(AudioItem item) {
        String pattern = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                pattern = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesis is opened only when at least one of the three parts exists, and
                // a part gets a comma prefix only when another part precedes it.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    pattern = pattern + " (";
                    if (hasArtist) {
                        pattern = pattern + artist;
                        if (hasAlbum) {
                            pattern = pattern + ", " + album;
                        }
                        if (hasYear) {
                            pattern = pattern + ", " + year;
                        }
                    } else if (hasAlbum) {
                        pattern = pattern + album;
                        if (hasYear) {
                            pattern = pattern + ", " + year;
                        }
                    } else if (hasYear) {
                        pattern = pattern + year;
                    }
                    pattern = pattern + ")";
                }
                // Only titled items reach this: a remote item gets a space and its uri after the
                // title part, e.g. "Night (Live, 2001) " followed by the uri.
                if (item.isRemote()) {
                    if (pattern.length() > 0) {
                        pattern = pattern + " ";
                    }
                    pattern = pattern + item.uri;
                }
            } else {
                // Without a title the uri alone is used, and the remote check above is not
                // applied.
                String url = item.uri;
                boolean urlIsValid = (url != null) && (url.length() > 0);
                if (urlIsValid) {
                    pattern = item.uri;
                }
            }
        }
        // The pattern, possibly empty, is inserted into the listening_to format string.
        return getString(R.string.listening_to, new Object[]{pattern});
    }

    /**
     * type is the menu type (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code, so onRequestPermissionsResult can tell which type was asked for.
     * Type 3 is passed on to setRingtone as 4.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemPosition = position;
        // Storage permission is checked after write-settings access. When it is missing, either an
        // explanation dialog comes first or the system prompt is requested directly; either way
        // the work resumes in onRequestPermissionsResult from the pending fields set above.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is a DialogInterface button constant: -1 positive, -2 negative, -3
                        // neutral. Only OK goes on to the system prompt and keeps the pending
                        // request; every other answer drops it.
                        switch (which) {
                            default:
                                Audio110208.this.pendingRingtoneType = -1;
                                Audio110208.this.pendingItemPosition = -1;
                                return;
                            case -1:
                                // The request code is the pending type, so the result handler can
                                // tell ringtone, notification and alarm requests apart.
                                ActivityCompat.requestPermissions(Audio110208.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio110208.this.pendingRingtoneType);
                                return;
                            case -2:
                                Audio110208.this.pendingRingtoneType = -1;
                                Audio110208.this.pendingItemPosition = -1;
                                return;
                            case -3:
                        }
                        Audio110208.this.pendingRingtoneType = -1;
                        Audio110208.this.pendingItemPosition = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio110208.this.pendingRingtoneType = -1;
                        Audio110208.this.pendingItemPosition = -1;
                    }
                });
                return;
            }
            // No explanation is needed, so the system prompt is requested directly, again with the
            // type as the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission is already held, so the request runs now and the pending fields are cleared;
        // an unknown type only clears them.
        switch (type) {
            default:
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
                return;
            case 1:
                setRingtone(position, 1);
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
                return;
            case 2:
                setRingtone(position, 2);
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
                return;
            case 3:
        }
        // Only type 3 falls out of the switch to reach this call.
        setRingtone(position, 4);
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * maxAgeMillis is the maximum age of the saved playlist file in milliseconds; onCreate passes
     * one day (86400000) normally and 0 while restoring the track info dialog.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON copy. The answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver, and the
        // latter makes the screen rebuild the list by expanding it from resources.
        Intent intent = new Intent("com.NorveNia.Audio110208.PlaylistManager.action.LOAD", null, this, Audio110208_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110208_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog strings from an item and optional stream status. Null metadata, or the
     * shared empty instance compared by identity, gives just the title and no status block.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            // A non-empty stream description goes under the title after a blank line; a title
            // "Radio" with description "Jazz" gives "Radio", two line separators, then "Jazz".
            trackInfoTitle = metadata.getDescription().length() > 0
                    ? item.title + property + property + metadata.getDescription() : item.title;
            // Five status lines joined by the platform line separator: online or offline, current
            // and total listeners, peak, maximum and bitrate, each formatted through its own
            // string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.totalListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so leftovers from earlier info never appear;
        // onPrepareDialog then hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called once a lookup has produced info. The task and pending item are cleared at once, and
     * the dialog work is posted to the main thread, where the progress dialog is removed before
     * the info dialog is filled and shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so the next lookup builds a fresh
                    // progress dialog.
                    Audio110208.this.removeDialog(3);
                    Audio110208.this.fillTrackInfo(item, metadata);
                    Audio110208.this.trackInfoScrollY = 0;
                    Audio110208.this.showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields set just
                    // above into the views, so they must be filled first.
                    Audio110208.this.showDialog(2);
                    Audio110208.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
     * a toast says so.
     */
    void onStreamInfoLoaded(AudioItem item, StreamInfo metadata) {
        // The empty instance is a sentinel compared by identity. Because showTrackInfo is skipped
        // on this path, the task and pending item are cleared here instead.
        if (metadata == StreamInfo.empty()) {
            infoTask = null;
            pendingItem = null;
            handler.post(new ShowTrackInfoError(this));
        } else {
            showTrackInfo(item, metadata);
        }
    }

    /** The lookup has finished, so there is no task left to cancel. */
    void clearTrackInfoViews() {
        infoTask = null;
    }

    /** The dialog's views show the new info from the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** No lookup is pending any more, so none is restored after a rotation. */
    void resetTrackInfoState() {
        pendingItem = null;
    }

    /**
     * Tints the shuffle button: SEQUENTIAL shows the shuffle icon in accentColor, while SHUFFLE
     * keeps the current drawable and tints it iconColor. Without the button nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * button, persists the mode under "PLAYLIST_MODE", and shows message when it is non-empty. The
     * options menu passes null, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Selecting SHUFFLE reshuffles this screen's list every time, not only when the mode
            // changes.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when it does not match this screen's list, which
            // was just shuffled above; after onServiceConnected adopts the service instance both
            // fields hold one object, and this avoids shuffling it a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the new mode is stored before the toast shows and before
        // getSavedShuffleMode next reads it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same colour scheme as the shuffle button: OFF is the repeat icon in accentColor, ONE_TRACK
     * the repeat-one icon in iconColor, ALL_TRACKS the repeat icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        switch (mode) {
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            case ALL_TRACKS:
        }
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sends the mode to the service first, then stores it on this playlist, updates the indicator
     * and saves it under "REPEAT_MODE"; message is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which, while back or a touch
     * outside goes to cancelListener; callers must reset their pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when playing is true and the
     * service is playing this screen's list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if ((playing) && (isPlayingCurrentPlaylist())) {
            showPause = true;
        }
        // Buttons are looked up on first use and cached in their fields.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the url is non-null and differs from the string last recorded by a failed metadata
     * fetch. After a fetch for a stream failed with code -1, asking again for that stream returns
     * false and its info is shown without status; a null uri also returns false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Used when Settings.System.canWrite is false. It stores the pending request and, on OK, opens
     * the system screen that grants this app write-settings access, with request code 50;
     * onActivityResult then resumes the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default:
                        Audio110208.this.pendingRingtoneType = -1;
                        Audio110208.this.pendingItemPosition = -1;
                        return;
                    case -1:
                        // The data uri names this app's package, so the settings screen opens
                        // directly on its entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.NorveNia"));
                        Audio110208.this.startActivityForResult(intent, 50);
                        return;
                    case -2:
                        Audio110208.this.pendingRingtoneType = -1;
                        Audio110208.this.pendingItemPosition = -1;
                        return;
                    case -3:
                }
                Audio110208.this.pendingRingtoneType = -1;
                Audio110208.this.pendingItemPosition = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio110208.this.pendingRingtoneType = -1;
                Audio110208.this.pendingItemPosition = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both a bound service and a new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.resetCurrentPlaylist();
                // When the service's list is not this screen's previous list, it is only replaced
                // if it isSameAs the new one; otherwise it belongs to other playback and the
                // method returns early.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries over the playing row: keep the service's index while it still points
                    // at its current item, else look the current item up in the new list by item
                    // and then by uri. For example, index 4 while the current item now sits at row
                    // 2 gives 2; no current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so the new list keeps its
                    // own index when no match is found.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows show playing or paused right after the
                // swap.
                newPlaylist.state = audioService.getState();
            }
            // As at each other setPlaylist call in this class, trackIndex is reset to 0
            // immediately afterwards.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * themeId is a colour value, or -1 to take the primary colour of the toolbar theme.
     * accentColor starts as iconColor and becomes the toolbar theme's secondary colour when that
     * theme resolves. Play, pause, prev, next, the title and both time texts then get iconColor,
     * the two mode indicators accentColor.
     */
    private void applyThemeColors(int themeId) {
        if (themeId == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
            }
        } else {
            iconColor = themeId;
        }
        accentColor = iconColor;
        int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeResId), iconColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * type is the ringtone type: 1 ringtone, 2 notification, 4 alarm; getRingtoneTypeName
     * throws for any other value.
     */
    private void setRingtone(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
        // for type 1 a phone radio. Each failure shows a long toast and stops; the first and
        // fourth messages name the type through getRingtoneTypeName.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        if ((!hasPhoneService()) && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The work is done by SetRingtoneService, which reports back with RINGTONE_SET or ERROR
        // broadcasts that SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row. The local current index moves first, even when the method then stops because
     * the adapter has no item at that position or no service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) return;
        if (audioService == null) return;
        // The service gets this screen's list and is prepared before the play intent, whose
        // TRACK_INDEX extra picks the row.
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.prepare(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.NorveNia.extra.TRACK_INDEX", position);
        startService(intent);
        // Cleared so the next setTrackTitle finds the title view again.
        trackTitleView = null;
        // When not bound, the same play intent is used to bind and onServiceConnected refreshes
        // the controls, so updateSeekBar is called directly only when already bound.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ringtone types 1, 2 and 4 map to their names; the menu code 3 is not accepted and throws
     * like any other value.
     */
    private String getRingtoneTypeName(int type) {
        if (type == 4) {
            return getString(R.string.alarm_sound);
        }
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated before the view, so it tracks the intended title even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist travels through Audio110208_PlaylistManager's static loaded-playlist slot
     * rather than the intent, so it is set before the SAVE request starts; the manager writes it
     * under the named JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110208.PlaylistManager.action.SAVE", null, this, Audio110208_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110208_playlist.json");
        Audio110208_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the list from the four resource arrays. A playlist built with only name, modes and
     * owner class is put in the manager's static slot, the intent names the arrays and the file,
     * and SAVE_AFTER_EXPANDING asks the manager to store the result. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio110208_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio110208/playlist_31";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio110208_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110208_track_files);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110208_track_titles);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110208_track_descriptions);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110208_track_types);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110208_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved row and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio110208));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the first visible row that saveListState stored.
        restoreListPosition();

        if (playlist == null) return;
        if (audioService == null) return;
        // Autoplay starts only if the service is stopped, or paused on a different list; a service
        // already playing, or paused on this same list, keeps its track. autoPlayTrack is consumed
        // either way.
        if (autoPlayTrack >= 0) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // playFirstOnLoad follows the same rule with row 0.
            if (!playFirstOnLoad) return;
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
        }
        // Reached from both branches once a playlist and a service exist, so the play-first
        // request is dropped even when autoplay handled the load.
        playFirstOnLoad = false;
    }

    /**
     * A named file kept apart from getPreferences, which holds the list position; the shuffle and
     * repeat keys live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns null only when the preferences object is null and otherwise at
     * least OFF, so the playlist and service fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode != null) {
            return savedRepeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode != null) {
            return savedShuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same as the repeat lookup, with SEQUENTIAL as the stored default and the same exception for
     * an unknown name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, 0 when never saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible and the manager
     * returns -1, plus the player state and current track. Runs in onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this screen's list; most
     * control updates and all AudioServiceReceiver handling depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs a user grant, checked with
     * Settings.System.canWrite; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so a Wi-Fi-only tablet returns false; a
     * missing manager counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a removed card returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu built, expanding the refresh item's action view shows progress at once;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnActionReady = false;
        } else {
            startProgressOnActionReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnActionReady = false;
    }

    /**
     * Enables seeking only while the service is playing this activity's playlist; otherwise all
     * controls are reset to "0:00" and the no-track title, and the time text stops blinking.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            seekBar.setEnabled(true);
            // The seek bar range is the track duration. The title is refreshed only when it is
            // unset or still the no_track text, so a status already on screen is kept.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 means the position is unknown and is shown as 0 and "0:00"; the duration
                // below follows the same rule.
                int pos = audioService.getPosition();
                String timeStr;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeStr = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTime(timeStr);
                int dur = audioService.getDuration();
                if (dur != -1) {
                    setTotalTime(TimeFormatter.format(dur));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second progress loop only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service still plays this list; the
            // elapsed-time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if ((fromUser) && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showProgressText();
            // Rows are redrawn too, so none keeps a playing mark from this list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs a second after each post, moving the seek bar and elapsed text to the service position,
     * and posts itself again only while the service is playing, so the loop ends by itself when
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeText;
                    // A position of -1 still shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Does nothing until the time view has been found by setCurrentTime.
     */
    private void showProgressText() {
        if ((timeTextUpdater != null) && (currentTimeView != null)) {
            timeTextUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu encodes the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row in the item id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio110208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsPermission. The grant is read from
        // canWriteSettings, not from resultCode, and a still-pending request is retried through
        // setRingtoneWithPermission, which then checks storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemPosition != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        // Play hands this screen's list to the service and starts its current row, or row 0
        // without a list; the resulting control changes arrive by broadcast.
        if (id == R.id.play) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.NorveNia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventKey();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service plays this list it moves the track itself; otherwise only the local
            // index changes and rows are redrawn, so the next play starts from the new row.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, and the toast names the new state.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so a saved ONE_TRACK becomes
            // ALL_TRACKS. ALL_TRACKS falls out of the switch to the final call.
            switch (repeatMode) {
                default:
                    return;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
            }
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 means no row was attached, so the base class handles the item.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info shows the progress dialog, and onPrepareDialog starts the lookup for pendingItem,
        // so it must be set before showDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Types 1 to 3 need write-settings access first; with it the storage check
                    // follows, without it the settings screen is requested with the same type and
                    // row.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Builds a plain-text SEND intent from describeItem; an empty result falls back to
            // listening_to with the theme name.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ThemeColors.getThemeName(this, listIndexDefault)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: a cacheable, non-live item is downloaded with a PendingIntent
            // that starts AudioService's PLAY action for this row once done. The intent also
            // carries the playlist id, the manager prefix, the title when present, and a nested
            // PendingIntent that reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // IdGenerator supplies distinct request codes, so each PendingIntent stays
                        // separate instead of being matched to an earlier one with an equal
                        // intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", Audio110208_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.NorveNia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio110208_PlaylistManager.createLoadIntent(this, "Audio110208_playlist.json");
                        playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with the same bound-or-intent choice and AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: for the playing row the service seeks to 0. In both branches the cache
            // limit for the row's uri is set to 0 when the cache service is bound, and rows are
            // redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.prepare(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemLimit(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemLimit(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.NorveNia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: controls, list, restored dialog state, the launch intent's autoplay row,
     * then the playlist either straight from resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio110208_activity_title);
        // The controls come from a ViewStub inflated with the music_controls layout; if inflation
        // yields nothing the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView its own size does not depend on the rows, so row
        // changes do not force a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once per instance.
        if (listIndexDefault == -1) {
            listIndexDefault = ThemeColors.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Restores dialog and status state. A saved pending item forces restoringTrackInfo to
        // true, so the playlist load below uses a zero max age, just as when the info dialog was
        // showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A launch intent can name a row to start once both the service and the list are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // When no load or expand is running, the list is obtained now; if one is already running,
        // its broadcast is relied on for the result and no second request is made.
        if (!Audio110208_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio110208_track_types,
                    R.array.Audio110208_track_files);
            // Expandable lists come from the manager's saved copy, and the refresh entry is kept
            // for expanding them again.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // A fixed list is built directly from the four resource arrays with the saved
                // modes and shown at once, without any manager round-trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio110208/playlist_31";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio110208_track_files,
                        R.array.Audio110208_track_titles,
                        R.array.Audio110208_track_descriptions,
                        R.array.Audio110208_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are derived from resources; after rotation they come from
            // the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio110208_track_types,
                        R.array.Audio110208_track_files);
            }
            if (Audio110208_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take colours from the toolbar theme until the swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs once; onPrepareDialog fills them every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // the info fields and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio110208.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio110208.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // An indeterminate progress dialog shown while track info is fetched.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops the running lookup and removes the dialog so the next
                        // request creates a fresh one; with no task running the dialog is only
                        // dismissed.
                        if (Audio110208.this.infoTask != null) {
                            Audio110208.this.infoTask.cancel(true);
                            Audio110208.this.infoTask = null;
                            Audio110208.this.pendingItem = null;
                            Audio110208.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with its icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when the list is expandable, and a spinner requested earlier is shown
        // now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnActionReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad after the base class handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, then expands the list again from resources.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries take effect only when a list exists; otherwise they are left to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers what the service is playing: its now-playing text, unless empty
            // or no_track, plus the uri of a remote current item. Without a track it describes
            // this list's current item, and an empty result falls back to listening_to with the
            // theme name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getThemeName(this, listIndexDefault)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries apply the mode but leave handled false, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown: for 3 it starts the lookup for pendingItem, for 2
     * it copies the info strings into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = pendingItem;
                // Without an item there is nothing to look up; the dialog is removed on a later
                // main-loop pass because it is in the middle of being shown.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live streams use MetadataFetchTask for status, unless this uri already failed,
                // in which case the info is shown at once without status.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new TrackLoadListener(this, item));
                        infoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Other items read their details either from the packaged asset or from the uri.
                pendingItem = item;
                TrackInfoCallback infoListener = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    infoTask = assetInfoTask;
                    try {
                        String path = item.uri;
                        // The playlist folder is prefixed to asset paths, so folder "music" and
                        // uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves the uri as
                        // it is.
                        String folder = playlist != null ? playlist.folder : null;
                        if ((folder != null) && (!"".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowEmptyTrackInfo(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                infoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
            }
            return;
        }
        // Each section's heading, divider and text are shown or hidden together depending on
        // whether its string is non-empty; a missing title shows track_has_no_title instead.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView localScrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (localScrollView != null) {
                        // Posted so the scroll runs after the new text is laid out; before layout
                        // the view has no range to scroll through.
                        localScrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                localScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the radio entries matching the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types from setRingtoneWithPermission. A grant (0,
     * PERMISSION_GRANTED) sets the pending row, with type 3 turned into 4; a refusal only clears
     * the pending fields.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other codes go to the base class, and the pending request is still cleared.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
                return;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(pendingItemPosition, 1);
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                    return;
                }
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
                return;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(pendingItemPosition, 2);
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                    return;
                }
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
                return;
            case 3:
        }
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
            setRingtone(pendingItemPosition, 4);
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
            return;
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * For an expandable list, reloads according to the manager's last status: EXPANDED expands
     * again from resources, SAVED reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio110208_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a restart for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item lets a running lookup restart
     * after rotation, and the scroll offset is read from the live view only while the info dialog
     * shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnActionReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers, and shows the
     * controls' state until the playback connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses a START action intent; bindRequested prevents a second bind before
        // onServiceConnected runs.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Binds the cache service unless it is already connected.
        if (!cacheBound) {
            bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        // Playback broadcasts for state, now-playing text, position, track change and errors,
        // received through LocalBroadcastManager so only this process's broadcasts arrive.
        if (audioServiceReceiver == null) {
            IntentFilter stateChangedFilter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.NorveNia.broadcast.ERROR");
            stateChangedFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangedFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.NorveNia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // The playlist manager's load, not-loaded, save, expand and error broadcasts for this
        // screen.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.NorveNia.Audio110208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.NorveNia.Audio110208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.NorveNia.Audio110208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.NorveNia.Audio110208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.NorveNia.Audio110208.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Shows the current service state, or reset controls while the service is not yet bound.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless a load or expand is running, cancels the
     * cache sync, unbinds both services, unregisters the receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio110208_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start finds these views again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A toolbarRes of -1 leaves the controls' background alone; the swatch colour always becomes
     * the new icon colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarRes, int swatchColor) {
        if (toolbarRes != -1) {
            toolbarColor = toolbarRes;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings each row's cache record in line with the files on disk and,
     * while the playback service is bound, with what it is playing. Its result says whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio110208 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task leaves the list alone; otherwise rows are redrawn only when a
            // record changed.
            if (!isCancelled())
                if ((changed) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean itemChanged = false;
            AudioCacheService cache = activity.cacheService;
            if ((activity.playlist != null) && (cache != null)) {
                // With caching disabled every file counts as missing, so the next sync clears all
                // cached flags.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // The service-aware pass also fixes playback marks; without a service only the
                // files are checked.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // and the status updates below also require isSamePlaylist.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // A record flagged as cached whose file is gone loses the flag.
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = false;
                                    if ((cacheEnabled) && (cache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cache.getItemPath(cacheItem.fileName)).exists()) {
                                        cachedFileExists = true;
                                    }
                                    if (!cachedFileExists) {
                                        cache.setItemFlag(url, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag gets it when its file
                                    // exists, and otherwise drops back to NONE.
                                    boolean cachedFileExists = false;
                                    if ((cacheEnabled) && (cache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cache.getItemPath(cacheItem.fileName)).exists()) {
                                        cachedFileExists = true;
                                    }
                                    if (cachedFileExists) {
                                        cache.setItemFlag(url, true);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume when auto-download is on and the item is
                                // cacheable and not live. A PLAYING or STREAMING mark on any row
                                // other than the service's current item of this list becomes
                                // STOPPED.
                                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                        cache.download(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isSamePlaylist) || (!isCurrentItem))) {
                                    cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state; a stopped service leaves its record as it is.
                            if ((isSamePlaylist) && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback marks are not
                    // touched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = false;
                                    if ((cacheEnabled) && (cache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cache.getItemPath(cacheItem.fileName)).exists()) {
                                        cachedFileExists = true;
                                    }
                                    if (!cachedFileExists) {
                                        cache.setItemFlag(url, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = false;
                                    if ((cacheEnabled) && (cache != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cache.getItemPath(cacheItem.fileName)).exists()) {
                                        cachedFileExists = true;
                                    }
                                    if (cachedFileExists) {
                                        cache.setItemFlag(url, true);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return itemChanged;
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.NorveNia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls while registered between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so other playback does not move these
            // controls.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.NorveNia.extra.STATE");
                intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlaybackState name; null or an unknown
                // name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, the new title and a reset position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showProgressText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showProgressText();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full updateSeekBar, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showProgressText();
                        break;
                    // Paused shows play and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeTextUpdater != null) {
                            timeTextUpdater.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their playing marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            String nowPlayingText;
            if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text means no track. Text arriving while the service is stopped and the
                // title already differs from no_track is replaced with an empty string.
                nowPlayingText = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.NorveNia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.NorveNia.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message when one is given; TRACK_CHANGED has
                // no branch of its own and changes nothing.
                String errorMessage = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: installs loaded or expanded lists, expands when no
     * saved copy could be loaded, and stops the spinner on expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.NorveNia.Audio110208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service keeps its own list when
                // unbound, or when it holds a list that is not this screen's current one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Saved modes override whatever the loaded file carried.
                repeatMode = getRepeatModeOrDefault();
                shuffleMode = getShuffleModeOrDefault();
                loadedPlaylist = Audio110208_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced, rows redrawn, indicators refreshed, and the list
                    // written back to disk.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    savePlaylist();
                    // Afterwards a service that held this screen's list, or none, gets the new
                    // object.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // Controls and the pause blink are refreshed for the new list.
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeTextUpdater != null) {
                                timeTextUpdater.start();
                            }
                        }
                    }
                }
            } else if ("com.NorveNia.Audio110208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.NorveNia.Audio110208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as for a load but without saving, since the expand request already
                // asked the manager to save; the spinner stops afterwards.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                repeatMode = getRepeatModeOrDefault();
                shuffleMode = getShuffleModeOrDefault();
                loadedPlaylist = Audio110208_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.NorveNia.Audio110208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.NorveNia.Audio110208.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs a response here, which hides the spinner; valueOf
                // throws on a status string that is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Static, so it holds its owner explicitly; it relays a metadata fetch result to the activity
     * or records the string given with a failure.
     */
    static final class TrackLoadListener implements MetadataFetchTask.LoadListener {

    final Audio110208 owner;

    final AudioItem item;

    TrackLoadListener(final Audio110208 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Forwards the status to onStreamInfoLoaded, which treats the empty instance as a failure.
     */
    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        owner.onStreamInfoLoaded(item, streamInfo);
    }

    @Override
    public final void onError(String lastBadHtml, int errorCode) {
        // Only codes -1 and -3 are recorded, so a later info request for that stream skips the
        // fetch; other errors leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }
    }
}
