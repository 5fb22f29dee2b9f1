/*
 * Runs a screen that lists one playlist of audio tracks, with play, pause, previous, next, seek,
 * shuffle and repeat controls. Playback itself goes to a bound AudioService and downloads go to a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved through Audio110209_PlaylistManager, whose results come
 * back as local broadcasts that replace the playlist field and sync it into the player. Player
 * broadcasts drive the buttons, seek bar, time labels and a blinking time label while paused.
 * Services are bound and receivers registered in onStart and released in onStop. The service
 * fields are therefore null until a connection arrives.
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

public class Audio110209 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * One ParentChecker is shared by every instance of this screen; isParentReachable passes this
     * instance and the key "material" to it and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady when the swatch colour is not -1, and painted onto the
     * music_controls layout there.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setStatusText, kept even when the title view cannot be found; it is saved
     * in the instance state and compared with the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;
    /**
     * Player obtained in onServiceConnected; null before the first connection and again after
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true together with audioCacheService in the cache connection callback and cleared with
     * it in onStop, so onStart knows whether it has to bind again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Root of the track info layout inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, carried across recreation and applied by a posted
     * scrollTo once the description is laid out; set back to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog's sections, written by fillTrackInfo, shown by onPrepareDialog and
     * carried through the instance-state bundle; a null or empty value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog (id 3) is up; saved as
     * GettingTrackInfo so a recreated activity restarts the lookup, and cleared as soon as a
     * result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can stop it with
     * cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address compared by isUntriedUrl; a live stream whose uri equals it skips the metadata fetch
     * and opens the info dialog with the title alone. Declared volatile so a write on one thread
     * is seen by others; saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Audio110209_PlaylistManager instead of being built from
     * resources in onCreate; it decides whether onStop saves the playlist and whether onRestart
     * reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the player are ready; onServiceConnected
     * and updatePlaylistView clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu runs or when the menu drops
     * the refresh item, which is why startRefreshProgress may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu starts it; also saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) should be on screen; cleared by its OK button or by
     * cancelling, and saved so onPrepareDialog refills it after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdHolder cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is filled from ThemeColors.getAccentColor in onCreate; both share actions
     * pass it to ThemeColors.getThemeName for their fallback text.
     */
    int appLabelId = -1;
    /**
     * Request code of a sound-setting flow waiting on a permission (1 ringtone, 2 notification, 3
     * alarm) and the row it was asked for; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the main controls and for the shuffle and repeat indicators; onCreate replaces
     * both through applyControlsColor before the controls are shown.
     */
    private int controlsColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Bound is true between onServiceConnected and onStop; binding is set as soon as bindService
     * is called, so onStart does not issue a second bind while one is pending. onStop resets both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Switches for the track context menu: the three sound items start off, so they are neither
     * added nor acted on when selected, while sharing from the context menu and from the toolbar
     * starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase: when true, the next tick shows the current-time label, and each tick flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the looper of the constructing thread, which for an activity is the main
     * thread, so runnables posted here may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row from the launching intent's AutoPlayTrack extra, -1 for none; consumed by whichever of
     * onServiceConnected or updatePlaylistView first has both a playlist and a player.
     */
    private int autoPlayTrack = -1;
    /**
     * Links this screen to the player; bindService from onStart and playTrack delivers the binder
     * here, and both callbacks run on the main thread.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read from the binder's serviceRef; the null checks that follow allow
            // for it being null.
            Audio110209.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio110209.this.audioServiceBound = true;
            Audio110209.this.updateControls();
            Audio110209.isLoggingEnabled();
            // If the player is already paused on this playlist when the screen attaches, the time
            // label starts blinking as it would after a Paused broadcast.
            if (Audio110209.this.audioService != null && Audio110209.this.isPlayingThisPlaylist()
                    && Audio110209.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio110209.startTimeBlink(Audio110209.this);
            }
            if (Audio110209.this.playlist != null && Audio110209.this.audioService != null) {
                Playlist servicePlaylist = Audio110209.this.audioService.getPlaylist();
                // A player holding a non-empty playlist that isSameAs the local one keeps its
                // copy, and the screen adopts that instance so both share one current index and
                // state. A player with no or an empty playlist is given the local one. A non-empty
                // playlist that differs is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio110209.this.playlist.isSameAs(servicePlaylist)) {
                        Audio110209.this.playlist = servicePlaylist;
                        // trackIndex goes back to 0 before prepare, as at every hand-over of a
                        // playlist; isDebugEnabled always returns false, so prepare receives
                        // false.
                        Audio110209.this.audioService.trackIndex = 0;
                        Audio110209.this.audioService.prepare(Audio110209.isDebugEnabled());
                        Audio110209.isDebugEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio110209.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio110209.this.audioService.setPlaylist(Audio110209.this.playlist);
                    Audio110209.this.audioService.trackIndex = 0;
                    Audio110209.this.audioService.prepare(Audio110209.isDebugEnabled());
                }
                Audio110209.isDebugEnabled();
                // A row named by the launch intent wins over autoPlayFirst; both requests are
                // cleared afterwards so a later rebind in onStart does not start playback again.
                if (Audio110209.this.autoPlayTrack >= 0) {
                    Audio110209.this.playTrack(Audio110209.this.autoPlayTrack);
                    Audio110209.this.autoPlayTrack = -1;
                    Audio110209.this.autoPlayFirst = false;
                } else if (Audio110209.this.autoPlayFirst) {
                    Audio110209.this.playTrack(0);
                    Audio110209.this.autoPlayFirst = false;
                }
            }
            Audio110209.updateModeIndicators(Audio110209.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is dropped; audioService keeps its last value until onDestroy.
            Audio110209.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service, switches it to the shared audio_cache.dat file and then
            // hands it the file named after this screen through mergeAndDelete.
            Audio110209.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio110209.this.cacheServiceBound = true;
            Audio110209.this.audioCacheService.changeCurrentFile("audio_cache.dat");
            Audio110209.this.audioCacheService.mergeAndDelete("Audio110209_cache.dat");
            Audio110209.isDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio110209.this.cacheServiceBound = false;
            // Losing the cache connection also clears cacheObserver.
            Audio110209.this.cacheObserver = null;
            Audio110209.isDebugEnabled();
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio110209.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the label's
                // space so neighbouring views do not move while it blinks.
                if (Audio110209.this.timeVisible) {
                    view = Audio110209.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio110209.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio110209.this.timeVisible = !Audio110209.this.timeVisible;
            }
        }
    });
    /**
     * Self-rescheduling seek bar refresh: each run copies the player's position into the bar and
     * label and posts itself again 1000 ms later only while the player reports playing, so the
     * loop ends by itself on pause or stop; updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio110209.this.audioService != null) {
                if (Audio110209.this.seekBar != null) {
                    int position = Audio110209.this.audioService.getPosition();
                    // A position of -1 means the player has none, and the label then reads 0:00. A
                    // missing seek bar ends the loop without rescheduling.
                    if (position != -1) {
                        Audio110209.this.seekBar.setProgress(position);
                        Audio110209.this.setCurrentTime(Audio110209.formatTime(position));
                    } else {
                        Audio110209.this.seekBar.setProgress(position);
                        Audio110209.this.setCurrentTime("0:00");
                    }
                    if (Audio110209.this.audioService.isPlaying()) {
                        Audio110209.this.seekBar.postDelayed(Audio110209.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio110209.isLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share sentence for one track and passes it into the listening_to string. For
     * title Song, no artist, album LP and year 1999 the text is Song (LP, 1999); with only a year
     * it is Song (1999); with artist A and year 1999 it is Song (A, 1999). A track without a title
     * falls back to its uri, and a null item passes an empty string to listening_to.
     */
    private String getShareText(AudioItem item) {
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
                // The parenthesis is added only when at least one detail exists, so a bare title
                // stays as it is.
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
                // Remote items get a space and their uri after the title; local items give the
                // title alone.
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
     * Storage step of setting a sound, reached once writing system settings is allowed. It records
     * the request so it survives the permission round trip, then checks WRITE_EXTERNAL_STORAGE.
     * Without it, the method either explains first (when the platform asks for a rationale) or
     * requests at once, and onRequestPermissionsResult finishes. With it, the request code is
     * mapped to a sound type and setSound runs now.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -2 for BUTTON_NEGATIVE and -1 for BUTTON_POSITIVE; only the
                        // positive button sends the request, reusing the stored request code so
                        // the result can be matched. Any other answer drops the pending request.
                        switch (which) {
                            case -2:
                                Audio110209.this.pendingPermissionRequest = -1;
                                Audio110209.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio110209.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio110209.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio110209.this.pendingPermissionRequest = -1;
                                Audio110209.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio110209.this.pendingPermissionRequest = -1;
                        Audio110209.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request code 3 becomes sound type 4, the value getSoundTypeName names as the alarm
        // sound; codes outside 1 to 3 do nothing. The pending fields are cleared either way.
        switch (requestCode) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved Audio110209_playlist.json, passing
     * maxAgeMillis as its maximum-age extra: one day from onRestart and normally from onCreate, 0
     * from onCreate when the info dialog is being restored. The outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.NorveNia.Audio110209.PlaylistManager.action.LOAD", null, this,
                Audio110209_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110209_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog texts from a stream lookup. With real info the title gains two line breaks
     * and the stream description, and the shoutcast section lists online status, current and total
     * listeners, peak, maximum and bitrate on five lines. With null or the empty marker only the
     * title remains. Artist, album and year are blanked in both cases, so those sections stay
     * hidden.
     */
    static void fillTrackInfo(Audio110209 audio, AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            audio.trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + separator + separator + info.getDescription() : item.title;
            shoutcast = new StringBuilder()
                    .append(audio.getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.totalListeners)).append(separator)
                    .append(audio.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(audio.getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(audio.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            audio.trackInfoTitle = item.title;
            shoutcast = "";
        }
        audio.trackInfoShoutcast = shoutcast;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first, so a recreation after this point does not start the
     * lookup again. The dialog work is posted to the handler, where it closes the progress dialog,
     * fills the texts, scrolls to the top and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio110209.this.removeDialog(3);
                    Audio110209.fillTrackInfo(Audio110209.this, item, info);
                    Audio110209.this.trackInfoScrollY = 0;
                    Audio110209.this.showingTrackInfo = true;
                    Audio110209.this.showDialog(2);
                    Audio110209.this.isUntriedUrl(item.uri);
                }
            });
        }
    }

    /**
     * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
     * a toast says so.
     */
    static void onStreamInfoLoaded(Audio110209 audio, AudioItem item, StreamInfo info) {
        // Identity comparison: only the instance StreamInfo.empty() returns counts as a failed
        // lookup. The failure path clears the same two fields showTrackInfo would, then posts the
        // error runnable to the main thread.
        if (info == StreamInfo.empty()) {
            audio.trackInfoTask = null;
            audio.pendingTrackItem = null;
            audio.handler.post(new Audio110209_TrackInfoErrorRunnable(audio));
        } else {
            audio.showTrackInfo(item, info);
        }
    }

    /** The lookup has finished, so there is no task left to cancel. */
    static void onTrackInfoRequestDone(Audio110209 audio) {
        audio.trackInfoTask = null;
    }

    /** The dialog's views show the new info from the top. */
    static void updateTrackInfoViews(Audio110209 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** No lookup is pending any more, so none is restored after a rotation. */
    static void resetTrackInfoRequest(Audio110209 audio) {
        audio.pendingTrackItem = null;
    }

    /**
     * Sequential mode resets the shuffle icon and tints it with the indicator colour; shuffle mode
     * keeps the current drawable and tints it with the controls colour, so the active state shows
     * through colour alone. Any other value falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlsColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist (reshuffled when turning
     * shuffle on), the player's playlist, the indicator and the PLAYLIST_MODE preference, then
     * toasts the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            // The player's playlist is shuffled on its own only when there is no local playlist or
            // the two do not match; when they match it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference to disk before returning, unlike apply.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted with the controls colour by the filter after the
     * switch. Any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlsColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlsColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the player, the local playlist and the indicator, stores it under
     * REPEAT_MODE for getRepeatMode, and toasts the message when one is given; the options menu
     * passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * by back goes to the cancel listener instead, so both listeners must clear any pending state.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the player plays this screen's playlist; playback of
     * another playlist still shows the play button. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    static boolean isUiRefreshEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it. It touches the file system and is called from
     * CacheStateTask's background thread.
     */
    static boolean isCachedFileAvailable(Audio110209 audio, String fileName) {
        AudioCacheService cache = audio.audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getItemPath(fileName)).exists();
    }

    /**
     * False for null and for the one address stored in lastBadHtml; while lastBadHtml is null
     * every non-null address counts as untried.
     */
    private boolean isUntriedUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Turns a position in milliseconds into display text through TimeFormatter, which
     * updateControls also calls directly.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Explains why the app needs to change system settings, then on OK opens the platform's
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50. onActivityResult picks
     * the flow up from the pending fields stored here; Cancel or dismissal clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio110209.this.pendingPermissionRequest = -1;
                        Audio110209.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.NorveNia"));
                            Audio110209.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Audio110209.this.pendingPermissionRequest = -1;
                        Audio110209.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio110209.this.pendingPermissionRequest = -1;
                Audio110209.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player while keeping its place. If the
     * player holds no playlist, the new one is simply set. If it holds one that matches the
     * screen's current playlist, only its state is copied over. If it holds a different one that
     * isSameAs the new playlist, the current index is carried across first; an unrelated playlist
     * makes the method return without touching the player.
     */
    static void syncServicePlaylist(Audio110209 audio, Playlist newPlaylist) {
        if (audio.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCurrentPlaylist();
                if (!servicePlaylist.matches(audio.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's own index is kept when it still points at the item the player
                    // is on; otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri. If the old list reports -1 while uri X plays and X
                    // sits at row 5 of the new list, the new current index becomes 5. An invalid
                    // result leaves the new index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audio.audioService.getCurrentItem())) {
                        AudioItem item = audio.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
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
                newPlaylist.state = audio.audioService.getState();
            }
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, its text replaced before each show, so quick
     * successive messages go through one toast. Empty or null messages are ignored.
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

    static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Sets the tint of the player controls. -1 asks for the primary colour of the toolbar theme;
     * when that theme cannot be resolved the previous controlsColor is kept. The indicator colour
     * starts equal to controlsColor and becomes ThemeUtils.getSecondaryColor's result when the
     * theme resolves. Buttons get the colours as SRC_IN filters, and the title and time labels as
     * text colour.
     */
    private void applyControlsColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, theme));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }
        indicatorColor = controlsColor;
        int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, theme), controlsColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlsColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlsColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlsColor);
        }
    }

    /**
     * Checks a request and hands it to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the row must be valid, the item must not be a live stream, and type 1
     * needs a device with telephony. Each failure shows its own long toast and returns; on success
     * the item, playlist folder and type go to the service as extras.
     */
    private void setSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Type 1 is the ringtone type per getSoundTypeName; it is refused when isPhone
                    // reports a device without telephony.
                    if (!isPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Starts a row of this screen's playlist: marks it current locally and, when the adapter has
     * an item there and the player is attached, gives the player the playlist, prepares it and
     * sends the play action with the row through startService so playback outlives the binding.
     * titleView is cleared so updateControls treats the title as absent and takes the player's
     * now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.prepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.NorveNia.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // Without a binding the same play intent is used to bind, and updateControls then runs
            // from onServiceConnected.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Gives "audio_event": the lower-cased activity type followed by a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value, such as 3, throws IllegalArgumentException with the message "Invalid type: 3".
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Stores the text even when the title view cannot be found, so saved state and later
     * comparisons still see it; the view is looked up lazily and cached until onStop or playTrack
     * clears it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * carrying only the name, current modes and owner class is placed with the manager first, then
     * the EXPAND intent names the four arrays and the json file and asks for a save afterwards.
     * The refresh progress runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110209.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio110209_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio110209/playlist_33";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio110209_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio110209_track_files);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio110209_track_titles);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio110209_track_descriptions);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio110209_track_types);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110209_playlist.json");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist: builds the adapter on first use, otherwise swaps the playlist
     * into it, then scrolls back to the saved row. With a player attached it also carries out a
     * pending autoplay and clears that request; without a player the requests stay for
     * onServiceConnected.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio110209));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the player is stopped, or when it is paused
                // and holds another playlist, so a track paused on this playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys; separate from the
     * activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF for an absent key and null only
     * when no preferences object comes back, so the playlist, player and OFF fallbacks are reached
     * only in that case. A stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved PLAYLIST_MODE, which defaults to SEQUENTIAL, then the
     * playlist, the player, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the list to the row stored under listIndex, or to row 0 when nothing was stored.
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
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1, together with the playlist's state name and current index.
     */
    private void saveListPosition() {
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
     * Puts the seek bar and current-time label back to zero, looking the seek bar up again if
     * onStop cleared it.
     */
    static void resetProgress(Audio110209 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    /**
     * True when the player's playlist isSameAs this screen's; broadcasts, the play/pause buttons
     * and seeking use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * getPhoneType returns 0, PHONE_TYPE_NONE, on devices without telephony such as Wi-Fi-only
     * tablets; an absent TelephonyManager is treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    static void startTimeBlink(Audio110209 audio) {
        if (audio.timeBlinker != null) {
            audio.timeBlinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, reported when external storage is
     * readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is
     * remembered in startProgressWhenActionReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Collapses the refresh action view and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the player area from the player's state; the seek bar is looked up again each time
     * because onStop clears it. When the player plays this playlist and has a track, the bar gets
     * the duration as maximum and the current position, both times are shown, the title takes the
     * now-playing text if it is absent or shows no_track, and the progress loop starts while
     * playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags and only on this screen's playlist; the
                // time label follows the drag either way. setProgress calls from code pass
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio110209.this.audioService != null) {
                            if (Audio110209.this.isPlayingThisPlaylist()) {
                                Audio110209.this.audioService.seekTo(progress);
                            }
                            Audio110209.this.setCurrentTime(Audio110209.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Player absent or busy with another playlist: everything resets to 0:00 and no_track,
            // blinking stops and the list redraws.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist through the manager: the playlist is placed with
     * Audio110209_PlaylistManager before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.NorveNia.Audio110209.PlaylistManager.action.SAVE", null, this,
                Audio110209_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110209_playlist.json");
        Audio110209_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws both indicators from the modes as getShuffleMode and getRepeatMode resolve them.
     */
    static void updateModeIndicators(Audio110209 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Makes the label visible after stopping, so a blink that stopped on its hidden phase does not
     * leave it hidden; nothing happens while the label has not been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids tell onContextItemSelected which action was picked and the item id carries the
     * row: 6 is track info (only for a non-null item), 1 ringtone (only with telephony), 2
     * notification sound, 3 alarm sound and 4 share, each added only when its switch is on. An
     * invalid row adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio110209_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettings. If the grant now holds and a request is pending, the flow
        // continues with the storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
     * Player buttons. Previous and next go to the player when it plays this playlist; otherwise
     * they only move the local current track and redraw the list. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the player every time, so a player busy with
                    // another playlist switches over, and starts at the playlist's current row, or
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.NorveNia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Context menu actions. The item id is the row, so -1 goes to the superclass. Group 6 opens
     * the info lookup; groups 1 to 3 first need permission to write system settings and then
     * storage permission; group 4 shares the track. Groups 11 to 19 drive the cache and player for
     * that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                // Labelled breaks route groups 11 to 19: break menuGroups ends with no further
                // work, break cacheAction starts cacheIntent, a plain break out of the inner
                // switch starts serviceIntent, and break trackAction skips both and only runs the
                // analytics calls.
                menuGroups: switch (groupId) {
                    case 1:
                        // Ringtone, notification and alarm share one path: with writing settings
                        // already allowed the storage step runs at once, otherwise
                        // requestWriteSettings asks first and onActivityResult resumes.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    case 4:
                        // Sharing uses getShareText, with the app-name fallback for an empty
                        // string; no playlist or no item gives a toast and nothing is shared.
                        if (shareTrackEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getShareText(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appLabelId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        {
                            trackAction: {
                                Intent cacheIntent;
                                cacheAction: {
                                    Intent serviceIntent;
                                    switch (groupId) {
                                        case 11:
                                            // Group 11: for a cacheable, non-live item, builds a
                                            // play intent for this row carrying the playlist id,
                                            // manager prefix, title and a PendingIntent that
                                            // reloads this playlist's json file, and wraps it in a
                                            // PendingIntent that goes to the cache with the
                                            // download request.
                                            if (this.playlist != null) {
                                                AudioItem audioItem = this.playlist.getItem(itemId);
                                                if (audioItem != null && audioItem.isCacheable()
                                                        && !audioItem.type.isLiveStream()) {
                                                    // Each PendingIntent gets its own request code from
                                                    // IdGenerator, since PendingIntents with equal
                                                    // intents and equal request codes resolve to the
                                                    // same one.
                                                    int requestCode = IdGenerator.next();
                                                    Playlist currentPlaylist = this.playlist;
                                                    String title = audioItem.title;
                                                    Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY",
                                                            null, this, AudioService.class);
                                                    playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX",
                                                            itemId);
                                                    playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE",
                                                            0);
                                                    if (currentPlaylist != null) {
                                                        playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID",
                                                                currentPlaylist.id);
                                                    }
                                                    playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX",
                                                            Audio110209_PlaylistManager.getPackagePrefix());
                                                    if (title != null && !title.isEmpty()) {
                                                        playIntent.putExtra("com.NorveNia.extra.TITLE", title);
                                                    }
                                                    Intent loadIntent = Audio110209_PlaylistManager.createLoadIntent(this,
                                                            "Audio110209_playlist.json");
                                                    playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                                            playIntent, 0);
                                                    if (pendingIntent != null) {
                                                        // A bound cache service is called directly;
                                                        // otherwise the same request goes as a DOWNLOAD
                                                        // intent with FROM_URI, AUTOPLAY and the
                                                        // PendingIntent as extras, which starts the service.
                                                        if (audioCacheService != null) {
                                                            audioCacheService.startDownload(audioItem.uri, false, true,
                                                                    pendingIntent);
                                                            break trackAction;
                                                        }
                                                        Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        downloadIntent.putExtra("com.NorveNia.extra.FROM_URI",
                                                                audioItem.uri);
                                                        downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY",
                                                                true);
                                                        downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT",
                                                                pendingIntent);
                                                        startService(downloadIntent);
                                                        break trackAction;
                                                    }
                                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            break menuGroups;
                                        case 12:
                                            // Group 12 downloads without autoplay, directly when
                                            // the cache service is bound and through a DOWNLOAD
                                            // intent otherwise; non-cacheable and live items are
                                            // skipped.
                                            if (this.playlist != null) {
                                                AudioItem audioItem = this.playlist.getItem(itemId);
                                                if (audioItem != null && audioItem.isCacheable()
                                                        && !audioItem.type.isLiveStream()) {
                                                    if (audioCacheService == null) {
                                                        cacheIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.NorveNia.extra.FROM_URI",
                                                                audioItem.uri);
                                                        cacheIntent.putExtra("com.NorveNia.extra.AUTOPLAY",
                                                                false);
                                                        break cacheAction;
                                                    }
                                                    audioCacheService.download(audioItem.uri);
                                                }
                                            }
                                            break menuGroups;
                                        case 13:
                                            // Group 13 cancels a download, and only through a
                                            // bound cache service.
                                            if (this.playlist != null && audioCacheService != null) {
                                                AudioItem audioItem = this.playlist.getItem(itemId);
                                                if (audioItem != null) {
                                                    audioCacheService.cancelDownload(audioItem.uri);
                                                }
                                            }
                                            break menuGroups;
                                        // Groups 14 and 15 both just play the row.
                                        case 14:
                                        case 15:
                                            playTrack(itemId);
                                            break trackAction;
                                        case 16:
                                            // Pause and stop (16 and 17) act only when the row is
                                            // the current track of the playlist the player holds;
                                            // the player is prepared again before the action is
                                            // sent.
                                            if (audioService != null && this.playlist != null
                                                    && this.playlist.isSameAs(audioService.getPlaylist())
                                                    && this.playlist.isCurrentIndex(itemId)) {
                                                audioService.trackIndex = 0;
                                                audioService.prepare(false);
                                                serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                        audioService.getClass());
                                                break;
                                            }
                                            break menuGroups;
                                        case 17:
                                            if (audioService != null && this.playlist != null
                                                    && this.playlist.isSameAs(audioService.getPlaylist())
                                                    && this.playlist.isCurrentIndex(itemId)) {
                                                audioService.trackIndex = 0;
                                                audioService.prepare(false);
                                                serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                        audioService.getClass());
                                                break;
                                            }
                                            break menuGroups;
                                        case 18:
                                            // Group 18 rewinds: for the current track of this
                                            // playlist the player seeks to 0, and for that row or
                                            // any other the cache item's limit is set to 0 through
                                            // a bound cache service; the list redraws when either
                                            // step ran.
                                            if (audioService != null && this.playlist != null) {
                                                if (this.playlist.isSameAs(audioService.getPlaylist())
                                                        && this.playlist.isCurrentIndex(itemId)) {
                                                    audioService.trackIndex = 0;
                                                    audioService.prepare(false);
                                                    audioService.seekTo(0);
                                                    if (audioCacheService != null) {
                                                        audioCacheService.setItemLimit(this.playlist.getUri(itemId), 0);
                                                    }
                                                    changed = 1;
                                                } else if (audioCacheService != null) {
                                                    audioCacheService.setItemLimit(this.playlist.getUri(itemId), 0);
                                                    changed = 1;
                                                }
                                                if (changed != 0) {
                                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                                    if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                            break menuGroups;
                                        case 19:
                                            // Group 19 deletes the row's cached file, directly or
                                            // through a DELETE intent when the cache service is
                                            // not bound.
                                            if (this.playlist != null) {
                                                AudioItem audioItem = this.playlist.getItem(itemId);
                                                if (audioItem != null) {
                                                    if (audioCacheService == null) {
                                                        cacheIntent = new Intent("com.NorveNia.AudioCache.action.DELETE",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.NorveNia.extra.FROM_URI",
                                                                audioItem.uri);
                                                        break cacheAction;
                                                    }
                                                    audioCacheService.deleteItem(audioItem.uri);
                                                }
                                            }
                                            break menuGroups;
                                        default:
                                            // Groups outside the known ones go to the superclass.
                                            return super.onContextItemSelected(item);
                                    }
                                    startService(serviceIntent);
                                    break;
                                }
                                startService(cacheIntent);
                                break;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                }
            } else if (this.playlist != null) {
                // Group 6: the item is remembered and the progress dialog opened;
                // onPrepareDialog(3) starts the lookup for it.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the screen: inflates the controls, wires their clicks, sets up the list, restores
        // dialog and refresh state, reads an autoplay request from the intent and then obtains a
        // playlist. While the playlist manager is busy nothing new is requested and its broadcast
        // will deliver the playlist; otherwise an expandable playlist is loaded through the
        // manager and a plain one is built from resources at once.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio110209_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares.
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
        if (appLabelId == -1) {
            appLabelId = ThemeColors.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; the key names must stay in step with that
        // method.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A saved GettingTrackInfo item means a lookup was running; it counts as restoring the
            // info dialog, which makes the load below pass 0 instead of one day.
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read again on every creation; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Only when no load or expand is running does the screen start one; a running one will
        // broadcast its playlist to the receiver.
        if (!Audio110209_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio110209_track_types,
                    R.array.Audio110209_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day normally; 0 while the info dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four track arrays with
                // the resolved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio110209/playlist_33";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio110209_track_files,
                        R.array.Audio110209_track_titles,
                        R.array.Audio110209_track_descriptions,
                        R.array.Audio110209_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                // Both flags take the same value on a fresh start; with a bundle they were already
                // restored above. The progress indicator is requested again when the manager is
                // still expanding.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio110209_track_types, R.array.Audio110209_track_files);
            }
            if (Audio110209_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlsColor for the toolbar theme's colours; onToolbarSwatchReady may
        // replace them later.
        applyControlsColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 holds the track info; its OK button and cancel both clear showingTrackInfo so
        // recreation does not reopen it. Dialog 3 is the indeterminate progress shown during a
        // lookup; cancelling it cancels a running task and removes the dialog, so the next
        // showDialog(3) builds a fresh one.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio110209.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio110209.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio110209.this.trackInfoTask != null) {
                                Audio110209.this.trackInfoTask.cancel(true);
                                Audio110209.this.trackInfoTask = null;
                                Audio110209.this.pendingTrackItem = null;
                                Audio110209.this.removeDialog(3);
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
        // The share item is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) when sharing is
        // on, and removed otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set, and a progress request
        // deferred by startRefreshProgress starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops any lookup before the activity goes and drops the player reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        // goto_current_track answers with the no_current_track toast. The repeat items count as
        // handled only with a playlist. The shuffle items change the mode but leave handled at 0,
        // so the superclass also receives them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    // The list position is saved before expanding, so the rebuilt list scrolls
                    // back to it.
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    // Share text prefers the player: its now-playing text unless empty or
                    // no_track, plus the uri for a remote current item. Without a track in the
                    // player, the playlist's current item goes through getShareText. An empty
                    // result falls back to listening_to with the app name.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        return handled != 0 || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position so a recreated or refreshed screen returns to the same row.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialogs just before they show. Dialog 2 copies the saved texts into its sections,
        // hiding the heading, line and text of each empty section. Dialog 3 starts the lookup that
        // suits the pending item; with no pending item it removes itself through a posted call.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the description has been laid out
                        // and the scroll view has content to scroll within.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio110209.this.trackInfoScrollY);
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
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams get a metadata fetch unless their address equals lastBadHtml, in
                // which case the info dialog opens at once with the title alone.
                if (item.type.isLiveStream()) {
                    if (isUntriedUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(new Audio110209_StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // Bundled assets are read through an AssetFileDescriptor at folder/uri: folder
                // music and uri a.mp3 give music/a.mp3, while a null or empty folder gives the uri
                // alone. If the asset cannot be opened the lookup ends and ItemInfoRunnable is
                // posted instead.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio110209_TrackInfoListener(this, item));
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio110209_ItemInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Other items are looked up from their uri by StreamInfoTask with the same
                // listener type as assets.
                StreamInfoTask tagTask = new StreamInfoTask(new Audio110209_TrackInfoListener(this, item));
                trackInfoTask = tagTask;
                tagTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(() -> removeDialog(3));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the radio items that match the current shuffle and repeat modes each time the menu
        // is shown; repeat_mode_off is the default choice.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int type;
        // Finishes the storage permission step: request codes 1, 2 and 3 become sound types 1, 2
        // and 4 for the stored row when the first result is 0, PERMISSION_GRANTED. An empty result
        // array counts as no grant. The pending fields are cleared for every request code,
        // including ones passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    type = 1;
                    setSound(trackIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    type = 2;
                    setSound(trackIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    type = 4;
                    setSound(trackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists on return from the background: ads are refreshed and the
        // manager's stored status picks the next step. EXPANDED expands again, SAVED reloads with
        // a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio110209_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves what the info dialogs need to reappear after recreation. The scroll offset is
        // taken from the live scroll view only while the info dialog is showing; otherwise no
        // offset is written and onCreate reads 0.
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Attaches to the services and broadcasts for the visible period. The player is bound with
        // its START action and flag 1, BIND_AUTO_CREATE, unless bound or binding already; the
        // cache service likewise. Three receivers are registered with the local broadcast manager,
        // each only if not registered yet, and the controls are refreshed from whatever the player
        // already holds.
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.NorveNia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
            filter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.NorveNia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NorveNia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NorveNia.Audio110209.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache task, unbinds both services, unregisters the receivers,
        // forgets the cached views that onStart must find again, and stops the refresh progress.
        super.onStop();
        if (playlistExpandable && !Audio110209_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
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
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Takes the toolbar's colours: a background other than -1 is painted on the controls
        // strip, and the text colour goes to applyControlsColor, where -1 again means the theme
        // colours.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlsColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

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
     * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's playlist with the resolved modes, sync it into the player and redraw the list and
     * indicators; LOADED also saves it and refreshes the controls, EXPANDED stops the refresh
     * progress. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
     * stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is worked out against the playlist held before this broadcast
                // replaces it: it stays true only when a player exists and holds either no
                // playlist or one that isSameAs the old local playlist.
                if (Audio110209.this.audioService == null
                        || Audio110209.this.audioService.getPlaylist() != null
                        && !Audio110209.this.audioService.getPlaylist().isSameAs(Audio110209.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio110209.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio110209.this.getShuffleMode();
                Playlist loadedPlaylist = Audio110209_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio110209.this.playlist = loadedPlaylist;
                    Audio110209.this.playlist.repeatMode = repeatMode;
                    Audio110209.this.playlist.shuffleMode = shuffleMode;
                    Audio110209.syncServicePlaylist(Audio110209.this, Audio110209.this.playlist);
                    Audio110209.this.updatePlaylistView();
                    Audio110209.updateModeIndicators(Audio110209.this);
                    Audio110209.this.savePlaylist();
                    if (updateService) {
                        Audio110209.this.audioService.setPlaylist(Audio110209.this.playlist);
                        Audio110209.this.audioService.trackIndex = 0;
                    }
                    Audio110209.isUiRefreshEnabled();
                    Audio110209.this.updateControls();
                    Audio110209.isLoggingEnabled();
                    if (Audio110209.this.audioService != null && Audio110209.this.isPlayingThisPlaylist()
                            && Audio110209.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio110209.startTimeBlink(Audio110209.this);
                    }
                    Audio110209.isDebugEnabled();
                }
                return;
            }
            if ("com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio110209.this.expandPlaylist();
                return;
            }
            if ("com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio110209.this.audioService == null
                        || Audio110209.this.audioService.getPlaylist() != null
                        && !Audio110209.this.audioService.getPlaylist().isSameAs(Audio110209.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio110209.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio110209.this.getShuffleMode();
                Playlist expandedPlaylist = Audio110209_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Audio110209.this.playlist = expandedPlaylist;
                    Audio110209.this.playlist.repeatMode = repeatMode;
                    Audio110209.this.playlist.shuffleMode = shuffleMode;
                    Audio110209.syncServicePlaylist(Audio110209.this, Audio110209.this.playlist);
                    Audio110209.this.updatePlaylistView();
                    Audio110209.updateModeIndicators(Audio110209.this);
                    if (updateService) {
                        Audio110209.this.audioService.setPlaylist(Audio110209.this.playlist);
                        Audio110209.this.audioService.trackIndex = 0;
                    }
                    Audio110209.isDebugEnabled();
                }
                Audio110209.this.stopRefreshProgress();
                return;
            }
            if (!"com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.NorveNia.Audio110209.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio110209.this.stopRefreshProgress();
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
            Audio110209.isDebugEnabled();
        }
    }

    /**
     * Follows the player's broadcasts only while it plays this screen's playlist. STATE_CHANGED
     * updates title, buttons, blinking and progress for Preparing, Stopped, Playing and Paused,
     * then redraws the list; POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED
     * sets the title; ERROR puts its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio110209.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.NorveNia.extra.STATE");
                intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio110209.this.audioService != null) {
                            Audio110209.this.setStatusText(Audio110209.this.audioService.getNowPlayingText());
                        }
                        Audio110209.this.updatePlayPauseButtons(true);
                        Audio110209.this.stopTimeBlink();
                        if (Audio110209.this.seekBar != null) {
                            Audio110209.this.seekBar.setProgress(0);
                        }
                        Audio110209.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio110209.resetProgress(Audio110209.this);
                        Audio110209.this.updatePlayPauseButtons(false);
                        Audio110209.this.stopTimeBlink();
                        if (Audio110209.this.statusText != null
                                && !Audio110209.this.statusText.equals(Audio110209.this.getString(R.string.no_track))) {
                            Audio110209.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            Audio110209.isUiRefreshEnabled();
                            Audio110209.this.updateControls();
                            Audio110209.this.updatePlayPauseButtons(true);
                            Audio110209.this.stopTimeBlink();
                            break;
                        }
                    case Paused:
                        Audio110209.this.updatePlayPauseButtons(false);
                        Audio110209.startTimeBlink(Audio110209.this);
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio110209.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio110209.this.seekBar != null) {
                    int position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
                    Audio110209.this.seekBar.setProgress(position);
                    Audio110209.this.setCurrentTime(Audio110209.formatTime(position));
                    return;
                }
                Audio110209.isLoggingEnabled();
                return;
            }
            if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio110209.isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text is blanked while the player is
                // stopped and the title shows something other than no_track, in line with the
                // Stopped branch above.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio110209.this.audioService != null
                            && Audio110209.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio110209.this.statusText != null
                            && !Audio110209.this.statusText.equals(Audio110209.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio110209.this.getString(R.string.no_track);
                }
                Audio110209.this.setStatusText(nowPlaying);
                return;
            }
            if (!"com.NorveNia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.NorveNia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio110209.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services on
         * the worker thread.
         */
        Audio110209 activity;

        /**
         * Walks every playlist row and corrects its cache entry: a cached flag is cleared when
         * isCacheEnabled is false or the file is gone, and a DOWNLOADED entry without the flag
         * gets it if the file exists or drops to NONE otherwise. With a player attached it also
         * starts queued downloads when auto-download is on and sets play states. It returns
         * whether anything changed and stops early on cancel.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            AudioCacheService cache = activity.audioCacheService;
            if (currentPlaylist != null && cache != null) {
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean networkAvailable = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent only counts together with samePlaylist, in the PLAYING/STREAMING
                    // check and in the block that sets the current row's state.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable
                                            && Audio110209.isCachedFileAvailable(activity, cacheItem.fileName))) {
                                        cache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable
                                            && Audio110209.isCachedFileAvailable(activity, cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while the player plays,
                            // or PAUSED while it is paused.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = cache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // state and is not counted as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable
                                            && Audio110209.isCachedFileAvailable(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable
                                            && Audio110209.isCachedFileAvailable(activity, cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = cache;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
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
