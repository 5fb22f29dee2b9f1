/*
 * Shows a playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. onStart binds the playback and cache
 * services and registers local broadcast receivers; onStop saves, unbinds and unregisters them.
 * The playlist is either built directly from resource arrays or loaded or expanded by the
 * Audio110207_PlaylistManager service, which answers with broadcasts that replace the playlist and
 * hand it to the playback service. The activity's playlist field and the service's playlist can
 * differ, so most controls and the receivers first check that the service is playing this list.
 * Row context menus open a track-info lookup (a progress dialog, then an info dialog), set a
 * ringtone after permission checks, share a track, or drive the cache service.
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

/**
 * Serves as its own click listener for the control buttons and as row-click and context-menu
 * listener for PlaylistAdapter, which refreshPlaylistView constructs with this activity in all
 * three roles.
 */
public class Audio110207 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoStartEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour last received in onToolbarSwatchReady; it is painted onto the music
     * controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and updatePlaybackState and the service receiver compare it with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; uses are guarded by a
     * null check, directly or through isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * Registered once in onStart while null and unregistered and nulled in onStop, so null means
     * not registered; the ringtone and playlist-manager receivers below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connection and cleared both on disconnection and when onStop unbinds, which keeps
     * onStart from binding the cache service twice.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager fetched in onCreate; all three receivers register with it, so they
     * only receive broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache sync started each time the cache service connects; onStop cancels it so it cannot
     * touch rows after the activity stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved on state save and reapplied after the
     * description is set; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows; each empty or null one hides its
     * section, and all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null. It is saved as a parcelable, so after recreation
     * onPrepareDialog for the progress dialog finds it again and restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Lookup currently running, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri whose stream info is not fetched again: hasNewHtml returns false for it, and
     * onPrepareDialog then shows the dialog without stream status.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the playback service are present;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null before the menu exists or when the refresh action was
     * removed, in which case startRefreshAnimation only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is available, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; isSameAs against the service's list tells whether the service
     * is playing it.
     */
    private Playlist playlist;
    private AdHolder cacheSession;
    /**
     * The view fields are looked up lazily and cached; onStop clears seekBar and trackTitleView,
     * and playTrack clears trackTitleView so updatePlaybackState refetches the title from the
     * service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it with the theme's accent colour, and the share
     * actions pass it to ThemeColors.getThemeName for their fallback text.
     */
    int defaultColor;
    /**
     * Request waiting on a permission, -1 for none. Codes 1, 2 and 3 stand for ringtone,
     * notification sound and alarm, and they are passed as the permission request code so
     * onRequestPermissionsResult can resume the matching action.
     */
    private int pendingPermissionCode;
    /**
     * Playlist row the pending request applies to, -1 for none; always set and cleared together
     * with pendingPermissionCode.
     */
    private int pendingTrackIndex;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast;
    /**
     * Accent and secondary colours tint the control buttons and mode indicators; they keep the
     * constructor's start value until applyToolbarColors runs at the end of onCreate.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * True between onServiceConnected and unbinding in onStop or disconnection; onStop unbinds
     * only when it is set.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as a bind is issued, so onStart does not bind again while the first connection
     * is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean bindRequested;
    /**
     * The feature flags decide which context-menu and options-menu entries exist and whether their
     * handlers act; the constructor turns ringtone, notification and alarm off and both share
     * flags on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * Visibility the blink timer applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; used to move
     * dialog work from task callbacks onto that thread.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played at
     * most once, then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    /**
     * Keeps the seek bar and elapsed-time label in step with the service while it plays.
     */
    private Runnable progressUpdater;

    /**
     * Fields are set here rather than in onCreate, so the service connections, timer and updater
     * exist before any lifecycle callback can use them.
     */
    public Audio110207() {
        super();
        this.defaultColor = -1;
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.audioServiceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service; get() can yield null, which is
                // why the code below checks audioService again.
                Audio110207.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio110207.this.audioServiceBound = true;
                // The controls are refreshed first so they show the service's current track before
                // the playlist reconciliation below.
                Audio110207.this.updatePlaybackState();
                // A service already paused on this list makes the elapsed time blink, as a Paused
                // broadcast would.
                if (Audio110207.this.audioService != null && Audio110207.this.isPlayingPlaylist()
                        && Audio110207.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio110207.this.startBlinking();
                }

                if (Audio110207.this.playlist != null && Audio110207.this.audioService != null) {
                    Playlist servicePlaylist = Audio110207.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already plays an equivalent list, the activity adopts
                        // the service's instance so both share one current index and state, and
                        // the adapter is switched to that same instance.
                        if (Audio110207.this.playlist.isSameAs(servicePlaylist)) {
                            Audio110207.this.playlist = servicePlaylist;
                            Audio110207.this.audioService.trackIndex = 0;
                            Audio110207.this.audioService.prepare(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio110207.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service holds no playlist yet, so it is given this activity's list;
                        // its start track and autoplay are reset so a fresh start does not
                        // inherit an earlier state.
                        Audio110207.this.audioService.setPlaylist(Audio110207.this.playlist);
                        Audio110207.this.audioService.trackIndex = 0;
                        Audio110207.this.audioService.prepare(false);
                    }

                    // An explicit AutoPlayTrack wins over the pending start of track 0; both flags
                    // are cleared so the track starts once, not again on a later reconnection.
                    if (Audio110207.this.autoPlayTrack >= 0) {
                        Audio110207.this.playTrack(Audio110207.this.autoPlayTrack);
                        Audio110207.this.autoPlayTrack = -1;
                        Audio110207.this.autoPlayPending = false;
                    } else if (Audio110207.this.autoPlayPending) {
                        Audio110207.this.playTrack(0);
                        Audio110207.this.autoPlayPending = false;
                    }
                }

                // Mode icons are refreshed last because getShuffleMode and getRepeatMode fall back
                // to the playlist or service only once those are known.
                Audio110207.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the service reference stays until onDestroy.
                Audio110207.this.audioServiceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio110207.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio110207.this.cacheServiceBound = true;
                // The cache file is switched and the activity's own file merged before the sync
                // task starts, so the sync reads the cache after both calls.
                Audio110207.this.cacheService.changeCurrentFile("audio_cache.dat");
                Audio110207.this.cacheService.mergeAndDelete("Audio110207_cache.dat");
                // The rows' cache states are brought in line with the cache now that it is bound.
                Audio110207.this.cacheTask = new CacheSyncTask();
                // The task reads the playlist and services through this field, so it must be set
                // before execute.
                Audio110207.this.cacheTask.activity = Audio110207.this;
                Audio110207.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio110207.this.cacheServiceBound = false;
                Audio110207.this.cacheSession = null;
            }
        };
        // Toggles the current time label to make it blink while paused
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio110207.this.currentTimeView != null) {
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the label's
                    // space, so the neighbouring controls do not shift while it blinks.
                    Audio110207.this.currentTimeView.setVisibility(Audio110207.this.blinkVisible ? 0 : 4);
                    Audio110207.this.blinkVisible = !Audio110207.this.blinkVisible;
                }
            }
        });
        // Each run reschedules itself one second later only while the service is playing, so
        // pausing or stopping ends the loop with no explicit cancel.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio110207.this.audioService != null) {
                    if (Audio110207.this.seekBar != null) {
                        int currentPosition = Audio110207.this.audioService.getPosition();
                        // getPosition returns -1 when no position is known; the label then reads
                        // 0:00, and SeekBar clamps the -1 progress to 0.
                        if (currentPosition != -1) {
                            Audio110207.this.seekBar.setProgress(currentPosition);
                            Audio110207.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            Audio110207.this.seekBar.setProgress(currentPosition);
                            Audio110207.this.setCurrentTimeText("0:00");
                        }

                        if (Audio110207.this.audioService.isPlaying()) {
                            Audio110207.this.seekBar.postDelayed(Audio110207.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text: the title with any non-empty artist, album and year in parentheses,
     * joined by ", ". Example: title Song, artist empty, album A, year 1999 gives "Song (A,
     * 1999)"; artist Band and year 2001 alone give "Song (Band, 2001)". Remote items get a space
     * and the uri appended, an item without a title falls back to its uri, and the result is
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after write-settings access is known. Without storage
     * permission it either shows the rationale dialog, whose OK button requests the permission, or
     * requests it directly; the answer arrives in onRequestPermissionsResult. With permission it
     * maps code 1 to type 1, 2 to 2 and 3 to 4, calls setRingtone and clears the pending request.
     */
    private void applyWithStoragePermission(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means storage access is not
        // granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; cancel
                        // drops the pending request, OK asks the system with the pending code as
                        // the request code.
                        switch (which) {
                            case -2: {
                                Audio110207.this.pendingPermissionCode = -1;
                                Audio110207.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio110207.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio110207.this.pendingPermissionCode);
                                return;
                            }
                            default: {
                                Audio110207.this.pendingPermissionCode = -1;
                                Audio110207.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio110207.this.pendingPermissionCode = -1;
                        Audio110207.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The pending fields stay set here, because onRequestPermissionsResult reads
            // pendingTrackIndex to finish the request.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            return;
        }

        switch (permissionCode) {
            case 1: {
                this.setRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }

        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this activity's saved JSON playlist, passing
     * maxAge as its max-age extra in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.NorveNia.Audio110207.PlaylistManager.action.LOAD", null, this, Audio110207_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110207_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info dialog's fields for a stream. With real info the title gets two line breaks
     * and the stream description appended, and the status text lists online state, current and
     * total listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity and marks a failed fetch, so it takes the
        // same path as null.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getDescription().length() > 0 ? item.title + separator + separator + info.getDescription() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from lookup callbacks, so the dialog work is posted to the handler. The progress
     * dialog is removed before the info dialog is shown, and showingTrackInfo is set before
     * showDialog because onPrepareDialog fills the view only while it is true.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio110207.this.removeDialog(3);
                    Audio110207.this.fillTrackInfo(item, info);
                    Audio110207.this.trackInfoScrollY = 0;
                    Audio110207.this.showingTrackInfo = true;
                    Audio110207.this.showDialog(2);
                    Audio110207.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
     * a toast says so.
     */
    static void showTrackInfo(Audio110207 owner, AudioItem item, StreamInfo info) {
        // A failed lookup clears the task and pending item itself and posts the error runnable
        // instead of opening the info dialog.
        if (info == StreamInfo.empty()) {
            owner.trackInfoTask = null;
            owner.pendingItem = null;
            owner.handler.post(new Audio110207_TrackInfoErrorRunnable(owner));
        } else {
            owner.showTrackInfo(item, info);
        }
    }

    /** The lookup has finished, so there is no task left to cancel. */
    static void clearTrackInfo(Audio110207 owner) {
        owner.trackInfoTask = null;
    }

    /** The dialog's views show the new info from the top. */
    static void applyTrackInfoViews(Audio110207 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** No lookup is pending any more, so none is restored after a rotation. */
    static void updateTrackInfoUi(Audio110207 owner) {
        owner.pendingItem = null;
    }

    /**
     * Shows shuffle on in the accent colour and off in the secondary colour; the SEQUENTIAL and
     * default branches also reset the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, reshuffling the service's
     * list only when matches says it differs from the activity's list, which was just shuffled
     * above. The mode is then stored under PLAYLIST_MODE with commit, which writes synchronously;
     * menu callers pass a null message, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.matches(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks the repeat or repeat-one icon and colours it with the accent colour when repeat is on,
     * or the secondary colour when it is off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the activity's playlist, and the choice is stored
     * under REPEAT_MODE so getRepeatMode returns it on later calls.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing and
     * its list is this activity's.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's path for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null uri or for the uri held in lastBadHtml, so that stream's info is not
     * fetched.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not write system settings. OK opens the
     * system screen for this package with request code 50; onActivityResult then checks access
     * again and continues with applyWithStoragePermission.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        Audio110207.this.pendingPermissionCode = -1;
                        Audio110207.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.NorveNia"));
                        Audio110207.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio110207.this.pendingPermissionCode = -1;
                        Audio110207.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio110207.this.pendingPermissionCode = -1;
                Audio110207.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a newly loaded playlist to the audio service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers store newPlaylist in the playlist field before calling, so the matches check
        // below compares the service's list with that field. When the service holds another list
        // that isSameAs rejects, the method returns without handing anything over, and the service
        // keeps playing its own list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCurrentPlaylist();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new list by item and
                    // then by uri, and a valid hit becomes the new list's current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the toast is created once with empty text and then gets
     * each message through setText.
     */
    private void showToast(String message) {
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

    /**
     * A colour of -1 asks for the toolbar theme's primary colour; if there is no toolbar theme,
     * accentColor keeps its earlier value. The secondary colour is derived from the theme and the
     * accent, falling back to the accent. Transport buttons and time labels get the accent, the
     * shuffle and repeat indicators the secondary colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        this.secondaryColor = this.accentColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), this.accentColor);
        }

        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the row is a valid item,
     * it is not a live stream, and for type 1 that the device has phone service; each failure
     * shows its own long toast. On success SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Audio110207.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The activity's list moves to the row first, then is handed to the service; the play command
     * goes through startService so the service also runs as a started service. When not yet bound,
     * the same intent is bound with flag 1 (BIND_AUTO_CREATE), and onServiceConnected refreshes
     * the controls.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.prepare(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.NorveNia.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackState fetch the new track's title
            // from the service.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }

            this.updatePlaybackState();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone type 1, 2 and 4 to the ringtone, notification-sound and alarm-sound labels;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1: {
                    stringId = R.string.ringtone;
                    break;
                }
                case 2: {
                    stringId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
                }
            }
        } else {
            stringId = R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    /**
     * statusText is recorded even when the title view is missing, so saved state keeps the text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the playlist again from the resource arrays of file
     * names, titles, descriptions and track types. An empty playlist carrying the name, current
     * modes and owner class is handed over through the manager's static setCurrentPlaylist, and
     * the manager is told to save after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void openPlaylistExpansion() {
        Intent intent = new Intent("com.NorveNia.Audio110207.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio110207_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio110207/playlist_29";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio110207_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110207_track_files);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110207_track_titles);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110207_track_descriptions);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110207_track_types);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110207_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The adapter is created on first use and otherwise just gets the new list. Autoplay needs
     * both the playlist and the service; without the service the flags stay set for
     * onServiceConnected. With && binding tighter than ||, a track starts only when the service is
     * stopped, or paused on another list, so a paused service on this list is not restarted.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio110207));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                // The explicit track is consumed even when it was not played, so later refreshes
                // do not start it.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Shared preferences stored under one fixed name, where the shuffle and repeat modes live; the
     * list position uses getPreferences, a separate file per activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getPrefs does, and otherwise yields the stored name or
     * OFF, so the playlist and service fallbacks apply only in that case. A stored name that is
     * not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Resolved like getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row stored under listIndex, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 for no such row, along with the playlist's state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar and the elapsed label back to zero, looking the seek bar up again when
     * onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * The shared test most controls use: false when the service or playlist is missing or when the
     * service holds a list that isSameAs does not match.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases grant settings writes without
     * asking, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE; a device without a telephony manager counts as having
     * phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * The seek bar is looked up on each call because onStop drops it; nothing changes when it is
     * absent. With the service on this list the bar is enabled, sized to the track length,
     * positioned, the title and times refreshed, the one-second updater started while playing and
     * a seek listener attached. Otherwise every control is reset to the no-track state and the
     * rows are redrawn.
     */
    private void updatePlaybackState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached or the current text is
                    // empty or no_track, so an error or metadata text already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the elapsed label follows the drag either way.
                        if (fromUser && Audio110207.this.audioService != null) {
                            if (Audio110207.this.isPlayingPlaylist()) {
                                Audio110207.this.audioService.seekTo(progress);
                            }

                            Audio110207.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110207.PlaylistManager.action.SAVE", null, this, Audio110207_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110207_playlist.json");
        Audio110207_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as the -1 of RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        Audio110207.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Menu entries use the row index as item id, so onContextItemSelected recovers the row; the
     * group ids tell the actions apart: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share. The ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio110207_activity_title);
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
        // Class names of possible parent activities come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. With access now
        // granted, the pending request continues into the storage-permission step, provided both
        // pending values are still set; without access it is dropped. super is called for every
        // request code.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    this.applyWithStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's list to the service and starts it at the list's current index, or
     * 0 without a list. Previous and next go to the service only while it plays this list;
     * otherwise they just move the list's current row and redraw, without starting playback.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.NorveNia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio110207.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the row index, so -1 means no row and the item goes to super unhandled.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Info only records the row and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog for dialog 3.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.pendingItem = selected;
                        this.showDialog(3);
                    }
                }

                return true;
            }

            // Groups 1 to 3 check write-settings access first and storage permission second, so a
            // missing write-settings grant sends the user to the system screen before any storage
            // prompt.
            switch (groupId) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyWithStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyWithStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyWithStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                String text = this.describeTrack(selected);
                                // When describeTrack yields nothing, the text falls back to
                                // listening_to with the theme name from getThemeName.
                                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getThemeName(this, this.defaultColor)) : text;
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
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Downloads the track and plays it when done: the play command, with row, player
                // type, playlist id, manager prefix and title, is wrapped in a PendingIntent,
                // along with a second PendingIntent that reloads the playlist. Each gets a fresh
                // request code from IdGenerator, because with flag 0 a PendingIntent matching an
                // existing one would be reused with that one's old extras.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", Audio110207_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.NorveNia.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio110207_PlaylistManager.createLoadIntent(this, "Audio110207_playlist.json");
                            playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // command with the autoplay intent is started so the cache service
                            // handles it once created.
                            if (service != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(selected.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }

                                Audio110207.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same checks as group 11, but the file is only downloaded, with autoplay off.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.cacheService.download(selected.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            this.cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    Audio110207.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.prepare(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.prepare(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Restarts the row from zero: for the current track of the service's list it seeks
                // to 0, and either way it sets the cache item's limit to 0 when the cache service
                // is bound; rows are redrawn only when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.trackIndex = 0;
                            this.audioService.prepare(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemLimit(this.playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemLimit(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, through the bound service or through a DELETE
                // command when it is not bound.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            if (this.cacheService == null) {
                                Intent deleteIntent = new Intent("com.NorveNia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.NorveNia.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.cacheService.deleteItem(selected.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: controls are inflated and wired before the saved state sets the title, and
     * the playlist is loaded or built before colours are applied. When the playlist manager is
     * already loading or expanding, no new request is made, since its broadcast will arrive in
     * onStart's receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio110207_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as a LinearLayout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = ThemeColors.getAccentColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A pending lookup counts like an open info dialog when choosing the playlist's
                // max age below.
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        if (!Audio110207_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio110207_track_types, R.array.Audio110207_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With the info dialog open or pending, max age 0 is passed; otherwise
                // AlarmManager.INTERVAL_DAY, 86,400,000 ms, which is one day.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // A non-expandable playlist is built at once from the resource arrays, with the
                // stored modes, and shown without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio110207/playlist_29";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio110207_track_files, R.array.Audio110207_track_titles, R.array.Audio110207_track_descriptions, R.array.Audio110207_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = this.getShuffleMode();
                filledBuilder.repeatMode = this.getRepeatMode();
                filledBuilder.ownerClassName = this.getClass().getName();
                this.playlist = filledBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy the expandable flag is computed here;
            // after recreation it comes from the saved state.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio110207_track_types, R.array.Audio110207_track_files);
            }

            if (Audio110207_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and then reused, so per-show work lives in
     * onPrepareDialog; 2 is the info dialog, 3 the progress dialog for a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio110207.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio110207.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) creates a fresh one.
                        if (Audio110207.this.trackInfoTask != null) {
                            Audio110207.this.trackInfoTask.cancel(true);
                            Audio110207.this.trackInfoTask = null;
                            Audio110207.this.pendingItem = null;
                            Audio110207.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
        if (this.shareActionEnabled) {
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

        // The refresh item is kept only when the playlist can be refreshed, and a refresh
        // requested before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback cannot post dialog work to this
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it afterwards.
                this.saveListPosition();
                this.openPlaylistExpansion();
                Audio110207.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // adds a remote item's uri; without a loaded service track it describes the
                // activity's current row; with neither it falls back to the theme name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getThemeName(this, this.defaultColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Items not handled here, the shuffle items included, are passed to super as well.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position even when the activity is later killed without
        // onStop.
        this.saveListPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog (heading, divider line, text) is shown only when its
        // text is non-empty and hidden as a whole otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio110207.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch stream status unless hasNewHtml refuses the uri, in which
                // case the dialog opens with the title and description only.
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio110207_StreamInfoListener(this, item));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback onFileInfo = new Audio110207_TrackInfoListener(this, item);
                // Asset tracks are read from the app's assets, inside the playlist folder when one
                // is set: folder tracks and uri a.mp3 give tracks/a.mp3. Other tracks read their
                // tags from the uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(onFileInfo);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio110207_ItemInfoRunnable(this, item));
                        }

                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(onFileInfo);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // With nothing to look up, the progress dialog is removed in a posted task rather than
            // while it is being prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio110207.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from applyWithStoragePermission and map to ringtone types 1, 2
        // and 4; 0 in grantResults is PERMISSION_GRANTED, and an empty array means the request was
        // interrupted.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every request code, granted or not.
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists react: an EXPANDED status starts a new expansion, and
        // SAVED reloads the stored playlist with a one-day max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio110207_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.openPlaylistExpansion();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, so after restore getParcelable returns null
        // for no pending lookup.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog view, since trackInfoScrollY is
        // otherwise updated only when new info arrives.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 0; bindRequested keeps a second onStart
        // from binding again while the connection is pending.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
            filter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.NorveNia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NorveNia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NorveNia.Audio110207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NorveNia.Audio110207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NorveNia.Audio110207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NorveNia.Audio110207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NorveNia.Audio110207.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Called before the service connects, so the controls start in the disabled no-track
        // state; onServiceConnected refreshes them.
        this.updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A manager-backed playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio110207_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Services are unbound and receivers unregistered here, so no service callback or
        // broadcast reaches the activity while it is stopped; onStart restores them.
        if (this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour; foreground colours are applied either way, and -1 there
        // makes applyToolbarColors use the toolbar theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive only
     * tells the two actions apart and changes no state.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.NorveNia.Audio110207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the list to the service is decided before the playlist field is
                // replaced: false when the service is missing or holds a list that isSameAs
                // rejects, so playback of another list is not disturbed.
                if (Audio110207.this.audioService == null
                        || Audio110207.this.audioService.getPlaylist() != null && !Audio110207.this.audioService.getPlaylist().isSameAs(Audio110207.this.playlist)) {
                    attachToService = false;
                }

                // The stored modes replace those saved in the loaded list, so the user's latest
                // choice wins.
                Playlist.RepeatMode repeatMode = Audio110207.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio110207.this.getShuffleMode();
                Playlist loaded = Audio110207_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio110207.this.playlist = loaded;
                    Audio110207.this.playlist.repeatMode = repeatMode;
                    Audio110207.this.playlist.shuffleMode = shuffleMode;
                    Audio110207.this.syncServicePlaylist(Audio110207.this.playlist);
                    Audio110207.this.refreshPlaylistView();
                    Audio110207.this.updateModeIndicators();
                    // The loaded list is saved again right away; the expanded branch below does
                    // not, because the manager was asked to save after expanding.
                    Audio110207.this.savePlaylist();
                    if (attachToService) {
                        Audio110207.this.audioService.setPlaylist(Audio110207.this.playlist);
                        Audio110207.this.audioService.trackIndex = 0;
                    }

                    Audio110207.this.updatePlaybackState();
                    // A service paused on this list makes the elapsed time blink, as in
                    // onServiceConnected.
                    if (Audio110207.this.audioService != null && Audio110207.this.isPlayingPlaylist()
                            && Audio110207.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio110207.this.startBlinking();
                    }
                }

                return;
            }

            if ("com.NorveNia.Audio110207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built afresh from the resource
                // arrays.
                Audio110207.this.openPlaylistExpansion();
                return;
            }

            if ("com.NorveNia.Audio110207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio110207.this.audioService == null
                        || Audio110207.this.audioService.getPlaylist() != null && !Audio110207.this.audioService.getPlaylist().isSameAs(Audio110207.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio110207.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio110207.this.getShuffleMode();
                Playlist expanded = Audio110207_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio110207.this.playlist = expanded;
                    Audio110207.this.playlist.repeatMode = repeatMode;
                    Audio110207.this.playlist.shuffleMode = shuffleMode;
                    Audio110207.this.syncServicePlaylist(Audio110207.this.playlist);
                    Audio110207.this.refreshPlaylistView();
                    Audio110207.this.updateModeIndicators();
                    if (attachToService) {
                        Audio110207.this.audioService.setPlaylist(Audio110207.this.playlist);
                        Audio110207.this.audioService.trackIndex = 0;
                    }
                }

                Audio110207.this.stopRefreshAnimation();
                return;
            }

            // PLAYLIST_SAVED needs no action; an ERROR broadcast stops the refresh animation only
            // for ERROR_EXPANDING, and a status name that is not a PlaylistStatus makes valueOf
            // throw.
            if (!"com.NorveNia.Audio110207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.NorveNia.Audio110207.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio110207.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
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

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so controls
     * never show another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio110207.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.NorveNia.extra.STATE");
                intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and zeroes the progress, Stopped resets the bar and blanks
                // the title unless it is no_track, Playing does a full refresh and stops the
                // blink, Paused shows play and starts blinking; the rows are redrawn after every
                // state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio110207.this.audioService != null) {
                            Audio110207.this.setTrackTitle(Audio110207.this.audioService.getNowPlayingText());
                        }

                        Audio110207.this.updatePlayPauseButtons(true);
                        Audio110207.this.stopBlinking();
                        if (Audio110207.this.seekBar != null) {
                            Audio110207.this.seekBar.setProgress(0);
                        }

                        Audio110207.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio110207.this.resetSeekBar();
                        Audio110207.this.updatePlayPauseButtons(false);
                        Audio110207.this.stopBlinking();
                        if (Audio110207.this.statusText != null
                                && !Audio110207.this.statusText.equals(Audio110207.this.getString(R.string.no_track))) {
                            Audio110207.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio110207.this.updatePlaybackState();
                        Audio110207.this.updatePlayPauseButtons(true);
                        Audio110207.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio110207.this.updatePlayPauseButtons(false);
                        Audio110207.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = Audio110207.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio110207.this.seekBar != null) {
                    int position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
                    Audio110207.this.seekBar.setProgress(position);
                    Audio110207.this.setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a text replacing anything but
                // no_track is blanked so a stopped player shows no track name.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio110207.this.audioService != null && Audio110207.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio110207.this.statusText != null
                            && !Audio110207.this.statusText.equals(Audio110207.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio110207.this.getString(R.string.no_track);
                }

                Audio110207.this.setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED needs no work here; an ERROR broadcast puts its message, when present,
            // in the title view.
            if (!"com.NorveNia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.NorveNia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio110207.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Audio110207 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The loop checks isCancelled on every row, so cancelling in onStop ends it within one
            // item.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // samePlaylist is false, so no row is treated as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A cached flag whose file is missing or whose cache is off is
                                // cleared; a DOWNLOADED item with its file present gets the flag
                                // set, and without it drops back to NONE. Example: cached true
                                // with a deleted file sets the flag false and marks the rows
                                // changed.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when auto-download is allowed,
                                // and only cacheable non-live tracks; a PLAYING or STREAMING mark
                                // on any row that is not the service's current track is reset to
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; a stopped service leaves its mark
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags and DOWNLOADED states are
                    // brought in line with the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
