/*
 * Runs a screen that lists a fixed set of audio tracks with transport controls, a seek bar,
 * shuffle and repeat toggles, and per-row context actions for ringtones, sharing, track info and
 * caching. Playback itself happens in AudioService and file caching in AudioCacheService. Both are
 * bound in onStart and released in onStop, and their state reaches the screen through local
 * broadcasts and the service connection callbacks. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Audio110194_PlaylistManager service, whose
 * broadcasts replace the playlist field and push it to the audio service. Shuffle and repeat
 * choices are kept in shared preferences and take precedence over the modes stored in a loaded
 * playlist. Track info comes from background tasks that report through static callbacks, and the
 * results are shown in managed dialogs 2 (details) and 3 (progress).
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
 * The activity is the click listener for the transport buttons and the item-click and context-menu
 * listener for the PlaylistAdapter rows, so all user actions are routed back into the methods
 * below.
 */
public class Audio110194 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Mirrors AudioService broadcasts (state, position, now-playing text, error) into the
     * controls; it is registered with the local broadcast manager in onStart and removed in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service is unbound or is playing some other
            // playlist, so this screen's controls never follow another screen's playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.NorveNia.extra.STATE");
                intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; a missing
                // or unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button is shown, and position and time restart from zero before any
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            Audio110194.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio110194.this.updatePlayPauseButtons(true);
                        Audio110194.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio110194.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no-track text, so
                    // that placeholder survives while a finished track's name does not.
                    case Stopped:
                        Audio110194.this.resetSeekBar();
                        Audio110194.this.updatePlayPauseButtons(false);
                        Audio110194.this.stopBlinking();
                        if (statusText != null
                                && !statusText.equals(Audio110194.this.getString(R.string.no_track))) {
                            Audio110194.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio110194.this.updateSeekBar();
                        Audio110194.this.updatePlayPauseButtons(true);
                        Audio110194.this.stopBlinking();
                        break;
                    // Paused keeps the play button visible and makes the current time blink, which
                    // stopBlinking ends on every other state.
                    case Paused:
                        Audio110194.this.updatePlayPauseButtons(false);
                        Audio110194.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Row appearance depends on the playback state, so every row is redrawn after any
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position is in the same units as the bar maximum that updateSeekBar takes from
            // getDuration, so it is set on the bar directly and also formatted for the time label.
            if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio110194.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; a real text is still blanked when the
                // service is stopped and a title is already up, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio110194.this.getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && Audio110194.this.statusText != null && !Audio110194.this.statusText.equals(Audio110194.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio110194.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is registered but takes no action here; only ERROR acts, and its
            // message replaces the track title until the next title update.
            if (!"com.NorveNia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.NorveNia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio110194.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, as the cache connection does; the task reads the activity's
         * playlist, services and settings through it from the background thread.
         */
        Audio110194 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            AudioCacheService cache = activity.cacheService;
            // With no playlist or no bound cache service nothing is checked and the result stays
            // false.
            if (current != null && cache != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                // With the audio service bound, playing states and queued downloads are handled as
                // well; without it only the cached flag is reconciled with the files.
                if (activity.audioService != null) {
                    boolean sameCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, nowPlaying is an empty item, and
                    // the later branches also require sameCurrent, so no row of this list is
                    // treated as the current one.
                    AudioItem nowPlaying = sameCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(nowPlaying);
                            if (cache.containsItem(fromUri)) {
                                CacheItem cacheItem = cache.getItem(fromUri);
                                // A cached flag counts only while caching is enabled and the file
                                // still exists. For example, with caching switched off in the
                                // settings, every flagged row is unflagged and the result becomes
                                // true.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCacheFileOk(cacheItem.fileName))) {
                                        cache.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileOk(cacheItem.fileName)) {
                                        cache.setItemFlag(fromUri, true);
                                    } else {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued rows start downloading when auto-download is on and the
                                // item is cacheable and not a live stream. A PLAYING or STREAMING
                                // marker on a row that is not the service's current track is reset
                                // to STOPPED.
                                CacheItem.CacheState pendingState = cacheItem.state;
                                if (autoDownloadEnabled && pendingState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri);
                                    }
                                } else if ((pendingState == CacheItem.CacheState.PLAYING || pendingState == CacheItem.CacheState.STREAMING)
                                        && (!sameCurrent || !isCurrent)) {
                                    cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This runs even for rows
                            // the cache does not know yet.
                            if (sameCurrent && isCurrent) {
                                CacheItem.CacheState state;
                                AudioCacheService audioCacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = cache;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = cache;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Any other service state, such as stopped or preparing,
                                    // leaves the row's cache state as it is and does not mark a
                                    // change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = cache;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(fromUri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flag is reconciled; the continue
                    // statements skip rows that are already consistent, so they do not count as
                    // changes.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cache.containsItem(fromUri)) {
                                CacheItem cacheItem = cache.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCacheFileOk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFileOk(cacheItem.fileName)) {
                                        cache.setItemFlag(fromUri, true);
                                    } else {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = cache;
            }
            // The boolean is autoboxed; onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A task cancelled by onStop redraws nothing, and the adapter is refreshed only when
            // at least one row changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the shown playlist
     * with the manager's current one, NOT_LOADED starts an expansion, and an ERROR_EXPANDING
     * status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode savedRepeatMode;
            Playlist.ShuffleMode savedShuffleMode;
            Playlist loaded;
            boolean sync;
            if ("com.NorveNia.Audio110194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: the service is handed the new
                // list only if it had none or was playing the old shown list, so playback started
                // from another screen is left alone.
                sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are taken before the swap, and getRepeatMode prefers the saved preference,
                // so the user's choices override whatever modes the loaded file holds.
                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                loaded = Audio110194_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The service's current track index and state are copied into the new list
                    // before the rows are rebuilt, so the playing row stays marked.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back at once; the expanded path below does not,
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload, a paused track on this list makes the time blink again,
                    // since updateSeekBar has just stopped blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.NorveNia.Audio110194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the manager is asked to build it again
                // from the resource arrays.
                expandPlaylist();
            } else if ("com.NorveNia.Audio110194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                savedRepeatMode = Audio110194.this.getRepeatMode();
                savedShuffleMode = Audio110194.this.getShuffleMode();
                loaded = Audio110194_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("com.NorveNia.Audio110194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.NorveNia.Audio110194.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                // The STATUS extra must be a PlaylistStatus constant name or valueOf throws; only
                // ERROR_EXPANDING has a visible effect.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.NorveNia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar color from the swatch callback, used as the controls' background.
     */
    private int tintColor4HomeIcon;
    /**
     * Last text given to setTrackTitle. Several places compare it with the no-track string to
     * decide whether the title may be replaced, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * Item whose details are being looked up for the progress dialog; it is saved across
     * recreation so onCreate and dialog 3 can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Filled from ThemeColors.getAccentColor in onCreate when still -1, and passed to
     * ThemeColors.getThemeName for the fallback share text.
     */
    int pendingPlaylistIndex = -1;
    /**
     * Request code 1 to 3 of a permission flow in progress; -1 means none.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row index belonging to pendingPermissionRequest; -1 means none.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist shown in the rows. It is replaced by loads and expansions and may be the very
     * object the service holds after onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Running track-info lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * True when the playlist comes through the playlist manager; it enables saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Accent used for the transport buttons, time labels and an active mode indicator;
     * applyThemeColors replaces this start value.
     */
    private int shuffleColor = -536870913;
    /**
     * Tint for inactive mode indicators, derived in applyThemeColors.
     */
    private int repeatColor = -536870913;
    private AdHolder adHolder;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; each consumer
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onServiceConnected and cleared on disconnect or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set while a bind is in flight so onStart and playTrack do not bind a second time.
     */
    private boolean audioBinding = false;
    private boolean cacheBound;
    /**
     * These flags gate both the context menu entries and the handling of their selections.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * True while the details dialog is meant to be up; it is saved so the dialog returns after
     * recreation, and it changes the playlist load age in onCreate.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the details dialog, saved in onSaveInstanceState and re-applied in
     * onPrepareDialog.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI compared by isNewHtml; it is read from background callbacks, hence volatile, and saved
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private boolean blinkOn = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshItem;
    /**
     * A spinner was requested before the options menu existed; onCreateOptionsMenu starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    /**
     * Row to auto-play from the launching intent; -1 means none, and it is reset once used.
     */
    private int autoPlayTrack = -1;

    /**
     * When the audio service binds, its playlist and ours are reconciled and any pending auto-play
     * is started.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; the service comes from its reference, and the
            // null checks below cover an empty one.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist equal to ours, the service's
            // object is adopted so both sides share one index and state. If it holds none, ours is
            // handed over. A different list is left playing.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.trackIndex = 0;
                        audioService.prepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                }
                // An explicit track from the intent wins over the generic pending flag; each is
                // consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    /**
     * When the cache service binds, it is set to its data file and a CacheSyncTask brings the row
     * states in line with it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio110194_cache.dat");
            // The rows' cache states are brought in line with the cache now that it is bound.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio110194.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            adHolder = null;
        }
    };

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Alternates between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the label's space, so
        // the controls do not shift while blinking.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (blinkOn) {
                    view = currentTimeView;
                    visibility = 0;
                } else {
                    view = currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the bar and time label, then posts itself again after 1000 ms for as long as the
     * service reports playing; the chain ends on the first tick that finds playback stopped or
     * paused.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known; the time label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // ProgressBar clamps values below its minimum, so -1 shows as an empty
                        // bar.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio110194.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Holds the activity explicitly and dismisses the progress dialog (id 3); it is posted when
     * dialog 3 opens with no item to look up.
     */
    static class ClearInfoRunnable implements Runnable {
        private Audio110194 activity;

        public ClearInfoRunnable(Audio110194 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
        }
    }

    /**
     * Builds the share sentence for one item. With a title and any of artist, album or year, they
     * are appended in brackets: title Song, artist A, year 1999 and no album give Song (A, 1999),
     * and album B with year 1999 gives Song (B, 1999). Remote items then get a space and their
     * URI. With no title the URI alone is used, and with neither the text is empty. The result is
     * placed into the listening_to format string.
     */
    private String buildShareText(AudioItem item) {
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
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker is shared by every instance of this screen.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio110194_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // A color of -1 means the swatch had none, so the controls keep their layout background;
        // the accent is applied either way.
        if (color != -1) {
            tintColor4HomeIcon = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(tintColor4HomeIcon);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Since API 23 writing system settings needs a grant the user gives in the system settings;
     * before that it is granted at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, so a device without a phone radio reports false; a missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Named preferences holding the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Types 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
     * other value throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResId;
        switch (ringtoneType) {
            case 1:
                labelResId = R.string.ringtone;
                break;
            case 2:
                labelResId = R.string.notification_sound;
                break;
            case 4:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(labelResId);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty file name whose resolved path exists on
     * disk.
     */
    private boolean isCacheFileOk(String fileName) {
        AudioCacheService cache = cacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getItemPath(fileName)).exists();
    }

    /**
     * The saved preference wins. Because getSavedShuffleMode falls back to SEQUENTIAL when nothing
     * is stored, the playlist and service fallbacks are reached only when getSharedPreferences
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Same order as getShuffleMode: the saved preference, which defaults to OFF, then the
     * playlist, then the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * Registers a placeholder playlist with the manager, carrying the name, modes and owner, then
     * asks the manager service to fill it from the four resource arrays and save it to the JSON
     * file. The spinner runs until EXPANDED or an error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio110194_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio110194/playlist_25";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio110194_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110194_track_files);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110194_track_titles);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110194_track_descriptions);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110194_track_types);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110194_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. Auto-play starts only if the service is stopped, or paused on another list, so
     * ongoing playback of this list is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio110194));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is dropped even when it was not played, so a later refresh
                // does not replay it.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play, nothing is consumed and the flag stays as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The intent carries only the file name, so the playlist to write is handed to the manager
     * first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110194.PlaylistManager.action.SAVE", null, this, Audio110194_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110194_playlist.json");
        Audio110194_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes one day
     * (AlarmManager.INTERVAL_DAY) normally, and 0 when a details dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.NorveNia.Audio110194.PlaylistManager.action.LOAD", null, this, Audio110194_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110194_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0 (the top).
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
     * returns -1), together with the playlist state and current index. commit writes synchronously
     * while the activity pauses.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = findFirstCompletelyVisibleItemPosition != -1 ? findFirstCompletelyVisibleItemPosition : 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks up the bar lazily, since onStop drops the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * If the menu is not built yet, only the request is remembered; onCreateOptionsMenu calls this
     * again once the refresh item exists.
     */
    private void showRefreshAction() {
        boolean deferProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferProgress = false;
        }
        startProgressWhenReady = deferProgress;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * An accent of -1 falls back to the primary color of the toolbar theme. repeatColor is that
     * theme's secondary color, defaulting to the accent. Buttons and time labels take the accent,
     * and both mode indicators take repeatColor until the update methods retint them.
     */
    private void applyThemeColors(int accentColor) {
        ImageView imageView;
        if (accentColor == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                shuffleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
            shuffleColor = accentColor;
        }
        repeatColor = shuffleColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), shuffleColor);
        }
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
    }

    /**
     * index is the track index and ringtoneType the ringtone type 1, 2 or 4; every failing check
     * ends in a toast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // can still be set on devices without one.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the type, and
                    // reports back through broadcasts picked up by SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * requestCode is the request code 1 to 3 and index the track index; both are stored so the
     * permission callback can finish the job.
     */
    private void startRingtoneFlow(int requestCode, int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = index;
        // 0 is PERMISSION_GRANTED. Without the grant, either a rationale dialog or a direct
        // request follows, and onRequestPermissionsResult completes the job using the stored
        // index.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -1:
                                // Button -1 is BUTTON_POSITIVE; the stored request code is used so
                                // the result callback maps it back to the same ringtone type.
                                ActivityCompat.requestPermissions(Audio110194.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio110194.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio110194.this.pendingPermissionRequest = -1;
                                Audio110194.this.pendingPermissionType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio110194.this.pendingPermissionRequest = -1;
                        Audio110194.this.pendingPermissionType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request code 3 maps to ringtone type 4 (alarm); codes 1 and 2 are the same as their
        // types.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(index, 1);
                break;
            case 2:
                setRingtoneFromItem(index, 2);
                break;
            case 3:
                setRingtoneFromItem(index, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult resumes the ringtone flow once the grant is confirmed.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.NorveNia"));
                        Audio110194.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio110194.this.pendingPermissionRequest = -1;
                        Audio110194.this.pendingPermissionType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio110194.this.pendingPermissionRequest = -1;
                Audio110194.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value; a dismissal
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id picks the action. Track info is
     * offered only when the row has an item; the other entries depend on the allowed flags, and
     * ringtones also on telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Row positions are never negative, so an id of -1 belongs to some other menu and goes to
        // the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent startIntent;
        AudioItem audioItem;
        switch (menuItem.getGroupId()) {
            case 1:
                // Groups 1 to 3 go straight into the ringtone flow if settings can be written, and
                // otherwise ask for that grant first; the selection is consumed either way.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    startIntent = null;
                    if (playlist != null) {
                        AudioItem shared = playlist.getItem(itemId);
                        if (shared != null) {
                            String text = buildShareText(shared);
                            // Falls back to a listening_to text built from the theme name when the
                            // item yields no text.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.getThemeName(this, pendingPlaylistIndex));
                            }
                            startIntent = new Intent("android.intent.action.SEND");
                            startIntent.setType("text/plain");
                            startIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (startIntent != null) {
                        startActivity(startIntent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is kept for onPrepareDialog(3), which starts the lookup when
                        // the progress dialog opens.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download with auto-play: a PendingIntent to AudioService's PLAY action carries the
            // track index, playlist id, manager prefix and a second PendingIntent that reloads the
            // playlist file, so playback can begin after the download even without this screen.
            // Distinct IdGenerator request codes keep the two PendingIntents from being matched to
            // older ones.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", Audio110194_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.NorveNia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio110194_PlaylistManager.createLoadIntent(this, "Audio110194_playlist.json");
                        playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // The same request goes through the bound cache service when there is
                            // one, and otherwise as a DOWNLOAD intent with the auto-play extras.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Plain download without auto-play, either through the bound service or as a DOWNLOAD
            // intent.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            startIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
                            startService(startIntent);
                            return true;
                        }
                        cacheService.download(audioItem.uri);
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the service's current track in this
            // playlist.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                return true;
            // For the service's current track, playback is rewound to 0 and the cache limit reset;
            // for any other row only the limit is reset, if the cache is bound. Rows are redrawn
            // only when one of these was done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.prepare(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemLimit(playlist.getUri(itemId), 0);
                        }
                        isPlaying = true;
                    } else if (cacheService != null) {
                        cacheService.setItemLimit(playlist.getUri(itemId), 0);
                        isPlaying = true;
                    }
                    if (isPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, either through the bound service or as a DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            startIntent = new Intent("com.NorveNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                            return true;
                        }
                        cacheService.deleteItem(audioItem.uri);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * The grant arrays are empty when the request was interrupted, so the length is checked; the
     * pending request and index are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * The settings screen's result code is ignored; the permission itself is checked again, and
     * the interrupted flow resumes only if both pending values survived.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            } else if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                startRingtoneFlow(pendingPermissionRequest, pendingPermissionType);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the row current, reads its item through the adapter (so recyclerView must exist),
     * hands the playlist to the service and sends PLAY with the index. Without a bound service
     * nothing is played; the bind below happens only after the service reference was set earlier
     * and then lost its binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.prepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.NorveNia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            this.trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            updateSeekBar();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                // Play resumes at the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.NorveNia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, prev and next are sent to it; otherwise only
                // the highlighted row moves, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Sets the mode on the shown playlist and on the service's, reshuffling each when turned on.
     * The mode is persisted under PLAYLIST_MODE and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled separately only when matches reports that it
                // differs from the shown playlist, or when no playlist is shown.
                if (playlist != null ? !servicePlaylist.matches(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the shown playlist, then persists it under REPEAT_MODE,
     * where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // The stored value must be an enum constant name or valueOf throws; null is returned only
        // when the preferences are unavailable.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
     * uses the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColor;
                    break;
                case SHUFFLE:
                    color = shuffleColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon with the accent. ALL_TRACKS ends up with the
     * accent as well, because the SRC_IN filter set after the switch replaces the colorPrimary
     * filter. OFF uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the given playlist to the audio service, keeping the track the service is on.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.resetCurrentPlaylist();
                // When the service's list matches the shown one, the index is kept. Otherwise the
                // new list's index is set only if it is the same list as the service's: the
                // service's index is used if it still points at the playing item, and the item is
                // searched for otherwise. For example, if a reload puts one new track above the
                // one playing at 3, it is found at 4.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // The URI lookup finds the track when the item objects differ but
                                // point to the same source.
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so row markers
                // match the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this screen's playlist; otherwise play is
        // shown, and exactly one of the two is visible.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A single Toast is reused, so quick taps on the mode toggles replace the text instead of
     * queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so later comparisons still see
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks the bar up on every call, since onStop drops it. When the service does not hold this
     * list, everything is reset to the no-track look. Otherwise the bar takes the duration as its
     * maximum, shows the position and starts the once-per-second updater while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            int position;
            String text;
            int duration;
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only while none is shown or it reads
                // no-track, so an error message put up by the receiver is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is installed again on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek the service; programmatic setProgress calls pass false
                    // for fromUser, so broadcast and timer updates do not feed back into seekTo.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Fills the track info fields on the UI thread and shows the track info dialog.
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clearing the task and item first means a recreation does not restart a lookup that has
        // already finished.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, the fields that onPrepareDialog(2) reads are
                    // filled, and then the details dialog is shown.
                    Audio110194.this.removeDialog(3);
                    String shoutcastText;
                    // For a live stream with info, the description follows the title after a blank
                    // line, and the status, listeners, peak, maximum and bitrate become one line
                    // each in the stream section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getDescription().length() > 0
                                ? audioItem.title + separator + separator + streamInfo.getDescription() : audioItem.title;
                        shoutcastText = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.totalListeners)) + separator
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + separator
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + separator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio110194.this.trackInfoShoutcast = shoutcastText;
                    Audio110194.this.trackInfoArtist = "";
                    Audio110194.this.trackInfoAlbum = "";
                    Audio110194.this.trackInfoYear = "";
                    Audio110194.this.trackInfoDescription = audioItem.description;
                    Audio110194.this.infoScrollY = 0;
                    Audio110194.this.showingTrackInfo = true;
                    Audio110194.this.showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
     * a toast says so.
     */
    static void onStreamInfoLoaded(Audio110194 activity, AudioItem audioItem, StreamInfo streamInfo) {
        if (streamInfo == StreamInfo.empty()) {
            activity.infoTask = null;
            activity.pendingItem = null;
            activity.handler.post(new Audio110194_TrackInfoErrorRunnable(activity));
        } else {
            activity.showTrackInfo(audioItem, streamInfo);
        }
    }

    // The lookup has finished, so there is no task left to cancel.
    static void onTrackInfoRequestDone(Audio110194 activity) {
        activity.infoTask = null;
    }

    // The dialog's views show the new info from the top.
    static void updateTrackInfoViews(Audio110194 activity) {
        activity.infoScrollY = 0;
    }

    // No lookup is pending any more, so none is restored after a rotation.
    static void resetTrackInfoRequest(Audio110194 activity) {
        activity.pendingItem = null;
    }

    /**
     * The timer repeatedly runs the runnable that toggles the current-time label.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Needs the time view to exist; it is made visible again because the timer may stop while the
     * label is hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the views and listeners, restores the dialog and title state, then obtains the
     * playlist: it is left to a running manager job, requested from the manager, or built at once
     * from resources. Binding the services waits until onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio110194_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
            // layout, which onToolbarSwatchReady later looks up as a LinearLayout.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The value is filled only on first creation, while it is still -1.
        if (pendingPlaylistIndex == -1) {
            pendingPlaylistIndex = ThemeColors.getAccentColor(this);
        }
        boolean gettingInfo;
        if (bundle != null) {
            gettingInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running, which also counts as getting info
            // when the playlist load age is chosen below.
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new job starts. Otherwise an expandable list is loaded from its file, and a plain
        // one is built here.
        if (!Audio110194_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio110194_track_types, R.array.Audio110194_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingInfo ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio110194/playlist_25";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio110194_track_files,
                        R.array.Audio110194_track_titles, R.array.Audio110194_track_descriptions,
                        R.array.Audio110194_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // The chained assignment sets both playlistExpandable and needRefreshAction to the
                // same result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio110194_track_types, R.array.Audio110194_track_files);
            }
            if (Audio110194_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is an indeterminate progress dialog; both are
     * managed through showDialog and removeDialog and filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Dismissing the details dialog either way stops it from being restored
                        // after recreation.
                        Audio110194.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio110194.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio110194.this.infoTask != null) {
                            Audio110194.this.infoTask.cancel(true);
                            Audio110194.this.infoTask = null;
                            Audio110194.this.pendingItem = null;
                            Audio110194.this.removeDialog(3);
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

    /**
     * Binds both services and registers the three receivers; the guards skip any binding or
     * receiver already in place, and onStop undoes each.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so binding starts the service if needed.
            bindService(intent, this.audioConnection, 1);
        }
        if (!cacheBound) {
            bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, 1);
        }
        IntentFilter intentFilter;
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
        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.NorveNia.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.NorveNia.Audio110194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.NorveNia.Audio110194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.NorveNia.Audio110194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.NorveNia.Audio110194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.NorveNia.Audio110194.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // If the service is not bound yet, this shows the no-track look until onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops view references that later
     * lookups restore.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio110194_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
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
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For manager-based lists, a status of EXPANDED triggers a new expansion and SAVED a reload,
     * accepting a file up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Audio110194_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved here so restoreListPosition can scroll back to it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.infoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so it does not report to a destroyed activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        StringBuilder stringBuilder;
        String shareText;
        Intent intent;
        switch (menuItem.getItemId()) {
            // This option only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                stringBuilder = new StringBuilder();
                // Without a loaded track, the text comes from the playlist's current item. With
                // one, the service's now-playing text is used unless it is empty or the no-track
                // string, followed by the URI for a remote item.
                if (audioService == null || !audioService.hasTrack()) {
                    shareText = "";
                    if (playlist == null || playlist.getCurrentIndex() == -1) {
                        stringBuilder.append(shareText);
                    } else {
                        stringBuilder.append(buildShareText(playlist.getCurrentItem()));
                    }
                    shareText = stringBuilder.toString();
                } else {
                    AudioItem currentItem;
                    shareText = audioService.getNowPlayingText();
                    if (shareText != null && shareText.length() > 0 && !shareText.equals(getString(R.string.no_track))) {
                        stringBuilder.append(getString(R.string.listening_to, shareText));
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(" ");
                        }
                        stringBuilder.append(currentItem.uri);
                    }
                    shareText = stringBuilder.toString();
                }
                // An empty result falls back to a listening_to text built from the theme name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getThemeName(this, pendingPlaylistIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle options report false, so after changing the mode the selection is
                // still passed to the base class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The share action is shown as an action button (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh item is kept only when needed, and a spinner requested earlier is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem findItem;
        if (showShareAction) {
            findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, each read with
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        CharSequence title;
        // Each section (artist, album, year, stream info, description) is hidden with its heading
        // and rule when its text is empty; a missing title shows the no-title string. For example,
        // an item that is not a live stream has empty stream text, so that section is hidden.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    titleView.setText(title);
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                valueView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                valueView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, restoring
                            // the saved offset; it happens only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio110194.this.infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
            // case the details are shown at once with empty stream info. Assets are read through
            // an asset file descriptor, and other items through StreamInfoTask on their URI.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio110194_StreamInfoListener(this, audioItem));
                        this.infoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                Audio110194_TrackInfoListener infoListener = new Audio110194_TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder and the URI joined by a slash, so
                        // folder music and URI a.mp3 give music/a.mp3; a null or empty folder
                        // leaves the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio110194_ItemInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Opened with no item to look up, as after recreation without a lookup, the progress
            // dialog is dismissed from a posted runnable.
            if (this.handler != null) {
                this.handler.post(new ClearInfoRunnable(this));
            }
        }
    }
}
