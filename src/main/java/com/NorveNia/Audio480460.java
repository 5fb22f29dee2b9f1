/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of music controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when the resources mark it expandable,
 * loaded or expanded by Audio480460_PlaylistManager. The manager's results come back as local
 * broadcasts to PlaylistManagerReceiver, which adopts the new playlist and hands it to the service
 * through syncServicePlaylist. Service broadcasts to AudioServiceReceiver keep the buttons, seek
 * bar, title and blinking time label in step. Row context menus set ringtones after the
 * write-settings and storage permission steps, share, show track info through background tasks and
 * managed dialogs, and control downloads. Service bindings and receivers are set up in onStart and
 * released in onStop, and CacheSyncTask reconciles each row's cache state once the cache service
 * connects.
 */
package com.NorveNia;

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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The main activity.
 */
public class Audio480460 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code used when asking the user to allow writing system settings.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;


    private static boolean firstRun = true;

    /**
     * Background color of the music controls, stored only when onToolbarSwatchReady gets a swatch
     * other than -1.
     */
    private int swatchColor;
    /**
     * Theme accent color, where -1 means not yet known; onCreate fills it from ThemeColors, and
     * the share actions use it to name the theme when no track text is available.
     */
    int accentColor = -1;
    /**
     * Ringtone request kept across the explanation dialog, the system write-settings screen and
     * the runtime permission prompt: 1 ringtone, 2 notification sound, 3 alarm sound, -1 for none.
     * Every outcome of the flow resets it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row that the pending ringtone request applies to, or -1; onRequestPermissionsResult
     * reads it because the permission result carries only the request code.
     */
    private int pendingItemIndex = -1;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and text; applyThemeColors replaces this initial value at the end
     * of onCreate and again whenever onToolbarSwatchReady runs.
     */
    private int primaryTint = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the toolbar theme, falling back to primaryTint.
     */
    private int secondaryTint = -536870913;

    /**
     * True between onServiceConnected and onStop's unbind, or until the service disconnects on its
     * own.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack does not bind again
     * while the first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    private Playlist playlist;         // playlist to display
    /**
     * Gates both the ringtone menu entry and its handling in onContextItemSelected; the
     * notification and alarm flags below work the same way for their entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry in the context menu and its handling.
     */
    private boolean shareAllowed = true;
    /**
     * When true, the toolbar share item is kept and shown as an action; otherwise it is removed
     * from the menu.
     */
    private boolean showShareAction = true;

    private TextView titleView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Visibility that titleBlinker applies on its next tick; it flips after every tick, so the
     * current-time label blinks.
     */
    private boolean titleVisible = false;
    /**
     * Main-thread handler used to post dialog and toast work from track-info task callbacks.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and clears the field.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cache reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist is expandable; it decides whether the refresh item stays in the
     * options menu, and it survives recreation through REFRESH_PENDING_KEY.
     */
    private boolean refreshPending;

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared checker that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Whether the track resources describe a playlist that must be expanded; it selects the load
     * and expand path in onCreate, triggers a reload in onRestart and a save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Last text given to setTrackTitle, kept even while the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once both a playlist and the service exist, either in onServiceConnected or in
     * refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 when no explicit autoPlayTrack is set; onCreate always resets
     * it to false.
     */
    private boolean autoPlayPending;

    /**
     * True after onRetainCustomNonConfigurationInstance and reset by onPause.
     */
    private boolean retainingConfig;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_RESULT_DIALOG = 2;
    private static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Bundle key under which lastFailedUrl is saved and restored.
     */
    private static final String LAST_BAD_URL_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu replays
     * the spinner once the refresh item has been found.
     */
    private boolean progressPending;

    private static final String REFRESH_PENDING_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Refresh menu item; null until the menu is created, or when refreshing is not needed and the
     * item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHolder cacheHandle;

    /**
     * Live-stream URL compared by isNewBadUrl: a stream whose URI equals it shows its info without
     * a new metadata fetch. It is volatile, so a write on any thread is visible to later reads on
     * another, and it survives recreation in the saved state.
     */
    volatile String lastFailedUrl;

    /**
     * True while the track info dialog is on screen; onPrepareDialog fills the views only when it
     * is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's text, saved on recreation and applied after layout in
     * onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog, written by fillTrackInfo and saved across recreation; an
     * empty or null text hides that section together with its heading and divider.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info lookup is under way; saved in the bundle while non-null, and the progress
     * dialog's onPrepareDialog starts the lookup task from it.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup task; the progress dialog's cancel handler and onDestroy cancel it, and the
     * finish callbacks clear it.
     */
    TrackInfoTask trackInfoTask;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * True between the cache connection callback and onStop's unbind or a disconnect.
     */
    private boolean cacheBound;

    /**
     * Connection to the playback service; on connect it lines the service up with this screen's
     * playlist and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service object, so the
            // service's methods are called directly rather than through intents.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Update the UI if the service is already playing the current Playlist
            updatePlaybackUi();
            // A paused service on our playlist should show a blinking time display, so the blinking
            // is started here.
            if ((audioService != null) && (isCurrentPlaylistPlaying()))
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // Only runs when both sides exist; a playlist loaded later reaches the service through
            // PlaylistManagerReceiver instead.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // When the service already holds a non-empty playlist equal to ours, the
                    // service's instance is adopted so that the activity, the adapter and the
                    // service share one object with the service's current index and state. A
                    // non-empty service playlist that is not the same leaves both sides unchanged.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Resetting trackIndex to 0 before prepare(false) is the same sequence
                        // used at every hand-over in this class.
                        audioService.trackIndex = 0;
                        audioService.prepare(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Just set the Playlist without starting any track
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                }

                // An explicit track wins over the pending track 0; both flags are cleared once
                // used so refreshAdapter does not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }


            // Icons reflect the saved modes, or the playlist and service values when no
            // preferences file is available.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service; on connect it switches the service to its cache
     * file and starts reconciling row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The service is pointed at the shared cache file name before the per-activity file
            // name is passed to mergeAndDelete, so the merge has a target.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio480460_cache.dat");
            // The rows' cache states are brought in line with the cache now that it is bound.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            cacheTask.activity = Audio480460.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Dropped with the connection, like audioCacheService's role in cachedFileExists.
            cacheHandle = null;
        }
    };

    /**
     * Second step of setting a sound: ensures write access to external storage, then calls
     * setAsRingtone. The pending values are stored first because the runtime prompt reports back
     * only the request code, which is the permission type, and onRequestPermissionsResult still
     * needs the row. Example: type 3 with row 5, permission already granted, leads to
     * setAsRingtone(5, 4).
     */
    private void handleStoragePermission(int permissionType, int itemIndex)
    {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;

        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has refused before, an explanation is shown first and the request is
            // made only if they accept it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // showPermissionDialog wires the same listener to both buttons, so
                                // the default branch here handles the negative button.
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType doubles as the request code, so
                                        // onRequestPermissionsResult can map codes 1, 2 and 3 back
                                        // to the sound type.
                                        ActivityCompat.requestPermissions(Audio480460.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        // Declining clears the pending request so a later settings
                                        // or permission result cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
        }
        else
        {
            // Permission types 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (permissionType)
            {
                // Permission type 1, 2 or 3 selects sound type 1, 2 or 4; any other type sets
                // nothing but still clears the pending request below.
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    setAsRingtone(itemIndex, 4);
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, accepting a saved copy no
     * older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist instead. Callers pass 24 *
     * 60 * 60 * 1000 = 86,400,000 ms, or 0 from onCreate while track info is showing or being
     * fetched.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.NorveNia.Audio480460.PlaylistManager.action.LOAD", null,
                this, Audio480460_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME",
                "Audio480460_playlist.json");

        // Specify the maximum acceptable playlist age
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and the loaded stream metadata.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        // Worked example: an item titled "News" whose stream description is "Talk" yields a title
        // of "News", two line separators, then "Talk". The metadata text has five lines: online or
        // offline status, current and total listeners, peak, maximum and bitrate.
        String metadata;
        // StreamInfo.empty() is compared by identity, so only that exact shared instance counts as
        // "no metadata". Any other result is formatted.
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String NEW_LINE = System.getProperty("line.separator");

            if (info.getDescription().length() > 0)
            {
                trackTitle = item.title + NEW_LINE + NEW_LINE + info.getDescription();
            }
            else
            {
                trackTitle = item.title;
            }

            metadata = getString(
                (info.online != 0
                 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                NEW_LINE +
                getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.totalListeners) + NEW_LINE +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + NEW_LINE +
                getString(R.string.metadata_max_listeners, info.maxListeners) + NEW_LINE +
                getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackTitle = item.title;
            metadata = "";
        }

        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections for these items.
        trackShoutcast = metadata;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends a lookup and shows the result: the task and item are cleared at once so nothing
     * restarts the lookup, and the dialog work is posted to the main-thread handler because
     * callbacks may arrive from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Show the track info dialog
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the result dialog is shown, so the two
                    // never overlap.
                    removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_RESULT_DIALOG);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
     * a toast says so.
     */
    static void onStreamInfoLoaded(Audio480460 audio, AudioItem item, StreamInfo info)
    {
        // The empty sentinel marks a failed fetch; the request state is cleared so it is not
        // restored after a rotation, and the error runnable is posted to the main thread.
        if (info == StreamInfo.empty())
        {
            audio.trackInfoTask = null;
            audio.gettingTrackItem = null;
            audio.handler.post(new Audio480460_TrackInfoErrorRunnable(audio));
        }
        else
        {
            audio.showTrackInfo(item, info);
        }
    }

    /**
     * The lookup has finished, so there is no task left to cancel.
     */
    static void onTrackInfoRequestDone(Audio480460 audio)
    {
        audio.trackInfoTask = null;
    }

    /**
     * The dialog's views show the new info from the top.
     */
    static void updateTrackInfoViews(Audio480460 audio)
    {
        audio.trackInfoScrollY = 0;
    }

    /**
     * No lookup is pending any more, so none is restored after a rotation.
     */
    static void resetTrackInfoRequest(Audio480460 audio)
    {
        audio.gettingTrackItem = null;
    }

    /**
     * Active shuffle keeps the current drawable and only takes primaryTint; sequential and any
     * other mode restore the shuffle drawable with secondaryTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleIcon.setColorFilter(primaryTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the one the service plays, updates
     * the icon and saves the mode name under "PLAYLIST_MODE", where getSavedShuffleMode reads it.
     * A null or empty toast text shows nothing, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the items at once; switching back to SEQUENTIAL sets only
            // the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the shuffle mode in the Playlist that the AudioService is playing.  Make sure
        // that we shuffle the item order only once.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service playlist matches ours, it was already shuffled above, so it is
                // not shuffled a second time.
                if ((playlist == null) || (!servicePlaylist.matches(playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a read of the mode right after this call already
                // sees the new value.
                editor.commit();
            }
        }

        // If specified, show a toast confirming that the mode has been set
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Off and any unknown mode show the plain repeat icon in secondaryTint; one-track uses the
     * repeat-one drawable and all-tracks the plain one, both in primaryTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call below replaces this filter, so the icon ends
                    // up in primaryTint.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the new mode first, then the local playlist; the icon and the saved
     * "REPEAT_MODE" value follow, so the next getRepeatModeOrDefault returns this mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // If specified, show a toast confirming that the mode has been set
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Shows a permission dialogue with an explanation for the user.
     *
     * @param message    the message to be shown in the dialogue window.
     * @param onOkay     the handler for the dialogue's buttons.
     * @param onCanceled the handler for the dialogue's "onCanceled" event.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkay,
                                      DialogInterface.OnCancelListener onCanceled)
    {
        // Both buttons go to onOkay, which tells them apart by id; back or a touch outside goes to
        // onCanceled.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkay)
                .setNegativeButton(android.R.string.cancel, onOkay)
                .setOnCancelListener(onCanceled)
                .create()
                .show();
    }

    /**
     * The argument is combined with isCurrentPlaylistPlaying: only when our playlist is in the
     * service and it reports playing is the play button hidden and the pause button shown. In
     * every other case play is visible and pause hidden. Buttons are looked up lazily and then
     * cached in fields.
     */
    private void updatePlayButtons(final boolean playing)
    {
        final boolean showPlayButton = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlayButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlayButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the service maps the
     * cache file name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                (new File(audioCacheService.getItemPath(fileName)).exists());
    }

    /**
     * True for any non-null URL other than the last failed one; while lastFailedUrl is null, every
     * non-null URL counts as new.
     */
    private boolean isNewBadUrl(String url)
    {
        return (url != null) && (!url.equals(lastFailedUrl));
    }

    /**
     * Asks the user to allow this app to write system settings, which is needed for setting
     * ringtones, notification sounds and alarm sounds.
     */
    private void requestWriteSettings(int permissionType, int itemIndex)
    {
        // First step of setting a sound: the request is remembered, then the user is sent to the
        // system screen for modifying settings; onActivityResult resumes the flow under
        // REQUEST_WRITE_SETTINGS.
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;

        // Ask the user for permission and handle the response in onActivityResult().
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.NorveNia"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Copies the current track and playback state of the service's playlist to the given
     * playlist and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hand-over rules: with no service playlist, newPlaylist is set directly. If the service
        // playlist does not match the playlist field and is not the same playlist as newPlaylist
        // either, the method returns and the service keeps what it plays. Otherwise the current
        // index is carried over, the service's playback state copied, and newPlaylist handed to
        // the service.
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // The shared current-playlist marker is reset before the comparisons below.
                Playlist.resetCurrentPlaylist();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually on; otherwise that item is searched for in the new list.
                    // Example: the service is on an item that sits at position 5 of newPlaylist,
                    // but its index is -1, so the lookup yields 5.
                    if ((index == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            // Fall back to looking the item up by its URI
                            if (index == -1)
                            {
                                // A reloaded list may hold new item objects, so the URI lookup can
                                // still find the same track.
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves newPlaylist's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Reset after each hand-over, matching the other places that set the service playlist.
            audioService.trackIndex = 0;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // The user has returned from the system settings screen; the storage step follows
                // only if write access is now granted and a request is still pending, otherwise
                // the pending request is dropped.
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) &&
                            (pendingItemIndex != -1))
                    {
                        handleStoragePermission(pendingPermissionType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        // Other request codes are passed on untouched through this call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String toast)
    {
        // Null or empty text shows nothing; the toast is created on first use with empty text and
        // filled here.
        if ((toast != null) && (toast.length() > 0))
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }


    /**
     * Sets primaryTint and secondaryTint and paints the controls with them. The parameter is a
     * color; -1 means none was given, so the toolbar theme's primary color is used, and if the
     * theme cannot be resolved primaryTint keeps its previous value.
     */
    private void applyThemeColors(int titleThemeIndex)
    {
        if (titleThemeIndex == -1)
        {
            // If no color was passed in, get the value for the current theme
            int titleTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (titleTheme != 0)
            {
                int titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, titleTheme));
                primaryTint = titleColor;
            }
        }
        else
        {
            primaryTint = titleThemeIndex;
        }
        // secondaryTint defaults to primaryTint and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        secondaryTint = primaryTint;

        int titleTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (titleTheme != 0)
        {
            final Context theme = ThemeUtils.getThemeContext(this, titleTheme);
            int tintColor = ThemeUtils.getSecondaryColor(theme, primaryTint);
            secondaryTint = tintColor;
        }

        // Update the user interface
        final ImageView play = findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView title = findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryTint);
        }

        final TextView time = findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(primaryTint);
        }

        final ImageView prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in secondaryTint; updateShuffleIcon and updateRepeatIcon switch
        // them to primaryTint when their mode is on.
        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView total = findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(primaryTint);
        }

    }


    /**
     * Returns the name of the audio analytics event.
     */
    private static String getAudioEventName()
    {
        // Yields "audio_event": "Audio" is lowercased to "audio" and "_event" is appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the label related to the specified ringtone type.
     *
     * @param type the ringtone type.
     * @return the label related to the ringtone type.
     */
    private String getRingtoneLabel(int type)
    {
        // Accepts only sound types 1, 2 and 4; any other value throws, so callers must map
        // permission type 3 to 4 first.
        int id;
        switch (type)
        {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * Sets the specified audio item as a ringtone, notification sound or the alarm sound.  Toasts
     * an error message if that is not possible.
     *
     * @param index the index to the item in the current Playlist.
     * @param type  the type of ringtone to set it as (1 ringtone, 2 notification, 4 alarm).
     */
    private void setAsRingtone(int index, int type)
    {
        // Checks run in order: external storage mounted, a playlist present, a valid row, not a
        // live stream, and for ringtones a phone-capable device. Each failure shows its own long
        // toast, and only when all pass does SetRingtoneService start with the item, the playlist
        // folder and the type. The service answers with broadcasts to SetRingtoneReceiver.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index)
                        ? playlist.getItem(index) : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // isNonGsmPhone is false only when the telephony service reports no phone
                        // at all, so ringtones are refused on such devices while notification and
                        // alarm sounds still proceed.
                        if ((!isNonGsmPhone()) && (type == 1))
                        {
                            // Without a phone a ringtone can't be heard, so don't set one
                            int message = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    int message = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        // Write access is checked only from Android 6.0 (API 23) on, where it became a separate
        // user grant; earlier versions always return true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    private boolean isNonGsmPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // True when the telephony service is unavailable or reports any phone type other than
        // none; the context menu uses the same test to offer the ringtone entry.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; it is started when
     * playback of our playlist pauses and stopped through stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((titleVisible ? View.VISIBLE : View.INVISIBLE));
                titleVisible = (!titleVisible);
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then reposts itself after 1000 ms while the service
     * is playing, so the loop ends by itself on pause or stop. A position of -1 from the service
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000); // Update once per second
                    }
                }
            }
        }
    };

    /**
     * Plays the specified track.
     *
     * @param track the index to the track to be played.
     */
    private void playTrack(int track)
    {
        // Starts playback of a row: the current index is stored on the playlist first so play and
        // resume start from this row. The item comes from the adapter, so without an adapter or
        // item nothing is sent to the service.
        PlaylistAdapter adapter = null;

        // Set current item index on Playlist so we know where to resume
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        // Get track and service if specified
        AudioItem item = ((adapter = (PlaylistAdapter)recyclerView.getAdapter()) != null ?
                (AudioItem)adapter.getItem(track) : null);

        if ((item != null) && (audioService != null))
        {
            Intent intent;

            // Set running playlist if we are going to play tracks from the current
            // playlist
            audioService.setPlaylist(playlist);

            // Set starting index to 0 so playing will start from the beginning
            audioService.trackIndex = 0;
            audioService.prepare(false);

            // Start the track playing.
            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.NorveNia.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing the cached view forces updatePlaybackUi to take the new title from the
            // service instead of keeping the old one.
            titleView = null;

            // Connect to the service in case this has not already been done.  The
            // callbacks will update the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                // The play intent also serves as the bind intent; onServiceConnected then
                // refreshes the UI.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(final String title)
    {
        // statusText is updated even when the view cannot be found, so saved state and the
        // no_track comparisons always see the latest text.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void expandPlaylist()
    {
        // Expand the playlist in a background service.  We use a PlaylistExpander
        // object to create the Playlist that the playlist manager expands.
        final Intent intent = new Intent("com.NorveNia.Audio480460.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio480460_PlaylistManager.class);

        // The builder carries only the name, modes and owner class; the manager fills the tracks
        // from the resource arrays named in the extras below.
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio480460/playlist_35";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = getClass().getName();

        // Store the Playlist where the playlist manager can find it
        Audio480460_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio480460_track_files);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio480460_track_titles);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio480460_track_descriptions);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio480460_track_types);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME",
                "Audio480460_playlist.json");
        // The expanded playlist is also written to the JSON file, so the next onCreate can load it
        // instead of expanding.
        intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress while the playlist is being expanded.
        showRefreshAction();
    }

    /**
     * Refreshes the list view with the current playlist.
     */
    private void refreshAdapter()
    {
        // Binds the current playlist to the list, restores the saved scroll position and may start
        // auto-play. The first call creates the PlaylistAdapter; later calls only swap its
        // playlist.
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter;

        // Create a new adapter if the list view does not already have one.
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio480460);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Otherwise we can assume that the adapter is a PlaylistAdapter.
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both the playlist and the service; otherwise the flags stay set for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play happens only when the service is stopped, or when it is paused on a
                // different playlist. A pause on our own playlist is left alone.
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!isCurrentPlaylist)))
                {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when playback was not started, so a later refresh
                // cannot play it.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Nothing is pending, so the flag is left as it is and the method ends.
                    return;
                }

                final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!isCurrentPlaylist)))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Application-wide preferences holding the saved "REPEAT_MODE" and "PLAYLIST_MODE" names,
     * separate from the activity-private preferences used for the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        // Use a custom preferences file for this app
        return getSharedPreferences("com.NorveNia.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Whenever the preferences file is available, getSavedRepeatMode returns OFF for an unset
     * value rather than null, so the playlist and service fallbacks apply only when no preferences
     * object is returned. The shuffle variant below works the same way with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffleMode = null;
        }

        return shuffleMode;
    }

    private void restoreScrollPosition()
    {
        // Reads "listIndex" from the activity-private preferences that saveListState writes,
        // defaulting to the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible the method returns -1, which is stored as 0 so
            // restoreScrollPosition always gets a valid row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The playlist's state name and current index are saved next to the scroll
                    // position under "playerState" and "currentTrack".
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist that isSameAs ours, whether it is playing,
        // paused or stopped; every control path uses this as "the service is on our playlist".
        boolean isCurrentPlaylist =
                ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())));
        return isCurrentPlaylist;
    }

    /**
     * Shows the refresh spinner on the action view, or, before the menu exists, records the
     * request in progressPending for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a later menu creation does not bring back a spinner
        // that is no longer wanted.
        progressPending = false;
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isCurrentPlaylistPlaying()))
            {
                // Fill in the duration and title immediately, then set the
                // progress slider if this track is currently playing.  Otherwise
                // just set the progress slider position to 0.
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0, and titles and times are left
                // as they are.
                if (audioService.hasTrack())
                {
                    // Get duration
                    seekBar.setMax(audioService.getDuration());

                    // Show the title only if it hasn't been set already
                    if ((titleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get current playback position and set it appropriately
                    // in the 0:00 text view
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows 0:00 and moves the bar to its start.
                    String positionString = "0:00";
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionString);

                    // Show the total duration of the track
                    int duration = audioService.getDuration();
                    String durationString = ((duration != -1) ?
                            TimeFormatter.format(duration) : "0:00");
                    setTotalTime(durationString);

                    // Set up the timer to update the seek slider
                    if (audioService.isPlaying())
                    {
                        // Starts the once-per-second progress loop; progressUpdater keeps posting
                        // only while playing.
                        seekBar.postDelayed(progressUpdater, 1000); // Update once per second
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Listen for the user's manually seeking through the song
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean user)
                    {
                        if (user)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {}
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Idle display: bar disabled and at 0, both times 0:00, play button shown,
                // no_track title, blinking stopped, rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                final String timeString = "0:00";
                setCurrentTime(timeString);
                setTotalTime(timeString);
                // With no playlist of ours in the service, everything returns to the idle display,
                // and the time label stays visible.
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistFile()
    {
        // Save the Playlist in a background service.  The Playlist to be saved is put where
        // the service can find it.
        final Intent saveStartIntent = new Intent("com.NorveNia.Audio480460.PlaylistManager.action.SAVE",
                null, this, Audio480460_PlaylistManager.class);
        saveStartIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME",
                "Audio480460_playlist.json");
        Audio480460_PlaylistManager.setLastPlaylist(playlist);
        startService(saveStartIntent);
    }

    private void stopTitleBlink()
    {
        if (titleBlinker != null)
        {
            // Blinking stops only when the time view has been found. The view is made visible
            // then, so it never stays hidden in the off half of a blink.
            if (currentTimeView != null)
            {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays the selected track.
     *
     * @param id the index to the track to be played.
     */
    @Override
    public final void onItemClick(int id)
    {
        // Negative ids are ignored; every other id goes to playTrack as a row index.
        if (id < 0)
        {
            return;
        }

        playTrack(id);

        // Let the analytics service know that the user has selected a track
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the context menu items for the specified track.
     *
     * @param menu the context menu to populate.
     * @param id   the track index for which to create the menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        // Builds the menu for row id: every entry uses its group id as the action code and the row
        // index as the item id, and onContextItemSelected decodes both. An invalid row or a
        // missing playlist adds nothing at all.
        AudioItem item;

        if ((playlist != null) && (playlist.isValidIndex(id)))
        {
            item = playlist.getItem(id);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Let the user see more information about the track
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
            {
                // Offered only when isNonGsmPhone is true, the same test setAsRingtone applies to
                // ringtones.
                if (isNonGsmPhone())
                {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed)
            {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }

        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio480460_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the screens that count as this activity's parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" style name.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        final int id = view.getId();

        // Play hands our playlist to the service and plays its current row, or row 0 without a
        // playlist. Unlike playTrack, it neither calls prepare nor binds, so it acts only while
        // the service is connected.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Hand the current Playlist to the service and play its current track.
                audioService.setPlaylist(playlist);

                // Set starting index to 0 so playing will start from the beginning
                audioService.trackIndex = 0;

                // Start the track playing.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.NorveNia.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                startService(intent);


                getAudioEventName();
                getActivityTitleForAnalytics();
            }

            return;
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause playback
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            return;

        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // Stop playback
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            return;
        }
        else if (id == R.id.prev)
        {
            // While the service is on our playlist it moves to the previous track; otherwise only
            // the local cursor moves and the rows are redrawn to show the new current item.
            if (isCurrentPlaylistPlaying())
            {
                // Play previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

            return;
        }
        else if (id == R.id.next)
        {
            // Mirrors previous: with our playlist in the service it skips forward, otherwise the
            // local cursor advances as a manual step without playing.
            if (isCurrentPlaylistPlaying())
            {
                // Play next track
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

            return;
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle, based on the saved or fallback mode rather
            // than the icon.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

            return;
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (repeatMode)
            {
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

            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Items without a row id go to the base class.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1: // ringtone
                // Each sound entry first needs write-settings access, then storage permission; the
                // permission type is 1, 2 or 3 and is turned into sound type 1, 2 or 4 later.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(1, id);
                    }
                    else
                    {
                        requestWriteSettings(1, id);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(2, id);
                    }
                    else
                    {
                        requestWriteSettings(2, id);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(3, id);
                    }
                    else
                    {
                        requestWriteSettings(3, id);
                    }
                }
                break;

            case 4: // share
                if (shareAllowed)
                {
                    Intent intent = null;

                    // Build the message
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String message = buildListeningText(audioItem);
                            // Falls back to naming the theme when the listening text comes out
                            // empty.
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                        ThemeColors.getThemeName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            int stringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int stringId = R.string.error_no_playlist;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog starts the lookup from gettingTrackItem.
                        gettingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            case 11: // download, then play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    // Download actions apply only to cacheable items that are not live streams;
                    // other rows are ignored silently.
                    if ((audioItem != null) && (audioItem.isCacheable()) &&
                            (!audioItem.type.isLiveStream()))
                    {
                        PendingIntent pendingIntent;
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one.
                        final int requestId = IdGenerator.next();

                        final Playlist audioPlaylist = playlist;
                        final String title = audioItem.title;

                        // Create an intent to play the item when the download is complete
                        Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null)
                        {
                            playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio480460_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.NorveNia.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file, next to the playlist id and the manager prefix.
                        Intent loadPlaylistIntent = Audio480460_PlaylistManager.createLoadIntent(
                                this, "Audio480460_playlist.json");
                        playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        pendingIntent = PendingIntent.getService(this, requestId,
                                playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // Notify the download service.  Start it if necessary.
                            if (audioCacheService != null)
                            {
                                // A bound cache service gets the request directly; otherwise the
                                // download intent starts the service with the auto-play
                                // PendingIntent attached.
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent =
                                        new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            // Let the analytics service know that the user has selected a track
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && (audioItem.isCacheable()) &&
                            (!audioItem.type.isLiveStream()))
                    {
                        // Without a bound cache service the download is requested through an
                        // intent with auto-play off.
                        if (audioCacheService == null)
                        {
                            final Intent intent =
                                    new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // play
                playTrack(id);

                // Let the analytics service know that the user has selected a track
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                if (audioService != null)
                {
                    boolean isCurrentPlaylist =
                            ((playlist != null) &&
                                    (playlist.isSameAs(audioService.getPlaylist())));
                    // isCurrentPlaylist is true only when playlist is non-null, so isCurrentIndex is
                    // never called on null.
                    if ((isCurrentPlaylist) && (playlist.isCurrentIndex(id)))
                    {
                        // Pause and stop act only on the row that is the current track of our
                        // playlist in the service.
                        audioService.trackIndex = 0;
                        audioService.prepare(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null)
                {
                    boolean isCurrentPlaylist =
                            ((playlist != null) &&
                                    (playlist.isSameAs(audioService.getPlaylist())));
                    if ((isCurrentPlaylist) && (playlist.isCurrentIndex(id)))
                    {
                        audioService.trackIndex = 0;
                        audioService.prepare(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // play again from the start
                if ((audioService != null) && (playlist != null))
                {
                    boolean refreshRequired = false;
                    // For the current track playback is rewound; in both branches the cached
                    // item's limit is reset to 0 when the cache service is bound, and the rows are
                    // redrawn only if something was done.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
                    {
                        audioService.trackIndex = 0;
                        audioService.prepare(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemLimit(playlist.getUri(id), 0);
                        }
                        refreshRequired = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemLimit(playlist.getUri(id), 0);
                        refreshRequired = true;
                    }

                    if (refreshRequired)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete the downloaded file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Deletion goes through an intent when the cache service is not bound,
                        // otherwise through a direct call.
                        if (audioCacheService == null)
                        {
                            final Intent intent =
                                    new Intent("com.NorveNia.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports the item as handled, even when its permission flag or a
        // missing playlist meant nothing was done.
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480460_activity_title);

        // Inflate the music controls into their view stub.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root view.
            stub.setInflatedId(View.NO_ID);

            View inflatedStub = stub.inflate();
            if (inflatedStub == null)
            {
                stub.setVisibility(View.GONE);
            }
        }


        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        final ImageButton next = findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }


        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a value already set and resolves the accent color only when it is still -1.
        if (accentColor == -1)
        {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean startTrackInfoTask = false;
        if (savedInstance != null)
        {
            showingTrackInfo = savedInstance.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastFailedUrl = savedInstance.getString(LAST_BAD_URL_KEY);

            // A saved item means a lookup was under way; it also makes the playlist load below ask
            // for a maximum age of 0.
            gettingTrackItem = (AudioItem)savedInstance.getParcelable(GETTING_TRACK_INFO_KEY);
            startTrackInfoTask = (gettingTrackItem != null);

            trackTitle = savedInstance.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstance.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstance.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstance.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstance.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstance.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstance.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstance.getString(STATUS_TEXT_KEY);
            // Restores the previous title only when one was saved.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstance.getBoolean(PROGRESS_PENDING_KEY);
            refreshPending = savedInstance.getBoolean(REFRESH_PENDING_KEY);
            playlistExpandable = savedInstance.getBoolean(EXPANDABLE_KEY);
        }

        // A track to play automatically may be passed in the launching intent.
        final Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Launches from a notification are read here, but the value changes nothing.
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;


        // While the manager is idle, this screen starts the playlist itself; when the manager is
        // already busy, its broadcast will deliver the result.
        if (!Audio480460_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480460_track_types,
                    R.array.Audio480460_track_files);

            if (playlistExpandable)
            {
                refreshPending = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted; 0 is passed while track info is shown or pending.
                loadPlaylistFile((showingTrackInfo || startTrackInfoTask ? 0 : 24 * 60 * 60 * 1000));
            }
            else
            {
                // Build the playlist using a PlaylistExpander object
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio480460/playlist_35";
                expander = expander.fromResources(this, R.array.Audio480460_track_files,
                        R.array.Audio480460_track_titles,
                        R.array.Audio480460_track_descriptions, R.array.Audio480460_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Populate the list.
                refreshAdapter();
            }
        }
        else
        {
            // A playlist is being loaded or expanded in the background.
            if (savedInstance == null)
            {
                // Only a fresh start recomputes expandability; after recreation the saved flags
                // are kept.
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio480460_track_types, R.array.Audio480460_track_files);
            }

            // Show the progress if the playlist is being expanded
            if (Audio480460_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: the result dialog inflates trackInfoView, which onPrepareDialog
     * fills, and the progress dialog's cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        LayoutInflater factory;
        ProgressDialog progressDialog;

        switch (dialogId)
        {
            case TRACK_INFO_RESULT_DIALOG:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Closing the dialog clears the flag, so it is not shown again
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GET_TRACK_INFO_PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the loader task
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner requested before the menu existed, now that refreshItem is known.
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            // Remove the refresh item if refreshing is not required
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Ads are reloaded into the same layout after the base class has handled the delayed load.
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any lookup so its callbacks stop updating dialogs; audioService is cleared here,
        // while the unbinding already happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                // Build the "listening to" text.
                String toast = "";
                String nowPlaying;
                // With a track in the service, the text is the "listening to" form of the
                // now-playing text, followed by the item's URI when the item is remote. Example:
                // now-playing "Song A" on a remote item yields the listening_to text for "Song A",
                // a space, then the URI.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track))))
                    {
                        toast = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append the track's URI if the item allows it.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (toast.length() > 0)
                        {
                            toast += " ";
                        }
                        toast += currentItem.uri;
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                {
                    // Without a service track, the text comes from the playlist's current item
                    // through buildListeningText.
                    toast = buildListeningText(playlist.getCurrentItem());
                }

                if (toast.length() == 0)
                {
                    toast = getString(R.string.listening_to,
                            ThemeColors.getThemeName(Audio480460.this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toast);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    // Repeat items count as handled only when a playlist exists, so the base class
                    // sees them otherwise.
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items are applied here but still passed to the base class.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.refresh:
                // Refresh the playlist
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the list position and the playlist state
        saveListState();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when one is restored after recreation.
     * For the result dialog it fills the views; for the progress dialog it starts the lookup for
     * gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case TRACK_INFO_RESULT_DIALOG:
            {
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // A missing or empty title shows the track_has_no_title text instead.
                            if ((trackTitle != null) && (trackTitle.length() > 0))
                            {
                                textView.setText(trackTitle);
                            }
                            else
                            {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each optional section has a heading, a divider and a text; all three are
                        // shown when the text is non-empty and all three hidden otherwise. The
                        // same pattern repeats for artist, album, year, stream details and
                        // description.
                        View header = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0))
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0))
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0))
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0))
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its text; scrolling earlier would have no height to
                                    // scroll within.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }

            case GET_TRACK_INFO_PROGRESS_DIALOG:
            {
                final AudioItem track = gettingTrackItem;
                if (track != null)
                {
                    // Live streams get a metadata fetch, unless their URL is the one that failed
                    // last time, in which case the info is shown without metadata.
                    if (track.type.isLiveStream())
                    {
                        if (isNewBadUrl(track.uri))
                        {
                            gettingTrackItem = track;

                            // Start a task to get information about this stream
                            trackInfoTask = new MetadataFetchTask(new Audio480460_StreamInfoListener(this, track));
                            trackInfoTask.execute(new String[]{track.uri});
                        }
                        else
                        {
                            // This URL returned nothing before, so show the track info without it.
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = track;
                        final AudioItem fTrack = track;

                        // Start a task to get information about this track
                        if (fTrack.isAsset())
                        {
                            trackInfoTask = new AssetInfoTask(new Audio480460_TrackInfoListener(this, fTrack));
                            try
                            {
                                String folder = playlist != null ? playlist.folder : null;
                                String trackInfoUrl = fTrack.uri;
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    trackInfoUrl = folder + "/" + trackInfoUrl;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(trackInfoUrl);
                                trackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null)
                                {
                                     handler.post(new Audio480460_ItemInfoRunnable(this, fTrack));
                                }
                            }
                        }
                        else
                        {
                            // Any other track is read by a StreamInfoTask from its URI.
                            trackInfoTask = new StreamInfoTask(new Audio480460_TrackInfoListener(this, fTrack));
                            trackInfoTask.execute(new String[]{fTrack.uri});
                        }
                    }
                }
                else
                {
                    // No item is pending, so the progress dialog is removed and an error toast is
                    // shown on the next pass of the main loop.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                // Remove the dialog so it doesn't stay open.
                                removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);

                                String toast = getString(R.string.error_could_not_get_track_info);
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(Audio480460.this, toast, duration).show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int id = (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                // Off is the default; one-track and all-tracks select their own entries.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after any result, including unrelated codes passed to the
        // base class.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expand or reload the playlist
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio480460_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance)
    {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle saveInstance)
    {
        super.onSaveInstanceState(saveInstance);

        final View scrollView;
        final AudioItem trackInfo = gettingTrackItem;

        // The item is written only when present, so onCreate reads null and starts no lookup
        // otherwise.
        if (trackInfo != null)
        {
            saveInstance.putParcelable(GETTING_TRACK_INFO_KEY, trackInfo);
        }

        saveInstance.putString(LAST_BAD_URL_KEY, lastFailedUrl);

        saveInstance.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    saveInstance.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }

        saveInstance.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        saveInstance.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        saveInstance.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        saveInstance.putString(TRACK_INFO_YEAR_KEY, trackYear);
        saveInstance.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        saveInstance.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

        saveInstance.putBoolean(PROGRESS_PENDING_KEY, progressPending);
        saveInstance.putBoolean(REFRESH_PENDING_KEY, refreshPending);
        saveInstance.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        saveInstance.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on every start so a changed setting takes effect.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind the service to this activity
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;

            // The START intent with player type 0 serves as the bind intent for the playback
            // service.
            Intent intent = new Intent("com.NorveNia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.NorveNia.broadcast.STATE_CHANGED");
            filter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.NorveNia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.NorveNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NorveNia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.NorveNia.Audio480460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NorveNia.Audio480460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NorveNia.Audio480460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NorveNia.Audio480460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NorveNia.Audio480460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        // Until the service connects, this shows the idle display; onServiceConnected refreshes
        // it.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving or
        // expanding it.
        if ((playlistExpandable) && (!Audio480460_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylistFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            // Unbind from the audio service
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is dropped with the binding, while audioService stays
            // until onDestroy.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneReceiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        titleView = null;
        seekBar = null;

        // Stop the progress indicator on the refresh item.
        hideRefreshAction();
    }

    /**
     * Builds the share text, always wrapped in the listening_to string. Example: title "Song",
     * artist "Band", no album and year "1999" give "Song (Band, 1999)", then a space and the URI
     * for remote items. Without a title, the URI alone is used; with neither, an empty text is
     * formatted.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String audioString = "";
        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                String title = audioItem.title;

                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesis lists only the parts present, joined by ", ", in the order
                // artist, album, year.
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", ";
                            title += album;
                        }

                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (audioItem.isRemote())
                {
                    audioString = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else
                {
                    audioString = title;
                }
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                audioString = audioItem.uri;
            }
        }

        int stringKey = R.string.listening_to;
        return getString(stringKey, audioString);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarTheme)
    {
        // Change the background color of the music controls.
        if (swatch != -1)
        {
            swatchColor = swatch;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(toolbarTheme);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Sets the layout that holds the list, the control bar stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; both actions are
     * recognized and nothing further is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.NorveNia.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results; load and expand adopt the playlist stored in the
     * manager's static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.NorveNia.Audio480460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service should get the new playlist if it has none or plays the current one
                boolean isCurrentPlaylist = ((audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // Get the Playlist that has just been loaded
                final Playlist lastPlaylist = Audio480460_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    // The loaded playlist takes the saved modes, so a file written with other
                    // modes cannot override the user's choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // The file is written again right after loading, which also stores the modes
                    // just applied.
                    savePlaylistFile();

                    // The service is moved to the new instance only if it was on our playlist or
                    // had none.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Now that we have an actual playlist, update the player buttons
                    // and the seek bar.
                    updatePlaybackUi();

                    // A service paused on our playlist gets the blinking time display back.
                    if ((audioService != null) && (isCurrentPlaylistPlaying()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.NorveNia.Audio480460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.NorveNia.Audio480460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The service should get the new playlist if it has none or plays the current one
                boolean isCurrentPlaylist = ((audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                final Playlist lastPlaylist = Audio480460_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when the manager's slot held no playlist.
                hideRefreshAction();
            }
            else if ("com.NorveNia.Audio480460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.NorveNia.Audio480460.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString =
                        intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra holds a PlaylistStatus name; only an expansion error stops
                    // the spinner, other statuses are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to playback broadcasts, but only while the service holds our playlist, so another
     * screen's playback never changes this display.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.NorveNia.extra.STATE");
                intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);

                // Update the play buttons, the title and the seek bar.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Playing:
                    {
                        // Playing refreshes the whole display, including the progress loop, then
                        // forces the pause button.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        // Playing and Preparing both stop the blinking time display, while
                        // Paused starts it.
                        stopTitleBlink();
                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Preparing shows the new title at once and resets progress until the
                            // track starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Paused:
                    {
                        // Paused swaps the buttons and starts the blinking time display, which a
                        // later Playing, Preparing or Stopped state stops.
                        updatePlayButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    }

                    case Stopped:
                        if (seekBar == null)
                        {
                            // onStop clears the cached seek bar, so it is looked up again here.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopTitleBlink();

                        // After a stop the title is blanked unless it already shows the idle text.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Update the track icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Moves the bar and the label to the broadcast position, defaulting to 0 when
                    // the extra is missing.
                    int pos = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    String timeString = TimeFormatter.format(pos);
                    setCurrentTime(timeString);
                }
            }

            else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying =
                    intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
                // An empty text shows the idle title; when the service is stopped and the title is
                // not the idle text, the new text is blanked instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null))
                {
                    if (!statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }

            else if ("com.NorveNia.broadcast.TRACK_CHANGED".equals(action))
            {

            }

            else if ("com.NorveNia.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // The service's error message replaces the title; a null message leaves it
                    // unchanged.
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    /**
     * Reconciles each row's cache entry with the files on disk and the service's playback state on
     * a background thread, returning a Boolean that tells onPostExecute whether to redraw the
     * rows. It reads the playlist and services through the activity reference and stops early when
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio480460 activity;

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean retval = false;

            // The service is read once, so clearing the field on the main thread cannot affect
            // this pass.
            final AudioCacheService cache = activity.audioCacheService;

            // Bring the cache state of each playlist item up to date.  Returns true if any
            // item has changed.
            if ((activity.playlist != null) && (cache != null))
            {
                // Cache preferences are read once per pass, so all items are judged by the same
                // settings.
                final boolean allowUsePinnedCache = CachePrefs.isCacheEnabled();
                final boolean autoDownloadsEnabled = CachePrefs.isAutoDownloadEnabled();

                // With the playback service bound, rows also get playback marks; without it, only
                // the pinned and downloaded states are checked in the branch below.
                if (activity.audioService != null)
                {
                    final boolean isCurrentPlaylist =
                            (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    // Outside our playlist, the empty item stands in for the current item, so
                    // sameTrack is expected to be false for every row.
                    final AudioItem currentItem = (isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int size = activity.playlist.size();
                    for (int id = 0;
                         (id < size) && (!isCancelled());
                         id++)
                    {
                        AudioItem item = activity.playlist.getItem(id);
                        if (item == null)
                        {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean sameTrack = item.isSameAs(currentItem);

                        if (cache.containsItem(uri))
                        {
                            CacheItem cacheItem =
                                    cache.getItem(uri);

                            // A pinned entry stays pinned only while pinned files may be used and
                            // its file exists; otherwise it is unpinned.
                            if (cacheItem.cached)
                            {
                                // Unpin the item unless its local file may be used and exists
                                if (!(allowUsePinnedCache &&
                                        activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    cache.setItemFlag(uri, false);
                                    retval = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Pin a downloaded item if its local file may be used and exists
                                if (allowUsePinnedCache &&
                                        activity.cachedFileExists(cacheItem.fileName))
                                {
                                    cache.setItemFlag(uri, true);
                                }
                                else
                                {
                                    cache.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                retval = true;
                            }

                            // Start downloading the item if appropriate
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items that can be cached and are not
                            // live streams start downloading; this alone is not reported as a
                            // change.
                            if ((autoDownloadsEnabled) && (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((item.isCacheable()) && (!item.type.isLiveStream()))
                                {
                                    cache.download(item.uri);
                                }
                            }

                            // Mark items as stopped that are no longer playing
                            else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                            {
                                if ((!isCurrentPlaylist) || (!sameTrack))
                                {
                                    cache.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    retval = true;
                                }
                            }
                        }

                        // Mark the current track with the service's playback state
                        if ((isCurrentPlaylist) && (sameTrack))
                        {
                            if (activity.audioService.isPlaying())
                            {
                                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                if (activity.audioService.isStreaming())
                                {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                                cache.setItemStatus(item.uri, status);
                                retval = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                cache.setItemStatus(item.uri,
                                        CacheItem.CacheState.PAUSED);
                                retval = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without the playback service, the same pin and download rules apply but no
                    // playback state is touched.
                    final int size = activity.playlist.size();
                    for (int id = 0;
                         (id < size) && (!isCancelled());
                         id++)
                    {
                        AudioItem item = activity.playlist.getItem(id);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;

                        if (cache.containsItem(uri))
                        {
                            CacheItem cacheItem =
                                    cache.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (allowUsePinnedCache &&
                                        activity.cachedFileExists(cacheItem.fileName))
                                {
                                    // The local file exists and may be used.
                                }
                                else
                                {
                                    cache.setItemFlag(uri, false);
                                    retval = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (allowUsePinnedCache &&
                                        activity.cachedFileExists(cacheItem.fileName))
                                {
                                    cache.setItemFlag(uri, true);
                                }
                                else
                                {
                                    cache.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }

                                retval = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // A true value will cause the adapter to refresh.
            return retval;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task does not touch the list, since onStop may already have released the
            // services.
            if (isCancelled())
            {
                return;
            }

            // Refresh the list if any cache state has changed.
            if (((Boolean)result).booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
