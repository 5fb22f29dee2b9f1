/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to a playback service and a
 * cache service, and keeps the player bar, the list rows and the mode buttons in step with them.
 * Playback commands go to the playback service as intents, and state, position, title and error
 * changes come back as local broadcasts to the inner receivers. A playlist either comes straight
 * from resource arrays or from the playlist manager service, whose loaded and expanded broadcasts
 * replace the playlist field and hand it to the playback service. Shuffle and repeat choices live
 * in shared preferences. Services and receivers are attached in onStart and released in onStop.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the player bar buttons and as the row click and row context-menu
 * listener for the playlist adapter. A row tap plays that track, and a long press builds the menu
 * that onContextItemSelected decodes.
 */
public class Audio110184 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once and
     * onPrepareDialog refills it every time it is shown.
     */
    private static final int ID_GET_METADATA_DIALOG = 0x03;
    private static final int ID_TRACK_INFO_DIALOG = 0x02;

    /**
     * Request code for the system write-settings screen. onActivityResult uses it to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_CODE_ENABLE_WRITE_PERMISSION = 0x32;

    /**
     * These three codes serve both as the kind passed to setAudioAsSound and as permission request
     * codes. onRequestPermissionsResult maps 1, 2 and 3 back to ringtone types 1, 2 and 4.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;

    private static boolean controlsEnabled = true;

    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentResolver = new ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when audioConnection connects and dropped in onDestroy. Almost every caller null-checks
     * it, because buttons and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service. It is null until cacheConnection connects and again after onStop, so
     * callers fall back to starting the service with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task starts on each cache connection and is cancelled in onStop, so the background
     * loop does not outlive the bound service.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Saved scroll offset of the track info dialog. It is restored after rotation and reset to 0
     * when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. They are filled by fillStreamInfo or the lookup
     * listeners, and saved and restored across recreation so the dialog can be rebuilt with the
     * same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose info is being looked up. It is saved under "GettingTrackInfo", so a recreated
     * screen knows a lookup was under way, and it is cleared whenever the lookup ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. Cancelling the progress dialog or destroying the screen cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by differsFromLastBadHtml. A live stream whose uri equals it gets an empty info
     * dialog instead of a network fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. This
     * decides whether the screen loads, saves and re-expands through the manager or builds the
     * list directly.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. The first track then
     * plays once both the playlist and the service exist, and the flag is cleared after the first
     * attempt.
     */
    private boolean pendingAutoPlay;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It stays null until the menu is built, so
     * showRefreshAction records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu. It is true for expandable playlists and is
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. It is set before showDialog so onPrepareDialog fills
     * the views, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the screen shows. It is replaced wholesale when the manager broadcasts a loaded or
     * expanded list, and may be swapped for the service's own instance when they are the same
     * list.
     */
    private Playlist playlist;
    private AdHolder cacheTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Looked up lazily so any method that needs the buttons can find them even if onCreate has not
     * cached them.
     */
    private ImageButton playButton, pauseButton; // player widget

    /**
     * A value of -1 means not yet resolved. onCreate replaces it with the theme's accent color,
     * and the share fallbacks pass it to the theme-name lookup.
     */
    int themeColor = -1;

    /**
     * Sound kind and row waiting on a permission or settings dialog. A value of -1 in either means
     * no request is pending, and every dialog outcome resets both.
     */
    private int pendingRingtoneType = -1;

    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint colors for the player bar. They start from a fixed value until applyThemeColors
     * replaces them from the toolbar theme or swatch. Primary tints the controls and texts, and
     * secondary tints the inactive mode indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart from binding a
     * second time while a bind is still in flight. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for the row context menu. The three sound options are off and sharing is on, and
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Alternates on each blink tick. true means the next tick shows the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler. Task callbacks post dialog work through it so the dialogs are touched
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" extra, with -1 meaning none. It takes precedence over
     * pendingAutoPlay and is cleared once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the running service. The field must be set before
            // refreshPlaybackUi runs just below, or the bar would show no track.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service already paused on this playlist makes the elapsed time blink right away,
            // as a pause broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the two playlists. If the service holds a non-empty list that isSameAs
            // this one, the screen adopts the service's instance so index and state are shared. If
            // the service holds nothing or an empty list, the screen's list is handed over. A
            // different non-empty list in the service is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Index reset and unprepared prepare happen before any auto play, in the
                        // same order playTrack uses.
                        audioService.trackIndex = 0;
                        audioService.prepare(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.prepare(false);
                }

                // Auto play runs here as well as in refreshPlaylistView, because either the
                // playlist or the service may arrive last. Both flags are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Mode icons are redrawn because the mode lookups can now fall back to the service's
            // modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService still holds its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, and the per-screen cache file name is then
            // passed to mergeAndDelete while that shared file is current.
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio110184_cache.dat");
            // The rows' cache states are brought in line with the cache now that it is bound.
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.owner = Audio110184.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the tracker together with the binding so nothing keeps using state from the
            // lost cache connection.
            cacheTracker = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once a second while the service plays. It re-posts
     * itself only when isPlaying is true, so it stops by itself on pause or stop.
     * refreshPlaybackUi schedules the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet. The label then shows 0:00 instead
                    // of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio110184.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title with any of artist, album or year becomes "Title
     * (part, part)". Example: title "Song", no artist, album "Disc", year "1999" gives "Song
     * (Disc, 1999)". Remote items add a space and their uri, an item with no title falls back to
     * its uri, and a null item gives an empty name. The name is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one part is present. A title with no
                // artist, album or year stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    String text = title + " (";

                    // Parts follow a fixed order, artist, album, year, joined by ", ", and missing
                    // ones leave no separator behind.
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) text += ", " + album;
                        if (haveYear) text += ", " + year;
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) text += ", " + year;
                    } else if (haveYear) {
                        text += year;
                    }

                    title = text + ")";
                }

                // A remote item puts its address after the title so the shared text points at the
                // stream. The title is non-empty here, so a space always separates them.
                name = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) name = item.uri;
            }
        }

        String msg = getString(R.string.listening_to, name);
        return msg;
    }

    /**
     * Second step of assigning a row as a sound, after the write-settings check. kind is one of
     * the three request codes. The choice is stored first so a permission callback can finish it.
     * Without storage permission, the user sees an explanation dialog when the platform asks for
     * one, or the request goes out directly with kind as the request code. With permission,
     * setRingtone runs at once and the pending choice is cleared.
     */
    private void setAudioAsSound(final int kind, int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRingtoneType = kind;

        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

                                // The request code is pendingRingtoneType, which still equals kind
                                // at this point. onRequestPermissionsResult can therefore tell
                                // which sound was meant.
                                ActivityCompat.requestPermissions(
                                        Audio110184.this,
                                        permissions,
                                        pendingRingtoneType);
                                break;
                            // Declining, or any other button, drops the pending choice so a later
                            // permission result does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(msg, yesListener, cancelListener);
            } else {
                String[] permissions = { permission };
                ActivityCompat.requestPermissions(this, permissions, kind);
            }
        } else {
            // Kind-to-type mapping. Request code 1 gives ringtone type 1, 2 gives type 2, and 3
            // gives type 4. Any other kind does nothing.
            switch (kind) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setRingtone(trackIndex, 1);
                    break;

                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setRingtone(trackIndex, 2);
                    break;

                case REQUEST_CODE_ALARM_PERMISSION:
                    setRingtone(trackIndex, 4);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex   = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second one triggers expansion from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.NorveNia.Audio110184.PlaylistManager.action.LOAD", null, this,
                Audio110184_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110184_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real info, a non-empty stream description is
     * appended to the title after a blank line, and the status block lists online state, current
     * and total listeners, peak, maximum and bitrate, one per line. Without info, only the title
     * shows. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillStreamInfo(AudioItem item, StreamInfo streamInfo) {
        String highlights;
        // StreamInfo.empty() marks a failed or skipped fetch and is compared by reference, so it
        // falls through to the title-only branch just like null.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");

            trackInfoTitle = streamInfo.getDescription().length() > 0 ? item.title + nl + nl + streamInfo.getDescription() : item.title;

            // A non-zero online value selects the online label. The listener counts are boxed
            // because they fill format arguments of string resources.
            highlights = new StringBuilder()
                    .append(getString(streamInfo.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.totalListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            highlights = "";
        }

        trackInfoShoutcast    = highlights;
        trackInfoArtist       = "";
        trackInfoAlbum        = "";
        trackInfoYear         = "";
        trackInfoDescription  = item.description;
    }

    /**
     * Called when a stream lookup succeeds or is skipped. The task and pending item are cleared at
     * once, so nothing is cancelled or restored later. The dialog work is posted to the main
     * handler: the progress dialog is removed, fields are filled, scroll is reset, and
     * showingTrackInfo is set before showDialog so onPrepareDialog fills the views.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_GET_METADATA_DIALOG);
                            fillStreamInfo(item, streamInfo);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(ID_TRACK_INFO_DIALOG);
                            differsFromLastBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
     * a toast says so.
     */
    static void onStreamInfoLoaded(Audio110184 activity, AudioItem item, StreamInfo streamInfo) {
        // StreamInfo.empty() means the fetch produced nothing. The lookup state is cleared and a
        // runnable that shows the error is posted, instead of opening an empty dialog.
        if (streamInfo == StreamInfo.empty()) {
            activity.infoTask = null;
            activity.pendingItem = null;
            activity.handler.post(new Audio110184_TrackInfoErrorRunnable(activity));
        } else {
            activity.showTrackInfo(item, streamInfo);
        }
    }

    /** The lookup has finished, so there is no task left to cancel. */
    static void onTrackInfoRequestDone(Audio110184 activity) {
        activity.infoTask = null;
    }

    /** The dialog's views show the new info from the top. */
    static void updateTrackInfoViews(Audio110184 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** No lookup is pending any more, so none is restored after a rotation. */
    static void resetTrackInfoRequest(Audio110184 activity) {
        activity.pendingItem = null;
    }

    /**
     * Shuffle draws in the primary color and sequential in the secondary color. The shuffle branch
     * keeps the current icon and only changes its tint. Any other mode resets the icon, tints it
     * secondary and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, shuffling each when
     * turning shuffle on. The service list is shuffled separately only when it does not match the
     * screen's list, so a matching list is not shuffled a second time. The icon is then redrawn
     * and the mode saved.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE by enum name, and loadShuffleMode reads it back with
                // valueOf, so the stored text must stay a valid constant name. commit writes
                // synchronously, so the value is there before the next lookup.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so only the toolbar button path shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon tinted secondary, and ONE_TRACK uses the repeat-one icon tinted
     * primary. ALL_TRACKS uses the plain icon, and the tint applied after the switch leaves it in
     * primary as well. Any other mode resets to the secondary plain icon and returns.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode into the service and the screen playlist, whichever exist, then redraws the
     * icon and saves the mode. The preference is what later lookups read first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside tap goes to the separate cancel listener, so every outcome reaches one of the
     * two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and the playlist it plays is this
     * screen's. Example: the service plays another screen's playlist, so isPlaying is true but the
     * play button is shown here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFile(String path) {
        return isCachedFile(cacheService, path);
    }

    /**
     * True only with a bound service, a non-empty path, and a file at the path the service maps it
     * to. This static form lets CacheSyncTask pass the service it captured instead of reading the
     * field.
     */
    private static boolean isCachedFile(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0
                && new File(service.getItemPath(path)).exists();
    }

    /**
     * False for a null url. Otherwise true unless the url equals lastBadHtml, so with no bad url
     * recorded every stream counts as different.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step when the app may not modify system settings. The pending choice is stored, and on
     * confirmation the system write-settings screen opens for this package. onActivityResult then
     * retries setAudioAsSound with the stored values, while declining or cancelling clears them.
     */
    private void promptWriteSettings(int kind, int trackIndex) {
        pendingRingtoneType = kind;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen needs a package: uri naming this app's package.
                        intent.setData(Uri.parse("package:com.NorveNia"));
                        startActivityForResult(intent, REQUEST_CODE_ENABLE_WRITE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, yesListener, cancelListener);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The current-playlist marker is cleared before the loaded list replaces the
                // service's list.
                Playlist.resetCurrentPlaylist();

                // If the service's list matches the screen's current one, the index and state
                // carry over without a search. If it differs and is not even the same list as the
                // loaded one, the method returns and leaves the service's list alone.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service list's current index is reused when its item is the one the
                    // service reports as current. Otherwise the loaded list is searched by item,
                    // then by uri. Example: index 3 holds a different item, the current item is
                    // found at 5, and the loaded list's current index becomes 5. Invalid results
                    // leave the index unchanged.
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            i = loadedPlaylist.indexOf(current);
                            if (i == -1) {
                                i = loadedPlaylist.indexOf(current.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(i)) {
                        loadedPlaylist.setCurrentIndex(i);
                    }
                }

                // The loaded list takes the service's playback state so rows show playing or
                // paused correctly.
                loadedPlaylist.state = audioService.getState();
            }

            // Also reached when the service had no list at all, so a service without a playlist
            // simply receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is kept and its text replaced, so quick toggles update a single message instead of
     * queueing several. Empty or null messages show nothing.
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

    /**
     * textColor -1 means derive the primary color from the toolbar theme attribute, and if the
     * theme has no toolbar theme the previous primary stays. The secondary color starts equal to
     * the primary and is replaced by the toolbar theme's secondary color when one resolves. The
     * primary color then tints play, pause, previous, next, the title and both times, and the
     * secondary color tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId), primaryColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and telephony for ringtone type 1. Each failure shows its own toast and stops. Only when all
     * pass does SetRingtoneService start with the item, the playlist folder and the type 1, 2 or
     * 4.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // The storage and live-stream messages name the sound via getRingtoneTypeName,
                    // which throws for types other than 1, 2 and 4.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs a phone radio. Notification and alarm sounds go
                    // ahead on devices without telephony.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String format) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)  totalTimeView.setText(format);
    }

    /**
     * Marks the row current, then acts only if the adapter has an item at index and the service is
     * known. The playlist is handed to the service and a play intent carries the row index.
     * Clearing titleView makes refreshPlaybackUi take the new now-playing text from the service.
     * If the connection is down, the same intent is used to bind, and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.prepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.NorveNia.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String format) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(format);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display label. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int kind) {
        int resId;
        switch (kind) {
            case 1: resId = R.string.ringtone;           break;
            case 2: resId = R.string.notification_sound; break;
            case 4: resId = R.string.alarm_sound;        break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(kind)));
        }
        String result = getString(resId);
        return result;
    }

    /**
     * statusText is stored even when the view is not found yet, so it is saved with the instance
     * state and compared by refreshPlaybackUi and the receivers.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An empty playlist
     * description carrying the resolved modes and this class name is published through
     * setCurrentPlaylist before the service starts, so the manager can pick it up. The service
     * also saves the result to the same file that loading reads. The refresh spinner runs until
     * the PLAYLIST_EXPANDED or expansion error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110184.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio110184_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio110184/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio110184_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio110184_track_files);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio110184_track_titles);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio110184_track_descriptions);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio110184_track_types);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110184_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
     * saved scroll position. Auto play follows: the intent's row wins over pendingAutoPlay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio110184));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A track plays when the service is stopped, or when it is paused on a different
                // playlist. A paused session of this same playlist is left alone. Example: paused
                // on this list gives no play, paused on another list plays autoPlayTrack.
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so returning to the screen never replays the
                // intent's row.
                autoPlayTrack = -1;
            } else {
                // Reached without either auto-play request, the method stops after showing the
                // list.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Mode preferences live in a private file under a fixed name, separate from the getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when no preferences object is available, because a missing
     * key defaults to OFF. The playlist, service and OFF fallbacks therefore apply only in that
     * case.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat lookup: stored preference, then the playlist's mode, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads "listIndex", written by saveListState, from this screen's own preferences. It defaults
     * to row 0 and only scrolls when the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using row 0 when none is fully visible, which
     * findFirstCompletelyVisibleItemPosition reports as -1. The playlist's state and current index
     * are saved alongside when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * False when either the service or the playlist is missing. Otherwise it is true when the
     * service's playlist isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private void startBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only, removed or unmounted storage all return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu exists, the refresh action view is expanded now. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears any deferred request, so a menu built later does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service. The seek bar is looked up again on every call
     * because onStop drops it. When the service plays this screen's playlist, the bar is enabled
     * and filled with duration, title and times, and the updater is scheduled if audio is playing.
     * Otherwise everything resets to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                int position;

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when no view is cached, no status exists
                    // yet, or the placeholder is shown. Any other status, such as an error
                    // message, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTitleText(title);
                    }

                    position = audioService.getPosition();

                    String format;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        format = "0:00";
                    }
                    setCurrentTimeText(format);

                    int duration = audioService.getDuration();
                    // An unknown duration (-1) shows as 0:00, like an unknown position above.
                    format = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(format);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. It replaces the previous one, so
                // at most one is active.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek. A drag while another playlist plays moves
                                // the label but not the playback.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String format = TimeFormatter.format(progress);
                                    setCurrentTimeText(format);
                                }
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn so none stays marked as playing after the service left this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before starting the SAVE request, and the
     * manager writes it to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110184.PlaylistManager.action.SAVE", null, this,
                Audio110184_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110184_playlist.json");
        Audio110184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * The time view is forced visible after stopping, so a blink interrupted on its hidden phase
     * does not leave the time hidden. Nothing happens until the time view has been found.
     */
    private void stopBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which adapters use for rows no longer bound, are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action, 6 for info, 1 to 3 for the sounds and 4 for share, and
     * the item id encodes the row. onContextItemSelected decodes both. Rows outside the playlist
     * get no menu, and a row without an item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneEnabled && hasTelephony()) menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (contextShareEnabled) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio110184_activity_title);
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen. If writing is now allowed and a choice is pending,
     * setAudioAsSound resumes at the storage-permission step. If it is still not allowed, the
     * choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAudioAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar and mode indicator taps by view id. Taps on a null view or an
     * unknown id do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play hands this playlist to the service and starts its current row, or row 0 without a
        // playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.NorveNia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // they move the selection in the local list and redraw the rows without starting
            // playback, and with no playlist a toast appears.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS
            // and back to OFF, each step with its own toast.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (resolveRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position, set when the menu was built. An id of -1 goes straight to
     * super. Groups 11 to 19 drive caching and playback of the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // The item is stored before showDialog. onPrepareDialog of the progress dialog
                // reads pendingItem and starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            pendingItem = selected;
                            showDialog(ID_GET_METADATA_DIALOG);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Sound assignment needs two grants in order: writing system settings
                        // first, then storage permission, and only then setRingtone. A missing
                        // settings grant goes through promptWriteSettings first.
                        if (canWriteSettings()) {
                            setAudioAsSound(REQUEST_CODE_RINGTONE_PERMISSION, position);
                        } else {
                            promptWriteSettings(REQUEST_CODE_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsSound(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                        } else {
                            promptWriteSettings(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsSound(REQUEST_CODE_ALARM_PERMISSION, position);
                        } else {
                            promptWriteSettings(REQUEST_CODE_ALARM_PERMISSION, position);
                        }
                    }
                    break;

                case 4:
                    if (contextShareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlaying = describeItem(selectedItem);
                                // The share text falls back to the theme name wrapped in the same
                                // listening_to string when the description comes out empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ThemeColors.getThemeName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download then play. A play PendingIntent is prepared for AudioService with the
                // row index, the playlist id, the manager prefix, an optional title and a
                // PendingIntent that reloads the playlist. It goes to the bound cache service, or
                // else a DOWNLOAD intent with AUTOPLAY true carries it. Live streams and items
                // that cannot be cached are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras would otherwise match and
                            // reuse one another.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio110184_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.NorveNia.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio110184_PlaylistManager.createLoadIntent(this,
                                    "Audio110184_playlist.json");
                            playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selected.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        // Same eligibility as the download-and-play case, with AUTOPLAY false so
                        // the file is only fetched.
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.NorveNia.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(selected.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound service. Without it nothing happens, since no
                    // fallback intent is sent.
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing. Any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.prepare(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.prepare(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current row, playback restarts from the start and the row's cache limit
                // resets to 0 when the cache is bound. For other rows, only the limit resets, and
                // only with a bound cache. Rows are redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean reloaded = false;

                        if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.prepare(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemLimit(playlist.getUri(position), 0);
                            }
                            reloaded = true;
                        } else if (cacheService != null) {
                            cacheService.setItemLimit(playlist.getUri(position), 0);
                            reloaded = true;
                        }

                        if (reloaded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            // Deletion uses the bound service directly, or a DELETE intent that
                            // starts it when unbound.
                            if (cacheService == null) {
                                intent = new Intent("com.NorveNia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.NorveNia.extra.FROM_URI", selected.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(selected.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognized group reports the event as handled, even when a guard skipped the
            // action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the player bar and the list, restores the saved fields, then decides where the
     * playlist comes from before applying volume control, ads and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio110184_activity_title);

        // The player bar is inflated from the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows never change the list's own size, so layout can skip re-measuring the list when
        // items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A shown dialog or an unfinished lookup counts as pending track info, which later
            // picks a zero age limit for loading.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status, including an error text, is written back to the title view.
            if (statusText != null) setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Recreated screens and launches from the notification never start playback by themselves.
        pendingAutoPlay = savedInstanceState == null && !fromNotification;

        // If the manager is not busy loading, an expandable playlist is loaded from its saved
        // file, and a plain one is built straight from the resource arrays with the resolved
        // modes. If the manager is already loading, the screen waits for its broadcast and shows
        // the spinner while it expands.
        if (!Audio110184_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio110184_track_types, R.array.Audio110184_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file may be up to a day old normally, and the limit is 0 while track
                // info is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio110184/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio110184_track_files,
                        R.array.Audio110184_track_titles,
                        R.array.Audio110184_track_descriptions,
                        R.array.Audio110184_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability. A recreated screen keeps the restored
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio110184_track_types, R.array.Audio110184_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio110184_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels a running lookup and removes the dialog, so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            case ID_GET_METADATA_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(ID_GET_METADATA_DIALOG);
                                }
                            }
                        }
                );
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed when disabled. Refresh is kept only
     * for expandable playlists, where a spinner requested before the menu existed starts now.
     * Otherwise refreshItem is nulled so spinner calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference. Unbinding already happened in
     * onStop.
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
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion, so the rebuilt list returns to
                // the same place.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // The shuffle entries leave result false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act and count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                break;

            // The share text comes from the service's now-playing text when it has a track,
            // skipping the placeholder and adding the uri for remote items. Otherwise it describes
            // the playlist's current row. An empty result falls back to the theme name.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, s);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeColors.getThemeName(this, this.themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        boolean superResult = result || super.onOptionsItemSelected(item);
        return superResult;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so restoreListPosition finds it after any
        // return.
        saveListState();
        configRetained = false;
    }

    /**
     * Refills the dialog each time it shows. In the info dialog, the artist, album, year, status
     * and description sections each show with heading and divider only when their text is
     * non-empty. The progress dialog starts the matching lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)  heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)  heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)  heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)  heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)  heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)  heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)  heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)  heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)  heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the restored text is laid
                                // out. Scrolling before layout would have nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)  heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case ID_GET_METADATA_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose uri differs from lastBadHtml is fetched by
                    // MetadataFetchTask. One that equals it gets the empty-info dialog at once.
                    // Other items use AssetInfoTask for app assets and StreamInfoTask for remote
                    // files.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask streamTask = new MetadataFetchTask(new Audio110184_StreamInfoListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        if (item.isAsset()) {
                            AssetInfoTask assetInfo = new AssetInfoTask(new Audio110184_TrackInfoListener(this, item));
                            infoTask = assetInfo;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are joined to the playlist folder. Example: folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3", while a null or
                                // empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An asset that cannot be opened clears the lookup and posts a
                                // runnable with the item instead of leaving the progress dialog
                                // up.
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio110184_ItemInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask remoteInfo = new StreamInfoTask(new Audio110184_TrackInfoListener(this, item));
                            infoTask = remoteInfo;
                            remoteInfo.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(ID_GET_METADATA_DIALOG);
                                }
                            }
                    );
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the resolved modes. The default label sits on OFF, so
     * an unexpected repeat mode shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:       id = R.id.repeat_mode_off;    break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:id = R.id.repeat_mode_all;    break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * A grant finishes the stored choice with type 1, 2 or 4. A denial does nothing. The pending
     * choice is cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case REQUEST_CODE_ALARM_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists on return, the ads refresh. A manager status of EXPANDED triggers a
     * re-expansion, and SAVED reloads the file with a day's age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio110184_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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
        // Set only while the screen is being recreated for a configuration change. onPause clears
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads. The dialog scroll is taken from the live view only
     * while the info dialog shows, and otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Reads the player type, then binds the playback service with a START action unless it is
     * bound or a bind is in flight, and binds the cache service. Each local receiver is registered
     * once. The bar is refreshed last and shows the no-track state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioServiceIntent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);

            bindService(audioServiceIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.NorveNia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverIntentFilter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverIntentFilter.addAction("com.NorveNia.SetRingtoneService.ERROR");
            ringtoneReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneReceiverIntentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.NorveNia.Audio110184.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters the receivers. The view
     * references are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio110184_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * bgColor -1 means no swatch color, so the player bar background stays as it is. textColor
     * goes to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout container = findViewById(R.id.music_controls);
            if (container != null) container.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Reacts to the manager's results. Loaded and expanded lists replace the playlist with the
     * resolved modes, are synced into the service and shown. NOT_LOADED falls back to expansion
     * from resources. SAVED is ignored, and an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because the comparison must use
                // the list the screen showed before the load.
                boolean replaceService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio110184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // After loading, the list is written back through the manager carrying the
                    // modes just applied, and the bar is refreshed. A paused session resumes
                    // blinking.
                    savePlaylist();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio110184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.NorveNia.Audio110184.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws on
                    // anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the bar from service broadcasts. Every broadcast is ignored while the service is not
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {

                String statusValue = intent.getStringExtra("com.NorveNia.extra.STATE");
                intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name, since valueOf throws on a missing
                // or unknown value.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusValue);
                switch (status) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // On stop, a custom status is blanked, while the no-track placeholder is kept
                    // as is.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing refreshes the whole bar so the duration and progress updater
                    // restart. Paused shows the play button and starts the time blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String format = TimeFormatter.format(pos);
                    setCurrentTimeText(format);
                }
            } else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
                // An empty title shows the placeholder. A non-empty title while stopped with a
                // custom status shows blank instead, matching the stop handling.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTitleText(title);
            } else if (!"com.NorveNia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.NorveNia.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
        /**
         * Must be set before execute. Every field read goes through it.
         */
        Audio110184 owner;

        @Override
        protected final void onCancelled() {

        }

        /**
         * Two passes, depending on whether the playback service is known. Each row's cached flag
         * is checked against the file on disk, and disabled caching counts as not cached. A
         * DOWNLOADED row becomes cached if its file exists and returns to NONE if not. With the
         * service known, queued rows download when auto download is on, stale playing rows stop,
         * and the current row takes the live state. Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            // The service is read once, since onStop may clear the field while this loop runs.
            final AudioCacheService cache = owner.cacheService;
            if (owner.playlist != null && cache != null) {
                boolean enabled      = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current one.
                    AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean trackIsCurrent = playlistItem.isSameAs(currentItem);

                            if (cache.containsItem(uri)) {
                                CacheItem item = cache.getItem(uri);
                                if (item.cached) {
                                    boolean cached = enabled && Audio110184.isCachedFile(cache, item.fileName);
                                    if (!cached) {
                                        cache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = enabled && Audio110184.isCachedFile(cache, item.fileName);
                                    if (cached) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        cache.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !trackIsCurrent)) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while audio plays and
                            // PAUSED while paused. In any other state, continue leaves its cache
                            // entry untouched.
                            if (currentPlaylist && trackIsCurrent) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    cacheState = owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cache.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flags and downloaded states are
                    // reconciled, and no playback states change.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (cache.containsItem(uri)) {
                                CacheItem item = cache.getItem(uri);
                                if (item.cached) {
                                    boolean cached = enabled && Audio110184.isCachedFile(cache, item.fileName);
                                    if (cached) {
                                        continue;
                                    }
                                    cache.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cached = enabled && Audio110184.isCachedFile(cache, item.fileName);
                                    if (cached) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the task was not cancelled and something changed, so an
            // unchanged cache causes no redraw.
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

}
