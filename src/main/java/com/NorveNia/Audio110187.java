/*
 * Shows one playlist of audio tracks with playback controls and drives playback by binding to
 * AudioService and sending it action intents; a second bound service, AudioCacheService, tracks
 * downloaded copies of the tracks. A fixed playlist is built directly from resource arrays in
 * onCreate, while an expandable one is loaded, expanded and saved by the
 * Audio110187_PlaylistManager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. Broadcasts from the audio service reach AudioServiceReceiver and update
 * the seek bar, time labels, title and play/pause buttons, but only while this activity's playlist
 * is the one the service holds. Long-pressing a row opens a context menu whose entries set
 * ringtones through a permission flow, share, show track info through two managed dialogs, or
 * manage cached copies. Services are bound and receivers registered in onStart and released in
 * onStop, so service-backed features only work between those two calls.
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

public class Audio110187 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();
    /**
     * Background colour last reported by onToolbarSwatchReady; it is painted onto the
     * music-controls layout so the controls match the toolbar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitleText, recorded even when the title view is missing. It
     * survives recreation through the "StatusText" key, and several checks compare it with the
     * no_track string to decide whether newer text may replace it.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared in onDestroy; nearly every method tests it
     * for null first, because nothing can be played or queried before the first connection
     * arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart only binds the
     * cache service while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running reconciliation of cache states; onStop cancels it, and its loops check
     * isCancelled before each playlist item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated once in onCreateDialog;
     * onPrepareDialog fills its sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical offset restored into the info dialog's scroll view; reset to 0 whenever new info
     * arrives, so a freshly fetched track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog, one field per section; a null or empty value hides that section's
     * heading, divider and text. All six fields are saved and restored with the instance state so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog (id 3) is showing; null when no
     * lookup is pending. It is saved as a parcelable, and onCreate treats a restored non-null
     * value as a reason to load the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The background lookup behind the progress dialog, kept so that cancelling that dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address that isNewBadHtml compares against; it is saved and restored under its own
     * key and read from the main thread as well as from task callbacks, which is why it is
     * volatile.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from Audio110187_PlaylistManager (load, expand, save) instead of
     * being built directly from the resource arrays; it also decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the audio service are ready;
     * whichever of onServiceConnected or refreshPlaylistView sees both first consumes it and
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu, or null while the menu is not built yet or has no
     * refresh entry; the spinner is shown as this item's expanded action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run even though the menu item did not exist yet;
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is only set for expandable playlists, where
     * a refresh can rebuild the list.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; its OK button and cancel clear it, and
     * showStreamInfo sets it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdHolder pendingAd;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds whatever ThemeColors.getAccentColor returned in onCreate; both share paths pass it to
     * ThemeColors.getThemeName to build fallback text when no track text is available.
     */
    int lastSelectedIndex = -1;
    /**
     * Pending ringtone request kept while a permission prompt or the system write-settings screen
     * is open: A is the kind (1 ringtone, 2 notification, 3 alarm) and B the playlist row; -1 in
     * both means nothing is pending. The kind doubles as the permission request code, which
     * onRequestPermissionsResult maps back.
     */
    private int pendingPermissionA = -1;
    private int pendingPermissionB = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the shown text
     * rather than queueing a new toast for each tap.
     */
    private Toast toast = null;
    /**
     * Tints for controls and mode indicators; both start with the same fixed value and
     * applyToolbarColors replaces them once the toolbar theme or swatch is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set when the connection arrives, bindRequested as soon as bindService is
     * called, so onStart does not bind a second time while the first connection is still on its
     * way. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context-menu entries and for their actions, which check them again; of these,
     * only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareItemVisible = true;
    /**
     * Phase of the paused-time blink: true means the next tick makes the current-time label
     * visible.
     */
    private boolean titleVisible = false;
    /**
     * Created together with the activity on the main thread; lookup callbacks post their dialog
     * work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1; it is played once when
     * the service and playlist are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; when that reference is empty
            // audioService stays null, and every branch below that needs the service is skipped.
            Audio110187.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio110187.this.serviceBound = true;
            Audio110187.this.updatePlayerControls();
            // A service already paused on this playlist gets the blinking time label right away,
            // as the Paused broadcast would have started it.
            if (Audio110187.this.audioService != null && Audio110187.this.isCurrentPlaylist()
                    && Audio110187.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio110187.this.startProgressBlink();
            }
            if (Audio110187.this.playlist != null && Audio110187.this.audioService != null) {
                // Three cases: the service holds a non-empty playlist that isSameAs ours, so we
                // adopt the service's object and both share index and state; the service holds
                // nothing or an empty list, so ours is handed over; or it holds another playlist,
                // which is left playing untouched.
                Playlist mainServicePlaylist = Audio110187.this.audioService.getPlaylist();
                if (mainServicePlaylist != null && mainServicePlaylist.size() != 0) {
                    if (Audio110187.this.playlist.isSameAs(mainServicePlaylist)) {
                        Audio110187.this.playlist = mainServicePlaylist;
                        Audio110187.this.audioService.trackIndex = 0;
                        Audio110187.this.audioService.prepare(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio110187.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(mainServicePlaylist);
                        }
                    }
                } else {
                    Audio110187.this.audioService.setPlaylist(Audio110187.this.playlist);
                    Audio110187.this.audioService.trackIndex = 0;
                    Audio110187.this.audioService.prepare(false);
                }
                // A track named by the launching intent wins over a generic pending autoplay; both
                // flags are cleared afterwards so a later reconnect does not restart playback.
                if (Audio110187.this.autoPlayTrack >= 0) {
                    Audio110187.this.playTrackAt(Audio110187.this.autoPlayTrack);
                    Audio110187.this.autoPlayTrack = -1;
                    Audio110187.this.autoPlayPending = false;
                } else if (Audio110187.this.autoPlayPending) {
                    Audio110187.this.playTrackAt(0);
                    Audio110187.this.autoPlayPending = false;
                }
            }
            // Indicators are refreshed even when no playlist exists yet, because getPlaylistMode
            // and getRepeatMode can fall back to the service's modes.
            Audio110187.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays, so a later playTrackAt
            // sees serviceBound false and binds again.
            Audio110187.this.serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio110187.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio110187.this.cacheBound = true;
            // The service is pointed at the shared cache file first, then the file named after
            // this activity is passed to mergeAndDelete, before the sync task reads any entries.
            Audio110187.this.audioCacheService.changeCurrentFile("audio_cache.dat");
            Audio110187.this.audioCacheService.mergeAndDelete("Audio110187_cache.dat");
            // The rows' cache states are brought in line with the cache now that it is bound.
            Audio110187.this.cacheSyncTask = new CacheSyncTask();
            // outer must be set before execute, since doInBackground reads the playlist, both
            // services and the views through it.
            Audio110187.this.cacheSyncTask.outer = Audio110187.this;
            Audio110187.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio110187.this.cacheBound = false;
            Audio110187.this.pendingAd = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility: with titleVisible false the label is hidden and the flag
            // becomes true, so the next tick shows it again. Nothing happens until the
            // current-time label has been looked up.
            if (Audio110187.this.currentTimeView != null) {
                if (Audio110187.this.titleVisible) {
                    Audio110187.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio110187.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio110187.this.titleVisible = !Audio110187.this.titleVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second while the service plays and mirrors it into the
     * seek bar and the current-time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio110187.this.audioService != null) {
                if (Audio110187.this.seekBar != null) {
                    // getPosition returns -1 when there is no position yet; the label then shows
                    // 0:00 instead of a formatted time.
                    int time = Audio110187.this.audioService.getPosition();
                    if (time != -1) {
                        Audio110187.this.seekBar.setProgress(time);
                        Audio110187.this.setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        Audio110187.this.seekBar.setProgress(time);
                        Audio110187.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while playing, so the chain ends by itself
                    // after a pause or stop; updatePlayerControls starts a new chain when playback
                    // is seen again.
                    if (Audio110187.this.audioService.isPlaying()) {
                        Audio110187.this.seekBar.postDelayed(Audio110187.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * First step for a ringtone-type request when the app cannot write system settings: it stores
     * the request and asks the user to open the system screen that grants that access.
     */
    private void writeSettings(int state, int segment) {
        this.pendingPermissionA = state;
        this.pendingPermissionB = segment;
        String message = getString(com.NorveNia.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener claimSegment = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE. OK opens the system write-settings
                    // screen for this package with request code 50, which onActivityResult
                    // recognises to resume the stored request.
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.NorveNia"));
                        Audio110187.this.startActivityForResult(intent, 50);
                        return;
                    // Cancel, or any other button, drops the pending request so a later result
                    // does not act on it.
                    default:
                        Audio110187.this.pendingPermissionA = -1;
                        Audio110187.this.pendingPermissionB = -1;
                        return;
                }
            }
        };
        // Back or a touch outside the dialog reaches only the cancel listener, which also drops
        // the request.
        Audio110187.this.showConfirmDialog(message, claimSegment, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio110187.this.pendingPermissionA = -1;
                Audio110187.this.pendingPermissionB = -1;
            }
        });
    }

    /**
     * Second step of a ringtone-type request: it makes sure WRITE_EXTERNAL_STORAGE is granted and
     * then hands the row to setItemAsRingtone with the matching type code.
     */
    private void saveAudioAs(int state, int segment) {
        this.pendingPermissionA = state;
        this.pendingPermissionB = segment;

        // A non-zero result means the permission is not granted (0 is
        // PackageManager.PERMISSION_GRANTED).
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android wants an explanation first, the dialog's OK button issues the request;
            // the pending fields stay set until onRequestPermissionsResult clears them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String below = getString(com.NorveNia.R.string.file_save_permission_request);
                DialogInterface.OnClickListener utils = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio110187.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio110187.this.pendingPermissionA);
                                return;
                            default:
                                Audio110187.this.pendingPermissionA = -1;
                                Audio110187.this.pendingPermissionB = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener adapter = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio110187.this.pendingPermissionA = -1;
                        Audio110187.this.pendingPermissionB = -1;
                    }
                };
                Audio110187.this.showConfirmDialog(below, utils, adapter);
                return;
            }
            // The kind itself is the request code, so cases 1 to 3 in onRequestPermissionsResult
            // map it back to ringtone, notification or alarm.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, state);
            return;
        }
        // Kinds map to the type codes that setItemAsRingtone and getRingtoneTypeName accept: 1
        // gives 1, 2 gives 2, and 3 gives 4. Any other kind does nothing.
        switch (state) {
            case 1:
                setItemAsRingtone(segment, 1);
                break;
            case 2:
                setItemAsRingtone(segment, 2);
                break;
            case 3:
                setItemAsRingtone(segment, 4);
                break;
            default:
                break;
        }
        // Cleared only on this direct path; the prompt paths above return early and leave the
        // fields set for their callbacks.
        this.pendingPermissionA = -1;
        this.pendingPermissionB = -1;
    }

    /**
     * Asks Audio110187_PlaylistManager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second one starts an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.NorveNia.Audio110187.PlaylistManager.action.LOAD", null, this, Audio110187_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110187_playlist" + ".json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream from the item and the fetched stream status.
     */
    private void fillStreamInfo(AudioItem item, StreamInfo info) {
        String str;
        // StreamInfo.empty() is compared by identity, so only that shared object counts as no
        // info; then only the title and the item description are shown.
        if (info != null && info != StreamInfo.empty()) {
            String factor = System.getProperty("line.separator");
            // With title "Radio" and description "Jazz" the heading becomes "Radio", two line
            // separators, then "Jazz"; an empty description leaves just "Radio".
            this.trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + factor + factor + info.getDescription() : item.title;
            // The status block lists online or offline, current against total listeners, peak
            // listeners, maximum listeners and bitrate, one per line.
            str = getString(info.online != 0 ? com.NorveNia.R.string.metadata_status_online : com.NorveNia.R.string.metadata_status_offline)
                    + factor + getString(com.NorveNia.R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))
                    + factor + getString(com.NorveNia.R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + factor + getString(com.NorveNia.R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + factor + getString(com.NorveNia.R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            str = "";
        }
        this.trackInfoShoutcast = str;
        // Stream info carries no artist, album or year, so these are emptied to hide their
        // sections rather than show values left from an earlier track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows a stream's info dialog; it can be called from a lookup callback, so the dialog work is
     * posted to the main thread through uiHandler.
     */
    private void showStreamInfo(final AudioItem item, final StreamInfo info) {
        // The lookup is over, so nothing is left for the cancel path or for onSaveInstanceState to
        // keep.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // lookup builds a fresh one; then the info dialog (id 2) is shown and
                    // onPrepareDialog fills it from the fields just set.
                    Audio110187.this.removeDialog(3);
                    Audio110187.this.fillStreamInfo(item, info);
                    Audio110187.this.trackInfoScrollY = 0;
                    Audio110187.this.showingTrackInfo = true;
                    Audio110187.this.showDialog(2);
                    Audio110187.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
     * a toast says so.
     */
    static void onStreamInfoLoaded(Audio110187 activity, AudioItem item, StreamInfo streamInfo) {
        // An empty result means the status could not be fetched; the error runnable is posted to
        // the main thread instead of opening the dialog.
        if (streamInfo == StreamInfo.empty()) {
            activity.trackInfoTask = null;
            activity.gettingTrackInfoItem = null;
            activity.uiHandler.post(new Audio110187_TrackInfoErrorRunnable(activity));
        } else {
            activity.showStreamInfo(item, streamInfo);
        }
    }

    /** The lookup has finished, so there is no task left to cancel. */
    static void onTrackInfoRequestDone(Audio110187 activity) {
        activity.trackInfoTask = null;
    }

    /** The dialog's views show the new info from the top. */
    static void updateTrackInfoViews(Audio110187 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** No lookup is pending any more, so none is restored after a rotation. */
    static void resetTrackInfoRequest(Audio110187 activity) {
        activity.gettingTrackInfoItem = null;
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string.
     */
    private String getTrackDescription(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extras go in parentheses in the order artist, album, year, joined by ", ": title
                // "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)", while only
                // album "Live" gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items append their address after a space, so the shared text carries the
                // stream's location.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
                desc = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return this.getString(com.NorveNia.R.string.listening_to, desc);
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, repaints the
     * indicator, stores the choice and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling runs on every call with SHUFFLE, even when shuffle was already on.
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list matches ours it may already have been shuffled just
                // above, so it is only shuffled here when the two do not match.
                boolean reseed = true;
                if (this.playlist != null) {
                    reseed = !audioPlaylist.matches(this.playlist);
                }
                if (reseed) {
                    audioPlaylist.shuffle();
                }
            }

        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is in place before the toast and
                // before any later getPlaylistMode call reads it.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null and get no toast; the indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the repeat indicator's icon and tint for a mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = this.findViewById(com.NorveNia.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = this.inactiveColor;
            // ONE_TRACK and ALL_TRACKS leave the switch and take the active tint below; OFF and
            // any other value get the plain repeat icon with the inactive tint and return early.
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.NorveNia.R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.NorveNia.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.NorveNia.R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.NorveNia.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a repeat mode to the service and this playlist, repaints the indicator and stores
     * the choice under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Makes exactly one of the play and pause buttons visible, looking them up lazily on first
     * use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service only counts when it plays this activity's playlist; for any other list
        // the play button is shown.
        playing = playing && this.isCurrentPlaylist();
        if (playing) {
            if (this.playButton == null) {
                this.playButton = (ImageButton) this.findViewById(com.NorveNia.R.id.play);
            }

            if (this.playButton != null) {
                this.playButton.setVisibility(View.GONE);
            }

            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) this.findViewById(com.NorveNia.R.id.pause);
            }

            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.playButton == null) {
                this.playButton = (ImageButton) this.findViewById(com.NorveNia.R.id.play);
            }

            if (this.playButton != null) {
                this.playButton.setVisibility(View.VISIBLE);
            }

            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) this.findViewById(com.NorveNia.R.id.pause);
            }

            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Tells whether a cache entry's file exists on disk.
     */
    private boolean isCachedFile(String cachedFile) {
        boolean isCachedFile = false;
        AudioCacheService cache = this.audioCacheService;
        // Needs a bound cache service and a non-empty name; the path comes from the cache service
        // and only the file's existence is checked. CacheSyncTask calls this from its background
        // thread.
        if (cache != null && cachedFile != null && cachedFile.length() > 0) {
            File fileInfo = new File(cache.getItemPath(cachedFile));
            if (fileInfo.exists()) {
                isCachedFile = true;
            }
        }
        return isCachedFile;
    }

    /**
     * True when the address is non-null and differs from lastBadHtml; a null address gives false.
     * onPrepareDialog starts a metadata fetch only on true and otherwise shows empty stream info.
     */
    private boolean isNewBadHtml(String badHTML) {
        boolean isNewBadHtml = false;
        if (badHTML != null && !badHTML.equals(this.lastBadHtml)) {
            isNewBadHtml = true;
        }
        return isNewBadHtml;
    }

    /**
     * Passes a freshly loaded or expanded playlist to the service while keeping the service on the
     * track it is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // When the service holds no playlist, the new one is simply handed over at the end.
            if (servicePlaylist != null) {
                Playlist.resetCurrentPlaylist();
                // The receivers assign newPlaylist to this.playlist before calling, so this
                // compares the service's list with the new one. When they do not match and
                // isSameAs also fails, the service is on some other list and is left alone.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The new list's current index follows the service: its own index if that
                    // still points at the item the service is on, otherwise a search of the new
                    // list by item and then by address. If the service is on an item its list
                    // places at 3 but the new list holds it at 5, 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows draw the
                // playing track correctly.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * The modes live in this named private file, while the list position and player state go to
     * getPreferences, the file of this activity alone.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins; because loadRepeatMode falls back to OFF, the chain below only runs
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value, then this playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = this.loadPlaylistMode();
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a constant of the
        // enum.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls back to the row saveListState stored; 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveListState() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so 0 is stored
            // instead.
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        // The player state and current track are stored next to the position when
                        // a playlist exists.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Puts the seek bar at 0 and the current-time label at 0:00, looking the bar up if it is not
     * cached.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(com.NorveNia.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True only when the service and a playlist both exist and the service's playlist isSameAs
     * this one; the controls and receivers use it to ignore playback of other lists.
     */
    private boolean isCurrentPlaylist() {
        boolean isCurrent = false;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            isCurrent = true;
        }

        return isCurrent;
    }

    /**
     * Below API 23 write-settings access comes with the manifest permission, so true is returned;
     * from API 23 the system's per-app switch decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True when there is no TelephonyManager or the phone type is not 0
     * (TelephonyManager.PHONE_TYPE_NONE). It decides whether the ringtone entry is offered and
     * whether type 1 may be set.
     */
    private boolean isPhoneIdle() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Starts the blink timer, which hideTrackTitle stops again.
     */
    private void startProgressBlink() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only, removed or missing storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The spinner is the refresh item's expanded action view. Without the item yet, the request is
     * parked in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        boolean startSpinner = true;
        if (this.refreshMenuItem != null) {
            startSpinner = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = startSpinner;
    }

    /**
     * Collapses the spinner and drops any parked request, so a rebuilt menu does not start it
     * again.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service, or blanks them
     * when the service is absent or plays another list.
     */
    private void updatePlayerControls() {
        // Looked up on every call, because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(com.NorveNia.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar's range is the track duration, in the same unit getPosition and
                    // seekTo use.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no status was
                    // recorded, or the status is the no_track text, so now-playing or error text
                    // set by broadcasts is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.NorveNia.R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTimeText(text);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second position polling; it stops by itself when playback
                    // ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on each call. Only user drags seek, and only while the
                // service plays this list; the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio110187.this.audioService != null) {
                            if (Audio110187.this.isCurrentPlaylist()) {
                                Audio110187.this.audioService.seekTo(progress);
                            }

                            Audio110187.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Service missing or on another list: the controls are disabled and blanked,
                // blinking stops and the rows redraw without a playing marker. recyclerView is
                // used without a check, so this needs onCreate to have run.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(com.NorveNia.R.string.no_track));
                this.hideTrackTitle();
                RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The playlist travels through Audio110187_PlaylistManager.setLastPlaylist for the service to
     * read, since the intent only carries the action and file name; PLAYLIST_SAVED reports
     * completion.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110187.PlaylistManager.action.SAVE", null, this, Audio110187_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110187_playlist" + ".json");
        Audio110187_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Uses the getters so that the stored preferences win over the playlist's own modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getPlaylistMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Stops the blinking and leaves the current-time label visible, so no blink phase can leave it
     * hidden; this needs both the blinker and the label.
     */
    private void hideTrackTitle() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position;
        // onContextItemSelected reads both back. Entries appear only for valid rows.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info needs the item, so it is only offered when the row's item exists;
                // otherwise a generic header is used.
                menu.add(6, position, 0, com.NorveNia.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.NorveNia.R.string.audio_context_menu_title);
            }
            // Ringtone needs both its permission flag and isPhoneIdle, the same check
            // setItemAsRingtone applies to type 1.
            if (this.ringtoneAllowed && this.isPhoneIdle()) {
                menu.add(1, position, 0, com.NorveNia.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, com.NorveNia.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, com.NorveNia.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, com.NorveNia.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.NorveNia.R.string.Audio110187_activity_title);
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
        // The class names of possible parent screens come from the activity_000_classes string
        // array.
        return getResources().getStringArray(com.NorveNia.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from the system screen opened by writeSettings. The result code is not
        // used: access is checked directly, and the stored request resumes only when both fields
        // are set.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionA != -1 && this.pendingPermissionB != -1) {
                    saveAudioAs(pendingPermissionA, pendingPermissionB);
                }
            } else {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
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
        if (view != null) {
            int viewID = view.getId();
            if (viewID == com.NorveNia.R.id.play) {
                if (this.audioService != null) {
                    // Play hands this activity's playlist to the service before starting it, so
                    // pressing play takes over from any other list; the track is this playlist's
                    // current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.NorveNia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                Intent intent;
                if (viewID == com.NorveNia.R.id.pause) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (viewID == com.NorveNia.R.id.stop) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (viewID == com.NorveNia.R.id.prev) {
                    // isCurrentPlaylist implies audioService is non-null. When another list is
                    // playing, previous and next only move this list's selection and redraw the
                    // rows, with no playback.
                    if (this.isCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.NorveNia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewID == com.NorveNia.R.id.next) {
                    if (this.isCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.NorveNia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewID == com.NorveNia.R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between the two modes and announces the new
                    // one with a toast.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.NorveNia.R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.NorveNia.R.string.audio_shuffle_is_off));
                    }
                } else if (viewID == com.NorveNia.R.id.indicator_repeat) {
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                    // step with its toast.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.NorveNia.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.NorveNia.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.NorveNia.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks entries that
        // are not per-row, which go to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 re-check their permission flag, then go straight to saveAudioAs when
            // write-settings access exists, or first through the prompt in writeSettings.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveAudioAs(1, position);
                    } else {
                        this.writeSettings(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveAudioAs(2, position);
                    } else {
                        this.writeSettings(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveAudioAs(3, position);
                    } else {
                        this.writeSettings(3, position);
                    }
                }
                break;
            // Share sends plain text through ACTION_SEND; an empty description falls back to the
            // theme-name text.
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String trackDescription = this.getTrackDescription(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = this.getString(com.NorveNia.R.string.listening_to, ThemeColors.getThemeName(this, this.lastSelectedIndex));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackDescription);
                        } else {
                            Toast.makeText(this, com.NorveNia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.NorveNia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Track info stores the item and shows the progress dialog; onPrepareDialog for id 3
            // starts the actual lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.gettingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Download and then play, only for cacheable items that are not live streams.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps Android from handing
                        // back an earlier PendingIntent with the same code and intent, whose old
                        // extras would otherwise be used.
                        int itemId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.NorveNia.extra.TRACK_INDEX", position);
                        intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.NorveNia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", Audio110187_PlaylistManager.getExtraPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.NorveNia.extra.TITLE", title);
                        }

                        // A second PendingIntent lets whoever fires the play intent reload this
                        // playlist file first.
                        Intent servIntent = Audio110187_PlaylistManager.createLoadIntent(this, "Audio110187_playlist" + ".json");
                        intent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), servIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, itemId, intent, 0);
                        if (playIntent != null) {
                            // A bound cache is called directly; otherwise the same request goes to
                            // the cache service as a DOWNLOAD intent carrying the autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.NorveNia.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Download only, under the same conditions, with autoplay off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; nothing is sent otherwise.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row that is current in this list while the
                // service holds it; the service is prepared first, then the action is sent.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.prepare(false);
                    Intent playPauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(playPauseIntent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.prepare(false);
                    Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                }
                break;
            case 18:
                // For the playing row this rewinds to 0 and sets the cache limit to 0; for other
                // rows only the limit is set, which needs a bound cache. Rows redraw only when
                // something was done.
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.prepare(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemLimit(this.playlist.getUri(position), 0);
                        }

                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemLimit(this.playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.NorveNia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks left nothing to do.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.NorveNia.R.string.Audio110187_activity_title);
        ViewStub controls = this.findViewById(com.NorveNia.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(com.NorveNia.R.layout.music_controls);
            // -1 is View.NO_ID, which keeps the inflated root's own id instead of assigning a new
            // one.
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.NorveNia.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        ImageButton button;
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.NorveNia.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        button = this.findViewById(com.NorveNia.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(com.NorveNia.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(com.NorveNia.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(com.NorveNia.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(com.NorveNia.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set once per instance; recreation runs onCreate on a new instance, so the value is read
        // again.
        if (this.lastSelectedIndex == -1) {
            this.lastSelectedIndex = ThemeColors.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores what onSaveInstanceState stored; the keys on both sides must match.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem restored = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup pending at save time counts like an open info dialog when choosing the
            // playlist's maximum age below.
            wasShowingTrackInfo = restored != null;
            this.gettingTrackInfoItem = restored;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent inboundIntent = this.getIntent();
        if (inboundIntent != null) {
            this.autoPlayTrack = inboundIntent.getIntExtra("AutoPlayTrack", -1);
            inboundIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 starts off; only an AutoPlayTrack extra asks for playback here.
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded with a one-day maximum age
        // (AlarmManager.INTERVAL_DAY, 86,400,000 ms), or 0 when track info was showing or pending;
        // a fixed playlist is built at once from the resource arrays.
        if (!Audio110187_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.NorveNia.R.array.Audio110187_track_types, com.NorveNia.R.array.Audio110187_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long cacheMillis = AlarmManager.INTERVAL_DAY;
                if (this.showingTrackInfo || wasShowingTrackInfo) {
                    cacheMillis = 0L;
                }

                this.loadPlaylist(cacheMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name as startPlaylistExpand uses, so both ways produce a playlist named
                // "Audio110187/playlist_11".
                builder.name = "Audio110187" + "/" + "playlist_" + 11;
                builder = builder.fromResources(this, com.NorveNia.R.array.Audio110187_track_files, com.NorveNia.R.array.Audio110187_track_titles, com.NorveNia.R.array.Audio110187_track_descriptions, com.NorveNia.R.array.Audio110187_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example after a rotation: the flags are recomputed
            // only on a fresh start, and the spinner shows while it expands; the result arrives
            // through the receiver registered in onStart.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.NorveNia.R.array.Audio110187_track_types, com.NorveNia.R.array.Audio110187_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio110187_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(com.NorveNia.R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id; onPrepareDialog then runs before every show.
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.NorveNia.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.NorveNia.R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the info dialog clears the flag, so it is not shown again after
                        // recreation.
                        Audio110187.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio110187.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog = dialog2;
                dialog2.setMessage(this.getString(com.NorveNia.R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, and removeDialog discards the
                // dialog so the next lookup gets a new one.
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio110187.this.trackInfoTask != null) {
                            Audio110187.this.trackInfoTask.cancel(true);
                            Audio110187.this.trackInfoTask = null;
                            Audio110187.this.gettingTrackInfoItem = null;
                            Audio110187.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.NorveNia.R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareItemVisible) {
            shareItem = menu.findItem(com.NorveNia.R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share visible in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.NorveNia.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.NorveNia.R.id.share);
        }

        // The refresh item is kept only when a refresh is possible; its reference is stored for
        // the spinner, and a parked spinner request is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.NorveNia.R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.NorveNia.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(com.NorveNia.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the pending item dropped before the activity goes, and the
        // service reference is cleared.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.NorveNia.R.id.goto_current_track:
                Toast.makeText(this, com.NorveNia.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.NorveNia.R.id.refresh:
                // The scroll position is saved first so restoreListPosition can put the list back
                // once the expanded playlist arrives.
                this.saveListState();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.NorveNia.R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one the item goes on to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.NorveNia.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.NorveNia.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.NorveNia.R.id.share:
                // Share text: the service's now-playing text (unless it is the no_track text)
                // followed by a remote track's address; else this list's current item description;
                // else the theme-name text.
                String listening_to = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(com.NorveNia.R.string.no_track))) {
                        listening_to = this.getString(com.NorveNia.R.string.listening_to, title);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (listening_to.length() > 0) {
                            listening_to = listening_to + " ";
                        }

                        listening_to = listening_to + currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listening_to = this.getTrackDescription(this.playlist.getCurrentItem());
                }

                if (listening_to.length() == 0) {
                    listening_to = this.getString(com.NorveNia.R.string.listening_to, ThemeColors.getThemeName(this, this.lastSelectedIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listening_to);
                this.startActivity(intent);
                handled = true;
                break;
            case com.NorveNia.R.id.shuffle_mode_off:
                // The shuffle entries apply the mode but report false, so the base class receives
                // the item as well.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.NorveNia.R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.NorveNia.R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                // Stop reports handled even when there is no service to send it to.
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll position and player state current for the
        // next start.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String listening_to;
        TextView text;
        View divider;
        View label;
        if (id == 2) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its value is non-empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                text = this.trackInfoView.findViewById(com.NorveNia.R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        listening_to = this.trackInfoTitle;
                    } else {
                        // An empty title is replaced by the track_has_no_title text.
                        listening_to = this.getString(com.NorveNia.R.string.track_has_no_title);
                    }

                    text.setText(listening_to);
                }

                label = this.trackInfoView.findViewById(com.NorveNia.R.id.artist_heading);
                divider = this.trackInfoView.findViewById(com.NorveNia.R.id.artist_line);
                text = this.trackInfoView.findViewById(com.NorveNia.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = this.trackInfoView.findViewById(com.NorveNia.R.id.album_heading);
                divider = this.trackInfoView.findViewById(com.NorveNia.R.id.album_line);
                text = this.trackInfoView.findViewById(com.NorveNia.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = this.trackInfoView.findViewById(com.NorveNia.R.id.year_heading);
                divider = this.trackInfoView.findViewById(com.NorveNia.R.id.year_line);
                text = this.trackInfoView.findViewById(com.NorveNia.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = this.trackInfoView.findViewById(com.NorveNia.R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(com.NorveNia.R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(com.NorveNia.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = this.trackInfoView.findViewById(com.NorveNia.R.id.description_heading);
                divider = this.trackInfoView.findViewById(com.NorveNia.R.id.description_line);
                text = this.trackInfoView.findViewById(com.NorveNia.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(com.NorveNia.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling right away could be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio110187.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Lookup choice: a live stream with a new address gets MetadataFetchTask; a live
            // stream otherwise gets empty stream info; an asset gets AssetInfoTask on an opened
            // file descriptor; anything else gets StreamInfoTask on its address.
            final AudioItem podcastItem = this.gettingTrackInfoItem;
            if (podcastItem != null) {
                if (podcastItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(podcastItem.uri)) {
                        this.gettingTrackInfoItem = podcastItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio110187_StreamInfoListener(this, podcastItem));
                        this.trackInfoTask = task;
                        task.execute(new String[]{podcastItem.uri});
                        return;
                    }
                    this.showStreamInfo(podcastItem, StreamInfo.empty());
                    return;
                }
                this.gettingTrackInfoItem = podcastItem;
                if (podcastItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio110187_TrackInfoListener(this, podcastItem));
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = podcastItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // With folder "audio" and address "a.mp3" the asset path is "audio/a.mp3";
                        // a null or empty folder uses "a.mp3" alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio110187_ItemInfoRunnable(this, podcastItem));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(new Audio110187_TrackInfoListener(this, podcastItem));
                this.trackInfoTask = task;
                task.execute(new String[]{podcastItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed in a posted step, after the
            // current show has finished.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio110187.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Checks the shuffle and repeat submenu entries that match the stored modes; OFF or any
        // unknown repeat mode checks repeat_mode_off.
        item = menu.findItem(com.NorveNia.R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {

                int itemID;
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemID = com.NorveNia.R.id.shuffle_mode_off;
                } else {
                    itemID = com.NorveNia.R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.NorveNia.R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemID = com.NorveNia.R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        itemID = com.NorveNia.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = com.NorveNia.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Codes 1 to 3 are the kinds passed by saveAudioAs; 0 in grantResults is
                // PERMISSION_GRANTED. An empty result array, as for an interrupted request, counts
                // as refused.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsRingtone(this.pendingPermissionB, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsRingtone(this.pendingPermissionB, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsRingtone(this.pendingPermissionB, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, granted or not.
        this.pendingPermissionA = -1;
        this.pendingPermissionB = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the background with an expandable playlist: EXPANDED status starts an
        // expand, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expandMode = Audio110187_PlaylistManager.readStatus(this);
            if (expandMode == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (expandMode == PlaylistStatus.SAVED) {
                this.loadPlaylist(AlarmManager.INTERVAL_DAY);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores what onCreate reads back; the pending item is only written when a lookup is
        // pending.
        if (this.gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the info dialog is shown; otherwise the key is
        // absent and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.NorveNia.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // bindRequested blocks a second bind while the first connection is pending; flag 1 is
        // Context.BIND_AUTO_CREATE, which creates the service if needed.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            intent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        // The cache service is guarded only by cacheBound.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.audioCacheServiceConnection, 1);
        }

        IntentFilter intentFilter;
        // Receivers are registered with LocalBroadcastManager, so they only receive broadcasts
        // sent inside this process; each is registered once per start and removed in onStop.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.NorveNia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.NorveNia.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.NorveNia.Audio110187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.NorveNia.Audio110187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.NorveNia.Audio110187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.NorveNia.Audio110187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.NorveNia.Audio110187.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start this runs before the service connects, so the controls show their
        // disabled state until onServiceConnected calls it again.
        this.updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio110187_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The flags are reset together with unbinding so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.audioCacheServiceConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background colour; the foreground colour is passed on, where
        // -1 again means theme colours.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = this.findViewById(com.NorveNia.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyToolbarColors(int color) {
        // With -1 the toolbar theme's primary colour becomes the active tint; if the theme cannot
        // be resolved, activeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, com.NorveNia.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        // The inactive tint is derived from the active one through the theme's secondary colour;
        // without a theme both tints are the same.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveThemeRes(this, com.NorveNia.R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), this.activeColor);
        }

        ImageView playView = this.findViewById(com.NorveNia.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(com.NorveNia.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(com.NorveNia.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = this.findViewById(com.NorveNia.R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }

        ImageView prevView = this.findViewById(com.NorveNia.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(com.NorveNia.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator repaint them for the actual modes.
        ImageView shuffleView = this.findViewById(com.NorveNia.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(com.NorveNia.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = this.findViewById(com.NorveNia.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.NorveNia.R.layout.audio_main);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (-1 OK, -2
     * Cancel); back or a touch outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = this.findViewById(com.NorveNia.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SEQUENTIAL resets the icon with the inactive tint, SHUFFLE keeps the drawable with
            // the active tint, and any other value gets the inactive tint and returns early.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.NorveNia.R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.NorveNia.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Looks the total-time label up once and caches it; nothing happens when the layout has no
     * such label.
     */
    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(com.NorveNia.R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    private void setItemAsRingtone(int position, int audioType) {
        // Hands a row to SetRingtoneService as ringtone (1), notification (2) or alarm (4), after
        // checks that each end in a toast on failure: storage mounted, playlist present, valid
        // row, not a live stream, and for type 1 isPhoneIdle. The playlist folder goes along with
        // the item.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(position)) {
                    selectedItem = this.playlist.getItem(position);
                }

                if (null != selectedItem) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.NorveNia.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(audioType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneIdle() && audioType == 1) {
                        Toast.makeText(this, com.NorveNia.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", audioType);
                        this.startService(ringtoneIntent);

                    }
                } else {
                    Toast.makeText(this, com.NorveNia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.NorveNia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.NorveNia.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(audioType)), Toast.LENGTH_LONG).show();
        }

    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // Selects the row in this playlist first, so the service starts from it once it takes
            // the list over.
            this.playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        // The item comes from the adapter, so index must be valid for the adapter; nothing plays
        // without both an item and a service.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            selectedItem = (AudioItem) playlistAdapter.getItem(index);
        }

        if (null != selectedItem && this.audioService != null) {
            // This playlist replaces whatever the service holds.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.prepare(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.NorveNia.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next update look it up again.
            this.trackTitleView = null;
            // After a disconnect audioService is still set but serviceBound is false; binding
            // again with the play intent brings a new connection, whose callback refreshes the
            // controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.updatePlayerControls();
            }
        }

    }

    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.NorveNia.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    /**
     * Lower-cases "Audio" and appends "_event", yielding "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int audioType) {
        int audioTypeId;
        // Maps 1, 2 and 4 to label strings; any other value throws IllegalArgumentException, so
        // callers must pass only these codes, as saveAudioAs and onRequestPermissionsResult do.
        switch (audioType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
            case 1:
                audioTypeId = com.NorveNia.R.string.ringtone;
                break;
            case 2:
                audioTypeId = com.NorveNia.R.string.notification_sound;
                break;
            case 4:
                audioTypeId = com.NorveNia.R.string.alarm_sound;
                break;
        }

        return this.getString(audioTypeId);
    }

    private void setTrackTitleText(String title) {
        // statusText is recorded even when the view is not found, so the text can be saved and
        // shown later.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.NorveNia.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void startPlaylistExpand() {
        // Asks the manager to rebuild the playlist from the resource arrays and save it
        // afterwards.
        Intent expandIntent = new Intent("com.NorveNia.Audio110187.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio110187_PlaylistManager.class);
        // The manager is seeded through setLastPlaylist with an empty playlist carrying the name,
        // modes and owner class; the resource ids and file name travel in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio110187" + "/" + "playlist_" + 11;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio110187_PlaylistManager.setLastPlaylist(builder.build());
        expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", com.NorveNia.R.array.Audio110187_track_files);
        expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", com.NorveNia.R.array.Audio110187_track_titles);
        expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.NorveNia.R.array.Audio110187_track_descriptions);
        expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.NorveNia.R.array.Audio110187_track_types);
        expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110187_playlist" + ".json");
        expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        this.showRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Shows the current playlist and then runs any pending autoplay request.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter, with this activity as its listeners and this
            // screen's row layout; later calls swap in the new playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.NorveNia.R.layout.audio_list_row_audio110187));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean sameList;
            if (this.autoPlayTrack >= 0) {
                sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as isStopped() or (isPaused() and not sameList): autoplay starts over a
                // stopped service or one paused on another list, but not over active playback or a
                // paused track of this list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                // Cleared once the service was seen, whether or not anything played; without a
                // service the request waits for onServiceConnected.
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(0);
                }

                this.autoPlayPending = false;
            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.NorveNia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.NorveNia.Audio110187.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService is decided before the playlist is replaced: false when there is no
            // service or it holds a list other than the old one, so a foreign list keeps playing.
            if (loaded) {
                if (Audio110187.this.audioService == null
                        || Audio110187.this.audioService.getPlaylist() != null
                        && !Audio110187.this.audioService.getPlaylist().isSameAs(Audio110187.this.playlist)) {
                    updateService = false;
                }
                // Modes are read from preferences before replacing the playlist, so modes stored
                // in the loaded file cannot override the user's choice.
                Playlist.RepeatMode repeatMode = Audio110187.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio110187.this.getPlaylistMode();
                Playlist newPlaylist = Audio110187_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    Audio110187.this.playlist = newPlaylist;
                    Audio110187.this.playlist.repeatMode = repeatMode;
                    Audio110187.this.playlist.shuffleMode = shuffleMode;
                    Audio110187.this.syncServicePlaylist(Audio110187.this.playlist);
                    Audio110187.this.refreshPlaylistView();
                    Audio110187.this.updateModeIndicators();
                    // A loaded playlist is written back at once through savePlaylist.
                    Audio110187.this.savePlaylist();
                    if (updateService) {
                        Audio110187.this.audioService.setPlaylist(Audio110187.this.playlist);
                        Audio110187.this.audioService.trackIndex = 0;
                    }
                    Audio110187.this.updatePlayerControls();
                    if (Audio110187.this.audioService != null && Audio110187.this.isCurrentPlaylist()
                            && Audio110187.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio110187.this.startProgressBlink();
                    }
                }
                return;
            }
            // Nothing usable was saved, so the playlist is rebuilt by expanding.
            if ("com.NorveNia.Audio110187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio110187.this.startPlaylistExpand();
                return;
            }
            // Same handling as a load, without the save (the expand was asked to save), and the
            // spinner ends.
            if ("com.NorveNia.Audio110187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio110187.this.audioService == null
                        || Audio110187.this.audioService.getPlaylist() != null
                        && !Audio110187.this.audioService.getPlaylist().isSameAs(Audio110187.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio110187.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio110187.this.getPlaylistMode();
                Playlist newPlaylist = Audio110187_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    Audio110187.this.playlist = newPlaylist;
                    Audio110187.this.playlist.repeatMode = repeatMode;
                    Audio110187.this.playlist.shuffleMode = shuffleMode;
                    Audio110187.this.syncServicePlaylist(Audio110187.this.playlist);
                    Audio110187.this.refreshPlaylistView();
                    Audio110187.this.updateModeIndicators();
                    if (updateService) {
                        Audio110187.this.audioService.setPlaylist(Audio110187.this.playlist);
                        Audio110187.this.audioService.trackIndex = 0;
                    }
                }
                Audio110187.this.hideRefreshSpinner();
                return;
            }
            // Only the ERROR broadcast is acted on; PLAYLIST_SAVED needs nothing. An
            // ERROR_EXPANDING status stops the spinner, and valueOf throws if the status is not a
            // PlaylistStatus name.
            if (!"com.NorveNia.Audio110187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.NorveNia.Audio110187.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio110187.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely while the service plays some other playlist.
            if (!Audio110187.this.isCurrentPlaylist()) {
                return;
            }
            if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.NorveNia.extra.STATE");
                intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws for any other name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio110187.this.audioService != null) {
                            Audio110187.this.setTrackTitleText(Audio110187.this.audioService.getNowPlayingText());
                        }
                        Audio110187.this.updatePlayPauseButtons(true);
                        Audio110187.this.hideTrackTitle();
                        if (Audio110187.this.seekBar != null) {
                            Audio110187.this.seekBar.setProgress(0);
                        }
                        Audio110187.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and clears the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        Audio110187.this.resetProgress();
                        Audio110187.this.updatePlayPauseButtons(false);
                        Audio110187.this.hideTrackTitle();
                        if (Audio110187.this.statusText != null
                                && !Audio110187.this.statusText.equals(Audio110187.this.getString(com.NorveNia.R.string.no_track))) {
                            Audio110187.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio110187.this.updatePlayerControls();
                        Audio110187.this.updatePlayPauseButtons(true);
                        Audio110187.this.hideTrackTitle();
                        break;
                    // Paused keeps the position and starts the blinking time label.
                    case Paused:
                        Audio110187.this.updatePlayPauseButtons(false);
                        Audio110187.this.startProgressBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so the playing marker follows the service.
                RecyclerView.Adapter rvAdapter = Audio110187.this.recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio110187.this.seekBar != null) {
                    int position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
                    Audio110187.this.seekBar.setProgress(position);
                    Audio110187.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text; for a stopped service with real status
                // text the title is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio110187.this.audioService != null && Audio110187.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio110187.this.statusText != null
                            && !Audio110187.this.statusText.equals(Audio110187.this.getString(com.NorveNia.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio110187.this.getString(com.NorveNia.R.string.no_track);
                }
                Audio110187.this.setTrackTitleText(nowPlaying);
                return;
            }
            // Only ERROR is acted on, and its message replaces the title; TRACK_CHANGED needs
            // nothing here.
            if (!"com.NorveNia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.NorveNia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio110187.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and views the task reads; it must be set before
         * execute.
         */
        Audio110187 outer;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = outer.playlist;
            boolean changed = false;
            AudioCacheService cache = outer.audioCacheService;
            if (currentPlaylist != null && cache != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (outer.audioService != null) {
                    // A current item exists only when this list is the service's; otherwise
                    // AudioItem.empty() is used in its place.
                    boolean isCurrent = outer.playlist.isSameAs(outer.audioService.getPlaylist());
                    AudioItem current = isCurrent ? outer.audioService.getCurrentItem() : AudioItem.empty();
                    int count = outer.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item2 = outer.playlist.getItem(i);
                        if (item2 != null) {
                            String path = item2.uri;
                            boolean isSelected = item2.isSameAs(current);
                            if (cache.containsItem(path)) {
                                CacheItem cacheItem = cache.getItem(path);
                                // An entry flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && outer.isCachedFile(cacheItem.fileName))) {
                                        cache.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && outer.isCachedFile(cacheItem.fileName)) {
                                        cache.setItemFlag(path, true);
                                    } else {
                                        cache.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued cacheable, non-live items start downloading when
                                // auto-download is on.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item2.isCacheable() && !item2.type.isLiveStream()) {
                                        cache.download(item2.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isSelected)) {
                                    cache.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // any other service state leaves it unchanged.
                            if (isCurrent && isSelected) {
                                if (outer.audioService.isPlaying()) {
                                    if (outer.audioService.isStreaming()) {
                                        cache.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!outer.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled; play states
                    // are left alone.
                    int size = outer.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = outer.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (cache.containsItem(itemUri)) {
                                CacheItem currentItem = cache.getItem(itemUri);
                                if (currentItem.cached) {
                                    if (cacheEnabled && outer.isCachedFile(currentItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(itemUri, false);
                                } else {
                                    if (currentItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && outer.isCachedFile(currentItem.fileName)) {
                                        cache.setItemFlag(itemUri, true);
                                    } else {
                                        cache.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (outer.playlist != null) {
                AudioCacheService service = cache;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw only when something changed and the task was not cancelled.
            Boolean targetResult = (Boolean) result;
            if (!isCancelled() && targetResult && outer.recyclerView != null) {
                RecyclerView.Adapter adapter = outer.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
