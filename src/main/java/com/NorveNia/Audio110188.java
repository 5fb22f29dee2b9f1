package com.NorveNia;

import android.Manifest;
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

import com.NorveNia.CacheItem.CacheState;
import com.NorveNia.Playlist.AdvanceReason;
import com.NorveNia.Playlist.ExpandMode;
import com.NorveNia.Playlist.PlaylistBuilder;
import com.NorveNia.Playlist.RepeatMode;
import com.NorveNia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so taps and long presses on the list arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio110188 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Context menu group ids
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED = 19;

    /**
     * Managed-dialog ids: showDialog builds the dialog once through onCreateDialog,
     * onPrepareDialog refills it before every showing, and removeDialog discards it so the next
     * showDialog builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three codes are stored in pendingRequestCode and reused both as runtime-permission
     * request codes and as the selector in setSoundWithPermission; REQUEST_WRITE_SETTINGS is the
     * startActivityForResult code checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SET_RINGTONE = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from ThemeColors.getAccentColor, and both share
     * paths pass it to ThemeColors.getThemeName for the fallback text when no track text is
     * available.
     */
    int sourceId = -1;
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved
     * across rotation and compared with the no_track string to decide whether the title should be
     * refreshed or blanked.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so every use checks for null; the
     * binder's weak-style reference can also yield null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill the
     * info rows and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved in onSaveInstanceState only while the
     * dialog shows, and reset to 0 whenever new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog copies into the dialog; setTrackInfoText
     * writes them and onSaveInstanceState/onCreate carry them across recreation so a reopened
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending, it is saved as
     * "GettingTrackInfo", and onCreate uses its presence to force a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result or error arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isDifferentFromLastHtml; when a live stream's uri equals it, onPrepareDialog
     * skips the metadata fetch and shows empty stream info. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded; it selects the load/expand path in onCreate
     * and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared once any auto-play has run so it fires at most once; either onServiceConnected or
     * refreshList consumes it, whichever sees both a playlist and a service.
     */
    private boolean autoPlayFirstTrack;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Present only while refreshNeeded holds; startRefreshAnimation expands its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is created; also survives rotation through instance state.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * The screen's own playlist; after onServiceConnected finds the service holding an equivalent
     * list, this field points at the service's instance so both see one current index.
     */
    private Playlist playlist;
    private AdHolder pendingAction;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * -1 means no pending sound request; together with pendingTrackIndex these carry a ringtone,
     * notification or alarm request across the permission dialog, the system settings screen and
     * the permission result callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused with new text, so rapid messages replace the shown one instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors hold their initial value only until applyThemeColors resolves them in onCreate,
     * and again in onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * onStart binds only when neither flag is set, which stops a second bind while one is in
     * flight; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick; starting false makes the first tick hide the current-time text.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the main
     * looper, which is where the dialog calls they make must happen.
     */
    private final Handler handler = new Handler();
    private boolean retainingConfig;
    private int displayRotation = -1;
    /**
     * Taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played and
     * reset to -1 once both a playlist and the service are available.
     */
    private int autoPlayTrackIndex = -1;

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;

    /**
     * While playback is paused the timer toggles the current-time view between visible and
     * invisible; resetTitleBlink stops it and forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder holding a reference to the service; get() may return
            // null, which is why audioService is null-checked below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redrawn before the playlist handoff so the controls reflect whatever the service is
            // already doing.
            updatePlaybackUi();
            // Resume blinking when the service is paused on this playlist, e.g. after returning to
            // the screen with a paused track.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist cp = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours and prepares without
                // starting playback (prepare(false)).
                if (cp == null || cp.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                }
                else if (playlist.isSameAs(cp))
                {
                    playlist = cp;
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                    {
                        ((PlaylistAdapter) a).setPlaylist(cp);
                    }
                }
                // An explicit track index wins over autoPlayFirstTrack; both flags are cleared
                // afterwards so the auto-play runs once, and it runs only when a playlist exists.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Indicators are redrawn from getShuffleMode/getRepeatMode, which read the saved
            // preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy,
            // and onStart will bind again only if serviceBinding is also false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service must be set before the calls below; the cache file is switched and the
            // per-screen file merged before the sync task runs, so the task reads the merged
            // cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio110188_cache.dat");
            // The rows' cache states are brought in line with the cache now that it is bound.
            cacheTask = new CacheSyncTask();
            // owner must be set before execute because onPreExecute reads playlist, cache and
            // service from it.
            cacheTask.owner = Audio110188.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // pendingAction is dropped with the cache binding.
            pendingAction = null;
        }
    };

    /**
     * Reschedules itself every 1000 ms only while the service reports isPlaying, so the loop ends
     * on its own after a pause or stop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int sp;
                if (seekBar != null)
                {
                    sp = audioService.getPosition();
                    // -1 means the service has no position; the bar gets -1 (ProgressBar clamps it
                    // to 0) and the text shows "0:00".
                    if (sp != -1)
                    {
                        seekBar.setProgress(sp);
                        setCurrentTime(TimeFormatter.format(sp));
                    }
                    else
                    {
                        seekBar.setProgress(sp);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item; with title "Song", artist "A", no album and year "1999"
     * the title becomes "Song (A, 1999)", and a remote item appends a space and its uri. The
     * result is formatted into the listening_to string resource.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean ha = artist != null && artist.length() > 0;
                boolean hb = album != null && album.length() > 0;
                boolean hy = year != null && year.length() > 0;
                // The parenthesised part lists only the non-empty fields in artist, album, year
                // order, comma-separated; with only an album and year it becomes "(Album, 1999)".
                if (ha || hb || hy)
                {
                    String meta = title + " (";
                    if (ha)
                    {
                        meta += artist;
                        if (hb)
                        {
                            meta += ", " + album;
                        }
                        if (hy)
                        {
                            meta += ", " + year;
                        }
                    }
                    else
                    {
                        if (hb)
                        {
                            meta += album;
                            if (hy)
                                meta += ", " + year;
                        }
                        else if (hy)
                        {
                            meta += year;
                        }
                    }
                    meta += ")";

                    title = meta;
                }
                // Remote items get their uri after the title, separated by one space; a title of
                // "" would get no space.
                result = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // With no title the uri alone is used, and with neither the text passed to
                // listening_to stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Second stage of setting a sound, reached once settings are writable. The request is stored
     * first because the rationale dialog and the permission callback run later and read it from
     * the fields.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has denied before, the rationale dialog is shown and the permission is
            // requested only after OK; Cancel, back or touching outside drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode rather than the parameter
                                        // because this listener runs after the method has
                                        // returned.
                                        ActivityCompat.requestPermissions(Audio110188.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // onRequestPermissionsResult receives this same request code and finishes the job
                // with pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already granted: the request code maps directly to a RingtoneManager type
            // and the pending request is cleared; an unknown code does nothing.
            switch (requestCode)
            {
                case REQUEST_WRITE_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SET_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age it may accept; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.NorveNia.Audio110188.PlaylistManager.action.LOAD", null, this, Audio110188_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110188_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Static so it can be called with any instance; it only writes the activity's trackInfo
     * fields, leaving the dialog to pick them up in onPrepareDialog.
     */
    private static void setTrackInfoText(Audio110188 audio, AudioItem item, StreamInfo info)
    {
        // null and the StreamInfo.empty() value (compared by reference) both mean no stream
        // status: the dialog then shows only the item title and no stream block.
        if (info == null || info == StreamInfo.empty())
        {
            audio.trackInfoTitle = item.title;
            audio.trackInfoShoutcast = "";
        }
        else
        {
            String newLine = System.getProperty("line.separator");
            String info2 = info.getDescription();
            // A non-empty description is appended after a blank line, e.g. "Title" + sep + sep +
            // "Description"; an empty one leaves the title alone.
            audio.trackInfoTitle = info2.length() > 0 ? item.title + newLine + newLine + info2 : item.title;
            // The stream block is five lines: online/offline status, current and total listeners,
            // peak listeners, max listeners and bitrate, each formatted from its string resource.
            audio.trackInfoShoutcast = audio.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) +
                    newLine +
                    audio.getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newLine +
                    audio.getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newLine +
                    audio.getString(R.string.metadata_bitrate, info.bitrate);
        }

        // Put nothing here by default
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        // The description comes from the item, not from the stream info, so it is shown for every
        // kind of track.
        audio.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup first so it is not restarted after recreation, then posts the
     * dialog swap to the main looper, whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTrackInfoItem = null;
        infoTask = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown;
                    // showingTrackInfo must be set first because onPrepareDialog fills the views
                    // only when it is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoText(Audio110188.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
    }

    /**
     * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
     * a toast says so.
     */
    static void onStreamInfoLoaded(Audio110188 audio, AudioItem item, StreamInfo info)
    {
        // An empty result means the stream could not be queried: the task and pending item are
        // cleared and an error runnable is posted instead of opening the dialog.
        if (info == StreamInfo.empty())
        {
            audio.infoTask = null;
            audio.pendingTrackInfoItem = null;
            audio.handler.post(new Audio110188_TrackInfoErrorRunnable(audio));
        }
        else
            audio.showTrackInfo(item, info);
    }

    /** The lookup has finished, so there is no task left to cancel. */
    static void onTrackInfoRequestDone(Audio110188 audio)
    {
        audio.infoTask = null;
    }

    /** The dialog's views show the new info from the top. */
    static void updateTrackInfoViews(Audio110188 audio)
    {
        audio.trackInfoScrollY = 0;
    }

    /** No lookup is pending any more, so none is restored after a rotation. */
    static void resetTrackInfoRequest(Audio110188 audio)
    {
        audio.pendingTrackInfoItem = null;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color and SHUFFLE tints the current icon
     * with the primary color; any other value falls back to the accent-colored icon.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, shuffling ours when
     * SHUFFLE is chosen. The service's list is shuffled as well only when there is no local
     * playlist or matches reports it differs from ours.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.matches(playlist) : true))
                serviceList.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        // The mode is stored under "PLAYLIST_MODE" with a synchronous commit; getShuffleMode reads
        // this value before any playlist, so it is what the next screen or restart sees.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * OFF shows the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color; the final setColorFilter decides the
     * tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service through its setter and on the local playlist, then stores it
     * under "REPEAT_MODE" so getRepeatMode returns it from preferences.
     */
    private void setRepeatMode(RepeatMode repeatMode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the which
     * argument; back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A true flag counts only when the service holds this screen's playlist; then pause is shown
     * and play hidden, otherwise the reverse, so exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache and a non-empty name whose path, as mapped by getItemPath,
     * exists on disk.
     */
    private static boolean isCachedFile(Audio110188 audio, String path)
    {
        return audio.audioCacheService != null && path != null && path.length() > 0
                && new File(audio.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Same check against an explicit cache, for the background sync task where the activity's
     * field may change.
     */
    private static boolean isCachedFile(AudioCacheService cache, String path)
    {
        return cache != null && path != null && path.length() > 0
                && new File(cache.getItemPath(path)).exists();
    }

    /**
     * A null url counts as not different, so a live stream with no uri skips the fetch and shows
     * empty info.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        boolean diff = (url != null && !url.equals(lastBadHtml));
        return diff;
    }

    /**
     * First stage of setting a sound on devices that restrict system settings: after OK the system
     * write-settings screen opens for this package, and onActivityResult resumes the stored
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                myIntent.setData(Uri.parse("package:com.NorveNia"));
                                startActivityForResult(myIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. Both callers
     * set audio.playlist to newPlaylist before calling, so the matches test compares the service's
     * list with the new one.
     */
    private static void applyPlaylist(Audio110188 audio, Playlist newPlaylist)
    {
        // Transfer play state from current service playlist to our own playlist
        if (audio.audioService != null && newPlaylist != null)
        {
            Playlist cur = audio.audioService.getPlaylist();
            if (cur != null)
            {
                // Runs whenever the service already holds a playlist, before deciding whether to
                // hand the new one over.
                Playlist.resetCurrentPlaylist();
                if (!cur.matches((Object) audio.playlist))
                {
                    // If the service's list is an equivalent playlist, its current index is reused
                    // when that row still holds the service's current item; otherwise the item is
                    // searched in the new list by identity, then by uri. E.g. current index 3
                    // holding the playing item gives index 3; a miss gives -1.
                    if (cur.isSameAs(newPlaylist))
                    {
                        int ci = cur.getCurrentIndex();
                        if (ci == -1 || !AudioItem.areSame(cur.getItem(ci), audio.audioService.getCurrentItem()))
                        {
                            AudioItem ai = audio.audioService.getCurrentItem();
                            if (ai != null)
                            {
                                ci = newPlaylist.indexOf(ai);
                                if (ci == -1)
                                    ci = newPlaylist.indexOf(ai.uri);
                            }
                            else
                            {
                                ci = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(ci))
                            newPlaylist.setCurrentIndex(ci);
                    }
                    else
                    {
                        // An unrelated playlist in the service is left alone: nothing is handed
                        // over and the service keeps playing its own list.
                        return;
                    }
                }
                // The new playlist takes over the service's playback state before replacing the
                // service's list.
                newPlaylist.state = audio.audioService.getState();
            }
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.trackIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused toast is updated and shown.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color: the primary color then comes from the toolbar theme, and stays
     * as it was if the theme attribute resolves to 0. The accent is the theme's secondary color,
     * with the primary passed as its fallback.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = themeColor;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), primaryColor);
        }
        // Transport buttons, title and times are tinted with the primary color; shuffle and repeat
        // indicators get the accent.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio when a ringtone is asked for; each failure shows its own toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int index, int ringtoneMode)
    {
        if (isExternalStorageMounted())
        {
            Playlist pl = playlist;
            if (pl != null)
            {
                AudioItem item = pl.isValidIndex(index) ? pl.getItem(index) : null;
                if (item != null)
                {
                    // Live streams cannot be set as a sound, so the toast names the requested type
                    // via getSoundTypeName.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Audio110188.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneMode == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio110188.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio110188.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio110188.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio110188.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view just drops the text.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row as current, hands the playlist to the service and asks it to play the given
     * index. Nothing happens when the adapter has no item at that position or no service is set,
     * so the bind below is reached only for a service that was connected and later lost.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.prepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.NorveNia.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Nulling the cached title view makes updatePlaybackUi treat the title as unknown and
            // fetch the new now-playing text from the service.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                // When bound, the UI is redrawn now; otherwise onServiceConnected redraws it once
                // the binding completes.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons follow the last requested title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays: the manager receives a
     * playlist carrying this screen's name and current modes, plus the resource ids, expands it,
     * saves it to the JSON file and answers with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.NorveNia.Audio110188.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio110188_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Audio110188/playlist_13";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The playlist is handed over through a static slot on the manager before the service
        // starts, since the intent carries only ids and flags.
        Audio110188_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110188_track_files);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110188_track_titles);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110188_track_descriptions);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110188_track_types);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110188_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives,
        // or until onStop.
        startRefreshAnimation();
    }

    /**
     * Installs an adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position and runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio110188));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; if it is playing anything the request is dropped, since the flags are
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayFirstTrack = false;
            }
            else if (autoPlayFirstTrack)
            {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(0);
                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * A named preferences file, unlike the per-activity getPreferences used for the scroll
     * position, holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.NorveNia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value defaults to OFF when absent, so the playlist and service fallbacks apply
     * only if getPrefs returns null; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode storedRepeatMode = loadSavedRepeatMode();
        if (storedRepeatMode == null)
            storedRepeatMode = (playlist != null ? playlist.repeatMode :
                                    (audioService != null ? audioService.getRepeatMode() :
                                        RepeatMode.OFF));
        return storedRepeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved mode, defaulting to SEQUENTIAL, normally decides.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode storedShuffleMode = loadSavedShuffleMode();
        if (storedShuffleMode == null)
            storedShuffleMode = (playlist != null ? playlist.shuffleMode :
                                     (audioService != null ? audioService.getShuffleMode() :
                                         ShuffleMode.SEQUENTIAL));
        return storedShuffleMode;
    }

    private RepeatMode loadSavedRepeatMode()
    {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String passedRepeatModeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(passedRepeatModeString);
        }
        return result;
    }

    private ShuffleMode loadSavedShuffleMode()
    {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String passedShuffleModeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(passedShuffleModeString);
        }
        return result;
    }

    /**
     * Scrolls to the first completely visible row saved by saveListState, or row 0 when none was
     * saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(itemIndex);
        }
    }

    /**
     * Saves the scroll anchor, using 0 when no row is completely visible (NO_POSITION), plus the
     * playlist's state name and current index, to the per-activity preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
                firstVisibleItemIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemIndex);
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

    /**
     * Lazily finds the seek bar, then shows position 0 and "0:00".
     */
    private static void resetProgress(Audio110188 audio)
    {
        if (audio.seekBar == null)
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        if (audio.seekBar != null)
        {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    /**
     * The guard used throughout: true when the service holds a playlist that isSameAs this
     * screen's, whatever the actual play state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (API 23) apps need no special grant to write system settings, so this
     * returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Audio110188.this) : true;
        return result;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; a missing TelephonyManager is counted
     * as having service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasService = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }

    /**
     * With a menu item the action view is expanded at once and no animation is left pending;
     * without one, refreshAnimating marks it so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean actionReady = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            actionReady = false;
        }
        refreshAnimating = actionReady;
    }

    /**
     * Collapses the action view if it exists and clears the pending flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Re-finds the seek bar on each call because onStop nulls it. Without a service on this
     * playlist the controls are reset to "no track"; otherwise the bar, times and title follow the
     * service and the progress loop restarts if playing.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // The list is redrawn so rows no longer show a playing or paused marker from the
                // service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int sp = audioService.getDuration();
                    seekBar.setMax(sp);
                    // The title is fetched from the service only when the cached view is gone or
                    // the current text is unset or "no track", so a title set by a broadcast is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    sp = audioService.getPosition();
                    String timeText;
                    // -1 from getPosition or getDuration means unknown and shows "0:00"; the bar's
                    // max is set from getDuration before the progress is applied.
                    if (sp != -1)
                    {
                        seekBar.setProgress(sp);
                        timeText = TimeFormatter.format(sp);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    sp = audioService.getDuration();
                    timeText = (sp != -1 ? TimeFormatter.format(sp) : "0:00");
                    setTotalTime(timeText);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each redraw. Only user drags count: they seek when
                // the service holds this playlist, and the time text follows the thumb in any
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to write the
     * JSON file; the manager's PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.NorveNia.Audio110188.PlaylistManager.action.SAVE", null, this, Audio110188_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110188_playlist.json");
        Audio110188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time visible; does nothing until the time view has been found.
     */
    private void resetTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item stores the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back; an invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs telephony; the others depend only on their
            // enabled flags.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio110188_activity_title);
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

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if writing is now allowed and a request is
        // pending, the request moves on to the storage-permission stage; otherwise it is dropped.
        // Every result still goes to super.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this screen's playlist to the service and starts the current row, or row
            // 0 without a playlist, with player type 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.NorveNia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio110188.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio110188.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a
                // toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id is the
     * action; -1 and unknown groups go to super, every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                // Sound items go through two stages: if system settings cannot be written the
                // write-settings screen is requested first, otherwise the storage-permission stage
                // runs directly.
                case CONTEXT_MENU_RINGTONE:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_WRITE_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_ALARM_SET_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_ALARM_SET_RINGTONE, itemId);
                        }
                     }
                    break;
                }
                // Shares the row's listening text, falling back to the theme name when that text
                // is empty; missing playlist or item shows an error toast instead.
                case CONTEXT_MENU_SHARE:
                {
                    if (shareContextEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null)
                            {
                                String nowPlaying = getNowPlayingText(item1);
                                String nowPlayingText = nowPlaying.length() == 0 ?
                                        getString(R.string.listening_to, ThemeColors.getThemeName(this, sourceId)) :
                                        nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(Audio110188.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio110188.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                // Only the progress dialog is shown here; onPrepareDialog starts the lookup for
                // pendingTrackInfoItem.
                case CONTEXT_MENU_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STREAM:
                case CONTEXT_MENU_PLAY:
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Cancelling works only through a bound cache; with no binding nothing is sent.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null)
                        {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly through a bound cache, or by a DELETE intent to
                // AudioCacheService when unbound.
                case CONTEXT_MENU_DELETE_CACHED:
                {
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.NorveNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.NorveNia.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(ai.uri);
                            }
                        }
                    }
                    break;
                }
                // Only cacheable, non-live items are downloaded, without autoplay, directly or via
                // a DOWNLOAD intent when the cache is unbound.
                case CONTEXT_MENU_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isCacheable())
                        {
                            if (!ai.type.isLiveStream())
                            {
                                Intent intent = null;
                                if (audioCacheService == null)
                                {
                                    intent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.NorveNia.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
                                }
                                else
                                {
                                    audioCacheService.download(ai.uri);
                                }
                                if (intent != null)
                                    startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Downloads the row and plays it afterwards. Each PendingIntent gets a fresh
                // IdGenerator request code, since with flags 0 a matching intent and code would
                // return the existing PendingIntent instead of a new one.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isCacheable())
                        {
                            if (!ai.type.isLiveStream())
                            {
                                // Set up an intent that plays this item once its download has finished.
                                int requestCode = IdGenerator.next();
                                Playlist pl = playlist;
                                String title = ai.title;
                                // The play intent carries the row index, player type 0, the
                                // playlist id, the manager's key prefix, the title when present,
                                // and a PendingIntent for the manager's load intent for the saved
                                // playlist file.
                                Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                                if (pl != null)
                                    playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", pl.id);
                                playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", Audio110188_PlaylistManager.getKeyPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.NorveNia.extra.TITLE", title);
                                Intent loadIntent = Audio110188_PlaylistManager.createLoadIntent(this, "Audio110188_playlist.json");
                                playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pi != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        // A bound cache receives the PendingIntent directly;
                                        // otherwise a DOWNLOAD intent with AUTOPLAY true carries
                                        // it to the service.
                                        audioCacheService.startDownload(ai.uri, false, true, pi);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", ai.uri);
                                        downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", pi);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Pause and stop act only on the row that is current in the service's copy of this
                // playlist; other rows are ignored.
                case CONTEXT_MENU_PAUSE:
                {
                    if (audioService != null)
                    {
                        boolean isPlaying = playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId);
                        if (isPlaying)
                        {
                            Intent audioIntent = null;
                            audioService.trackIndex = 0;

                            audioService.prepare(false);
                            audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            if (audioIntent != null)
                                startService(audioIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP:
                {
                    if (audioService != null)
                    {
                        boolean isPlaying = playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId);
                        if (isPlaying)
                        {
                            Intent audioIntent = null;
                            audioService.trackIndex = 0;

                            audioService.prepare(false);
                            audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            if (audioIntent != null)
                                startService(audioIntent);
                        }
                    }
                    break;
                }
                // For the current row the service seeks to 0 and, if the cache is bound, the row's
                // limit is reset to 0; other rows only get the limit reset, which needs a bound
                // cache. The list redraws when something changed.
                case CONTEXT_MENU_RESET_PROGRESS:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId);
                        boolean update = false;
                        if (isPlaying)
                        {
                            audioService.trackIndex = 0;
                            audioService.prepare(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemLimit(playlist.getUri(itemId), 0);
                            update = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemLimit(playlist.getUri(itemId), 0);
                                update = true;
                            }
                        }

                        if (update)
                        {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null)
                            {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Controls are inflated from the stub before any button lookup, and the list is set up
        // before saved state or auto-play code can call refreshList.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio110188_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null)
        {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null)
        {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
            sourceId = ThemeColors.getAccentColor(this);

        boolean haveTrackInfo = false;
        // Restores the track-info dialog state, title, refresh flags and expandability from the
        // keys written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 means the launching intent asked for no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // When the manager is idle, an expandable list is loaded from file and otherwise built
        // from resources and shown at once. A pending or shown info dialog forces a max age of 0;
        // else a one-day-old file (AlarmManager.INTERVAL_DAY, 86,400,000 ms) is acceptable.
        if (!Audio110188_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio110188_track_types, R.array.Audio110188_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylistFromFile(showingTrackInfo || haveTrackInfo ? 0 : AlarmManager.INTERVAL_DAY);
            }
            else
            {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Audio110188/playlist_13";
                PlaylistBuilder tracksBuilder = builder.fromResources(Audio110188.this, R.array.Audio110188_track_files, R.array.Audio110188_track_titles,
                        R.array.Audio110188_track_descriptions, R.array.Audio110188_track_types);
                tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, expandability is computed only on a fresh start, since a
            // restored state already carries it; the broadcast that ends the work will deliver the
            // playlist.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio110188_track_types, R.array.Audio110188_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio110188_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(Audio110188.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors resolve the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // The info view is inflated with no parent because the dialog hosts it; OK and cancel
            // both clear showingTrackInfo so it is not reopened after recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog also cancels a running lookup and discards the
                // dialog; with no task it just closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with the share icon; when sharing is off it
        // is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a pending animation is started
        // now that the item is available.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(Audio110188.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup; onSaveInstanceState has already run by this point, so a
        // recreated screen still gets the saved pending item.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Prefers the service's now-playing text, plus the uri for a remote item, whenever the
            // service has a track; otherwise the playlist's current item; with neither it falls
            // back to the theme name.
            case R.id.share:
            {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0  && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += item2.uri;
                    }
                }
                else if (playlist != null)
                {
                    int i = playlist.getCurrentIndex();
                    if (i != -1)
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getThemeName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved first so refreshList can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio110188.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super also receives them after the mode
            // changes.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items apply only with a playlist present; otherwise they fall through to
            // super.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll anchor and playlist state are written to preferences each time the screen
        // pauses.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs before each showing. For the info dialog every row is shown only when its text is
     * non-empty; for the progress dialog it starts the lookup that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView v = trackInfoView.findViewById(R.id.title_text);
                    if (v != null)
                    {
                        // An empty or missing title is replaced by the track_has_no_title string.
                        v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    View temp;
                    temp = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (temp != null)
                            temp.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (temp != null)
                            temp.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    temp = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (temp != null)
                            temp.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (temp != null)
                            temp.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    temp = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (temp != null)
                            temp.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (temp != null)
                            temp.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    temp = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (temp != null)
                            temp.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (temp != null)
                            temp.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    temp = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (temp != null)
                            temp.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is restored by a post, after layout, since scrolling
                            // before the description is measured would be clamped.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (temp != null)
                            temp.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // Live streams get a metadata fetch unless their uri equals lastBadHtml, in
                    // which case empty info is shown at once.
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio110188_StreamInfoListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        // Asset tracks are read through an asset file descriptor, prefixed by the
                        // playlist folder when set, e.g. folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3"; an IOException clears the lookup and posts the item-info
                        // runnable instead.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(new Audio110188_TrackInfoListener(this, item));
                            infoTask = task;
                            try
                            {
                                String path = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                    path = audioFolder + "/" + path;
                                task.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio110188_ItemInfoRunnable(this, item));
                            }
                        }
                        else
                        {
                            // Any other track is probed by uri with StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(new Audio110188_TrackInfoListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item the progress dialog is removed by a post, after the
                    // current show call has returned.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
        // reflects preferences rather than the playlist.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null)
            {
                final MenuItem item = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Finishes the sound request stored before asking; a denial does nothing more. The pending
     * request is cleared for every request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable screen the playlist is expanded again if the last status was
     * EXPANDED, or reloaded with a one-day max age if it was SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio110188_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is captured from the live
     * view only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View temp = trackInfoView.findViewById(R.id.scrollview);
            if (temp != null)
            {
                trackInfoScrollY = temp.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
        // hands over the playlist, so the updatePlaybackUi at the end usually sees no service yet.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.NorveNia.audio.action.START", null, Audio110188.this, AudioService.class);
            intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound only when not already bound; onStop unbinds it and clears the
        // reference.
        if (!cacheBound)
            bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when null, and onStop unregisters and nulls it, so
        // registrations never stack across start/stop cycles.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
            filter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.NorveNia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NorveNia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NorveNia.Audio110188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NorveNia.Audio110188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NorveNia.Audio110188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NorveNia.Audio110188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NorveNia.Audio110188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio110188_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task is cancelled here so its loop stops at the next item and onPostExecute
        // skips the redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are found again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusBarColor)
    {
        // -1 means no toolbar color: the controls keep their background, while applyThemeColors
        // still runs with the status bar color.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout v = findViewById(R.id.music_controls);
            if (v != null)
            {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the service's local broadcasts. All are ignored unless the service holds this
     * screen's playlist; a state broadcast updates the controls and redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.NorveNia.extra.STATE");
                intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

                switch (ps)
                {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // While preparing the pause button is already shown and the position reset to
                    // 0, before the track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // A stopped service resets the progress and blanks the title, unless it
                    // already reads "no track".
                    case Stopped:
                        resetProgress(Audio110188.this);
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused starts the blinking time display; Playing, Preparing and Stopped stop
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; text arriving while the service is stopped and
                // the title is set blanks the title instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.NorveNia.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a null message changes nothing.
                String error = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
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
     * Receives the manager's results. For loaded and expanded lists the check against the service
     * uses the old playlist, so it must run before the field is replaced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.NorveNia.Audio110188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the new playlist inherits the saved shuffle
                // and repeat settings.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio110188_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    // Order matters: the service gets the new list first, then the rows,
                    // indicators and saved file are refreshed.
                    applyPlaylist(Audio110188.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service held no playlist or one equivalent to the old one, it is
                    // given the new playlist again.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.NorveNia.Audio110188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.NorveNia.Audio110188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as PLAYLIST_LOADED without saving, since the expand request asked
                // the manager to save; the refresh animation stops here.
                boolean expanded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio110188_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio110188.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (expanded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.NorveNia.Audio110188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.NorveNia.Audio110188.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING needs
                    // handling, to stop the animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.NorveNia.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles the cache's per-item flags and states with the files on disk and the service's
     * playback, off the main thread; the result is true when anything changed, so the list is
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio110188 owner;
        Playlist syncPlaylist;
        AudioCacheService syncCache;
        AudioService syncService;

        @Override
        protected final void onPreExecute()
        {
            // Taken on the main thread so the background pass works on one consistent set.
            syncPlaylist = owner.playlist;
            syncCache = owner.audioCacheService;
            syncService = owner.audioService;
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            if (syncPlaylist != null && syncCache != null)
            {
                // Cache and auto-download settings are read once per pass.
                boolean keepCachedFiles = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (syncService != null)
                {
                    // The service's current item is used only when it plays this playlist;
                    // otherwise the comparison is made against AudioItem.empty().
                    boolean containsCurrentItem = syncPlaylist.isSameAs(syncService.getPlaylist());
                    AudioItem audioItem = containsCurrentItem ? syncService.getCurrentItem() : AudioItem.empty();
                    int count = syncPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;

                        boolean sameAsCurrentItem = item.isSameAs(audioItem);

                        if (syncCache.containsItem(url))
                        {
                            CacheItem cacheItem = syncCache.getItem(url);
                            // A cached-flagged item keeps its flag only if caching is enabled and
                            // its file exists; a downloaded but unflagged item is flagged when the
                            // file exists, or reset to NONE.
                            if (cacheItem.cached)
                            {
                                if (!(keepCachedFiles && isCachedFile(syncCache, cacheItem.fileName)))
                                {
                                    syncCache.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                if (keepCachedFiles && isCachedFile(syncCache, cacheItem.fileName))
                                    syncCache.setItemFlag(url, true);
                                else
                                    syncCache.setItemStatus(url, CacheState.NONE);
                                result = true;
                            }
                            CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded when auto-download is on and the item is
                            // cacheable and not live; PLAYING or STREAMING states on any row but
                            // the current one become STOPPED.
                            if (autoDownload && cacheState == CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    syncCache.download(item.uri);
                            }
                            else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING))
                            {
                                if (!containsCurrentItem || !sameAsCurrentItem)
                                {
                                    syncCache.setItemStatus(url, CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, otherwise unchanged.
                        if (containsCurrentItem && sameAsCurrentItem)
                        {
                            if (syncService.isPlaying())
                            {
                                syncCache.setItemStatus(url, syncService.isStreaming() ?
                                            CacheState.STREAMING : CacheState.PLAYING);
                                result = true;
                            }
                            else if (syncService.isPaused())
                            {
                                syncCache.setItemStatus(url, CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached and downloaded flags are reconciled; rows
                    // in other states are skipped.
                    int count = syncPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (syncCache.containsItem(url))
                        {
                            CacheItem cacheItem = syncCache.getItem(url);
                            if (cacheItem.cached)
                            {
                                if (!(keepCachedFiles && isCachedFile(syncCache, cacheItem.fileName)))
                                    syncCache.setItemFlag(url, false);
                                else
                                    continue;
                            }
                            else if (cacheItem.state != CacheState.DOWNLOADED)
                                continue;
                            else if (keepCachedFiles && isCachedFile(syncCache, cacheItem.fileName))
                                syncCache.setItemFlag(url, true);
                            else
                                syncCache.setItemStatus(url, CacheState.NONE);
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean result is true when any cache entry changed; the list is redrawn only
            // then, and not after cancellation.
            Boolean isDownloading = (Boolean) result;
            if (!isCancelled() && isDownloading)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
