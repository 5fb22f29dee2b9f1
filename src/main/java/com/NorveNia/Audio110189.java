/*
 * Android activity that lists one playlist and drives playback through a bound AudioService, with
 * downloads and cached files handled by a bound AudioCacheService. The playlist is either built
 * from array resources in onCreate or delivered by the playlist manager service;
 * PlaylistManagerReceiver takes the manager's load and expand broadcasts, swaps in the new
 * playlist and syncs it with the service. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist and releases them again, so bindings and broadcast
 * handling exist only between those two calls. The playlist, service references and status text
 * are shared by the control bar, updateProgressBar and AudioServiceReceiver. Row context menus
 * lead to track-info dialogs, permission flows for setting sounds, and cache actions.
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
 * Serves as click listener for its own transport buttons. refreshAdapter also passes it three
 * times to PlaylistAdapter as the row-click and row-context-menu listener, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio110189 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Ids for the legacy managed dialogs. INFO_DIALOG is the indeterminate progress dialog shown
    * while a lookup runs, and onPrepareDialog starts that lookup; TRACK_INFO_DIALOG shows the
    * result held in the trackInfo fields.
    */
   private static final int INFO_DIALOG = 3;
   private static final int TRACK_INFO_DIALOG = 2;
   private static boolean enabledFlag = true;
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   /**
    * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved and
    * restored across recreation, and several checks compare it with the no_track string to tell an
    * empty player from one showing a track.
    */
   private String statusText;
   /**
    * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
    * can still point at the service while serviceBound is false; most callers check it for null
    * before use.
    */
   private AudioService audioService;
   /**
    * The three receivers are created and registered in onStart and unregistered and nulled in
    * onStop; a null field is what tells onStart to register a fresh one.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * True between the cache connection's onServiceConnected and onStop or a disconnect; onStart
    * binds again whenever it is false.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Set first in onCreate, before onStart registers every receiver through it.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Created each time the cache service connects and cancelled in onStop; its loops check
    * isCancelled between items.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Inflated afresh whenever onCreateDialog builds TRACK_INFO_DIALOG; onPrepareDialog fills it
    * and onSaveInstanceState reads its scroll offset from it.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the info dialog, saved while the dialog shows and reapplied after
    * layout in onPrepareDialog; reset to 0 whenever new info is filled.
    */
   int trackInfoScrollY;
   /**
    * Text for the info dialog sections, filled by fillTrackInfo or restored from the saved bundle.
    * onPrepareDialog hides each section whose string is null or empty, so fillTrackInfo's empty
    * artist, album and year leave only title, status and description.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info lookup is pending. It is set by the context menu choice, cleared when a
    * result or failure arrives, and saved so a recreated activity can resume the lookup through
    * INFO_DIALOG.
    */
   AudioItem infoItem;
   /**
    * Running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
    */
   TrackInfoTask infoTask;
   /**
    * Compared by isNewFailedUrl: a live stream whose uri equals it is not fetched again, and its
    * dialog shows only the item's own text. It is saved and restored with the instance state.
    */
   volatile String lastFailedUrl;
   /**
    * Whether the track arrays need expanding by the playlist manager. It picks the loading path in
    * onCreate and gates the reload in onRestart and the save in onStop.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both the playlist and the service are present;
    * onServiceConnected and refreshAdapter clear it after acting.
    */
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Reference to the refresh action, present only while the menu keeps that item. refreshSpinning
    * records a spinner request made before the menu existed, which onCreateOptionsMenu replays;
    * needRefresh decides whether the item stays in the menu.
    */
   private MenuItem refreshMenuItem;
   private boolean refreshSpinning;
   private boolean needRefresh;
   /**
    * True while the info dialog should show content; both of its buttons clear it, and
    * onPrepareDialog leaves the views untouched when it is false.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   /**
    * Dropped when the cache service disconnects.
    */
   private AdHolder infoLoader;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Filled from ThemeColors.getAccentColor on creation and later passed to
    * ThemeColors.getThemeName to build the fallback share text.
    */
   int appId = -1;
   /**
    * Pending sound request code and track index across a permission round trip; -1 in either means
    * no request is pending, and every completion or refusal path resets both.
    */
   private int permissionRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Starts as STREAM and is reread from PodcastPreferences in each onStart.
    */
   private PlayerType playerType;
   /**
    * Single reusable toast, so showMessage replaces the text of a visible message instead of
    * queueing another one.
    */
   private Toast toast = null;
   private int accentColor;
   private int secondaryColor;
   /**
    * serviceBound is true only between onServiceConnected and unbinding or disconnection.
    * bindRequested stops onStart from binding a second time while a bind is still outstanding;
    * onStop clears both.
    */
   private boolean serviceBound;
   private boolean bindRequested;
   /**
    * These flags gate the context menu entries and their handlers; with the constructor's values
    * only the share entry is offered.
    */
   private boolean ringtoneAllowed;
   private boolean notificationAllowed;
   private boolean alarmAllowed;
   private boolean shareAllowed;
   private boolean shareMenuEnabled;
   /**
    * Visibility phase of the blinking current-time text, flipped on each blink tick.
    */
   private boolean titleBlinkOn;
   /**
    * Created in the constructor, so it posts to the thread that built the activity; dialog changes
    * from lookup callbacks go through it.
    */
   private final Handler handler;
   private int displayRotation;
   /**
    * Track to play as soon as playlist and service are ready, read from the launching intent's
    * AutoPlayTrack extra; -1 means none. It is consumed once and then reset to -1.
    */
   private int autoPlayTrack;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   private BlinkTimer titleBlinker;
   private Runnable progressUpdater;

   /**
    * Sets field defaults and builds the two service connections, the blink callback and the
    * progress poller. accentColor and secondaryColor start equal and keep that value only until
    * applyThemeColors runs at the end of onCreate.
    */
   public Audio110189() {
      this.playerType = PlayerType.STREAM;
      this.accentColor = -536870913;
      this.secondaryColor = -536870913;
      this.serviceBound = false;
      this.bindRequested = false;
      this.ringtoneAllowed = false;
      this.notificationAllowed = false;
      this.alarmAllowed = false;
      this.shareAllowed = true;
      this.shareMenuEnabled = true;
      this.titleBlinkOn = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef and may be null, which the
            // checks below allow for; serviceBound is set in either case.
            Audio110189.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio110189.this.serviceBound = true;
            // Refreshes the controls now, because onStart's own updateProgressBar call ran before
            // the service was known.
            Audio110189.this.updateProgressBar();
            // A paused service playing this playlist starts the blinking time text, so the paused
            // state is visible as soon as the screen reconnects.
            if (Audio110189.this.audioService != null && Audio110189.this.isPlayingThisPlaylist() && Audio110189.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               Audio110189.this.startTitleBlink();
            }
            // Three cases for the service's playlist. Non-empty and isSameAs ours: ours is
            // replaced by the service's instance, so list and service share one object with its
            // current index and state. Non-empty but different: nothing is handed over and that
            // playback keeps running. Null or empty: ours is handed to the service.
            if (Audio110189.this.playlist != null && Audio110189.this.audioService != null) {
               Playlist pl = Audio110189.this.audioService.getPlaylist();
               if (pl != null && pl.size() != 0) {
                  if (Audio110189.this.playlist.isSameAs(pl)) {
                     Audio110189.this.playlist = pl;
                     // Each handover of a playlist resets the start track and turns off autoplay, so
                     // no leftover start track or autoplay state carries over to the new playlist.
                     Audio110189.this.audioService.trackIndex = 0;
                     Audio110189.this.audioService.prepare(false);
                     PlaylistAdapter listAdapter = (PlaylistAdapter) Audio110189.this.recyclerView.getAdapter();
                     if (listAdapter != null) {
                        listAdapter.setPlaylist(pl);
                     }
                  }
               } else {
                  Audio110189.this.audioService.setPlaylist(Audio110189.this.playlist);
                  Audio110189.this.audioService.trackIndex = 0;
                  Audio110189.this.audioService.prepare(false);
               }
               // Auto-play runs only after the playlists are settled above. An explicit
               // autoPlayTrack wins over autoPlayPending, and both are cleared so the start
               // happens once; refreshAdapter covers the case where the playlist arrives after the
               // service.
               if (Audio110189.this.autoPlayTrack >= 0) {
                  Audio110189.this.playTrackAt(Audio110189.this.autoPlayTrack);
                  Audio110189.this.autoPlayTrack = -1;
                  Audio110189.this.autoPlayPending = false;
               } else if (Audio110189.this.autoPlayPending) {
                  Audio110189.this.playTrackAt(0);
                  Audio110189.this.autoPlayPending = false;
               }
            }
            // Indicators are redrawn now that the service and the settled playlist are both known.
            Audio110189.this.updateModeIndicators();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; audioService keeps its reference until onDestroy.
            Audio110189.this.serviceBound = false;
         }
      };
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio110189.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio110189.this.cacheBound = true;
            // The shared cache file name is set first, then the activity-specific file name goes
            // to mergeAndDelete, before the sync task starts against that state.
            Audio110189.this.cacheService.changeCurrentFile("audio_cache.dat");
            Audio110189.this.cacheService.mergeAndDelete("Audio110189_cache.dat");
            // The rows' cache states are brought in line with the cache now that it is bound.
            Audio110189.this.cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads every playlist and
            // service field through it.
            Audio110189.this.cacheSyncTask.owner = Audio110189.this;
            Audio110189.this.cacheSyncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio110189.this.cacheBound = false;
            // cacheService keeps its reference here; onStop nulls it after unbinding.
            Audio110189.this.infoLoader = null;
         }
      };
      // Each tick toggles the current-time text between visible and invisible; the blinked view is
      // the time, not the title. While that view has not been looked up, a tick does nothing and
      // the phase does not flip.
      this.titleBlinker = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if (Audio110189.this.timeCurrentView != null) {
               Audio110189.this.timeCurrentView.setVisibility(Audio110189.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
               Audio110189.this.titleBlinkOn = !Audio110189.this.titleBlinkOn;
            }
         }
      });
      // Polls the service once a second, setting the seek bar and time text from getPosition and
      // showing 0:00 when the position is -1. It reposts itself only while the service reports
      // playing, so the chain ends on pause or stop and updateProgressBar starts it again.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (Audio110189.this.audioService != null) {
               if (Audio110189.this.seekBar != null) {
                  int time = Audio110189.this.audioService.getPosition();
                  if (time != -1) {
                     Audio110189.this.seekBar.setProgress(time);
                     Audio110189.this.setCurrentTimeText(TimeFormatter.format(time));
                  } else {
                     Audio110189.this.seekBar.setProgress(time);
                     Audio110189.this.setCurrentTimeText("0:00");
                  }
                  if (Audio110189.this.audioService.isPlaying()) {
                     Audio110189.this.seekBar.postDelayed(Audio110189.this.progressUpdater, 1000L);
                  }
               }
            }
         }
      };
   }

   /**
    * Builds the share line for an item. With a title plus artist, album or year, the details
    * follow in parentheses joined by commas: artist A and year 1999 give Song (A, 1999); album B
    * and year 1999 without artist give Song (B, 1999); year alone gives Song (1999). Without a
    * title the uri alone is used. The result is always wrapped in the listening_to string, even
    * when empty.
    */
   private String buildNowPlayingText(AudioItem item) {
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
            // The title is non-empty at this point, so a remote item always reads title, a space,
            // then its uri.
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
    * Builds the screen and picks how the playlist arrives: restored fields from the bundle, then
    * either a load or expansion request to the playlist manager or a playlist built straight from
    * the array resources. Binding happens later in onStart, so a playlist built here reaches the
    * service only in onServiceConnected.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio110189_activity_title);
      ViewStub controlsStub = findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id declared by the inflated layout itself; if inflation yields nothing
         // the stub is hidden.
         controlsStub.setInflatedId(-1);
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }
      if (this.playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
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
      this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The list's own size does not depend on its rows, so adapter updates do not force a
      // relayout of the surrounding views.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.appId == -1) {
         this.appId = ThemeColors.getAccentColor(this);
      }
      boolean trackInfoAvailable;
      if (bundle != null) {
         // trackInfoAvailable becomes true when the dialog was showing or a lookup was pending; it
         // makes the load below pass a maximum age of 0.
         trackInfoAvailable = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoAvailable;
         this.lastFailedUrl = bundle.getString("LastBad7Html");
         this.infoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         if (this.infoItem != null) {
            trackInfoAvailable = true;
         }
         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         // The restored title is shown at once, before the service connects and updateProgressBar
         // refreshes it.
         if (this.statusText != null) {
            setTrackTitle(this.statusText);
         }
         // A spinner request made before the menu existed survives recreation here.
         this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoAvailable = false;
      }
      Intent intent = this.getIntent();
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayPending = false;
      // When the manager is idle, the arrays decide: expandable tracks go through the manager,
      // others become a playlist right away. When it is busy, the playlist arrives later through
      // PlaylistManagerReceiver; only a fresh start recomputes the flags, and a running expansion
      // restarts the spinner.
      if (!Audio110189_PlaylistManager.isBusyLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio110189_track_types, R.array.Audio110189_track_files);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            // Outside a track-info situation a cached playlist up to one day old
            // (AlarmManager.INTERVAL_DAY, in milliseconds) is acceptable; otherwise 0 is passed as
            // the maximum age.
            this.loadPlaylist(!this.showingTrackInfo && !trackInfoAvailable ? AlarmManager.INTERVAL_DAY : 0L);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // Name, modes and owner match what expandPlaylist sets, and the saved shuffle and
            // repeat modes apply from the start.
            builder.name = "Audio110189/playlist_15";
            builder = builder.fromResources(this, R.array.Audio110189_track_files, R.array.Audio110189_track_titles, R.array.Audio110189_track_descriptions, R.array.Audio110189_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = this.resolveShuffleMode();
            builder.repeatMode = this.resolveRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            this.playlist = builder.build();
            // Creates the adapter; the service may not be bound yet, in which case pending
            // auto-play waits for onServiceConnected.
            this.refreshAdapter();
         }
      } else {
         if (bundle == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio110189_track_types, R.array.Audio110189_track_files);
            this.needRefresh = this.playlistExpandable;
         }
         if (Audio110189_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpinner();
         }
      }
      // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
      // screen.
      this.setVolumeControlStream(3);
      AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      // window is the WINDOW_SERVICE name; the rotation at creation is kept in displayRotation.
      Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
      if (defaultDisplay != null) {
         this.displayRotation = defaultDisplay.getRotation();
      }
      // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady
      // may apply them again later.
      this.applyThemeColors(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // The same ad container is filled again after a delayed ad load.
      AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Asks the manager service to load the saved playlist file if it is no older than maxAgeMillis.
    * The answer comes back as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes
    * the receiver fall back to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.NorveNia.Audio110189.PlaylistManager.action.LOAD", null, this, Audio110189_PlaylistManager.class);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110189_playlist.json");
      intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   private void savePlaylistToCache() {
      // The intent carries only the file name, so the playlist travels through setCurrentPlaylist,
      // which is set before the service starts.
      Intent intent = new Intent("com.NorveNia.Audio110189.PlaylistManager.action.SAVE", null, this, Audio110189_PlaylistManager.class);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110189_playlist.json");
      Audio110189_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Starts a full expansion from the array resources. An empty playlist carrying name, modes and
    * owner goes through setCurrentPlaylist, and the resource ids travel as extras;
    * SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file. The spinner
    * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.NorveNia.Audio110189.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio110189_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio110189/playlist_15";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.resolveShuffleMode();
      builder.repeatMode = this.resolveRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio110189_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110189_track_files);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110189_track_titles);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110189_track_descriptions);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110189_track_types);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110189_playlist.json");
      intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshSpinner();
   }

   /**
    * Points the list at the current playlist, creating the adapter on first use with the activity
    * as all three listeners, then restores the saved scroll position. Pending auto-play runs only
    * if the service is stopped or paused on a different playlist, so it never interrupts playback
    * or restarts this playlist's paused track. With no playlist or service, auto-play state waits
    * for onServiceConnected.
    */
   private void refreshAdapter() {
      if (this.recyclerView == null) {
         return;
      }
      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio110189));
      } else {
         PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
         if (listAdapter != null) {
            listAdapter.setPlaylist(this.playlist);
         }
      }
      this.restoreListPosition();
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(this.autoPlayTrack);
            }
            // autoPlayTrack is consumed even when playback was not started, so a later refresh
            // does not start it.
            this.autoPlayTrack = -1;
         } else {
            if (!this.autoPlayPending) {
               return;
            }
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }
         }
         this.autoPlayPending = false;
      }
   }

   /**
    * Fills the dialog fields for a live stream; StreamInfo.empty() is compared by identity as the
    * no-data value. With data, a non-empty stream description follows the title after a blank
    * line, and the status text has five lines: online or offline, current and total listeners,
    * peak, maximum and bitrate. Artist, album and year are cleared so those sections stay hidden.
    */
   private void fillTrackInfo(AudioItem item, StreamInfo info) {
      String shoutcastText;
      if (info != null && info != StreamInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         this.trackInfoTitle = info.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getDescription() : item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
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
    * Clears the pending task and item first so a recreated activity does not restart the lookup,
    * then posts the dialog work through the handler. Inside, the progress dialog is removed, the
    * fields are filled, the scroll is reset, and showingTrackInfo is set before showDialog because
    * onPrepareDialog skips filling while that flag is false.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info) {
      this.infoTask = null;
      this.infoItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio110189.this.removeDialog(INFO_DIALOG);
               Audio110189.this.fillTrackInfo(item, info);
               Audio110189.this.trackInfoScrollY = 0;
               Audio110189.this.showingTrackInfo = true;
               Audio110189.this.showDialog(TRACK_INFO_DIALOG);
               Audio110189.this.isNewFailedUrl(item.uri);
            }
         });
      }
   }

   /**
    * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
    * a toast says so.
    */
   static void onStreamInfoLoaded(Audio110189 audio, AudioItem item, StreamInfo info) {
      // Pending state is cleared here because showTrackInfo, which clears it on the success path,
      // is not called for a failed fetch.
      if (info == StreamInfo.empty()) {
         audio.infoTask = null;
         audio.infoItem = null;
         audio.handler.post(new Audio110189_TrackInfoErrorRunnable(audio));
      } else {
         audio.showTrackInfo(item, info);
      }
   }

   /** The lookup has finished, so there is no task left to cancel. */
   static void onTrackInfoRequestDone(Audio110189 audio) {
      audio.infoTask = null;
   }

   /** The dialog's views show the new info from the top. */
   static void updateTrackInfoViews(Audio110189 audio) {
      audio.trackInfoScrollY = 0;
   }

   /** No lookup is pending any more, so none is restored after a rotation. */
   static void resetTrackInfoRequest(Audio110189 audio) {
      audio.infoItem = null;
   }

   /**
    * SEQUENTIAL restores the plain shuffle icon in the secondary color, SHUFFLE keeps the current
    * icon and uses the accent color, and any other value resets to the plain icon in the secondary
    * color and returns early.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.secondaryColor;
               break;
            case SHUFFLE:
               color = this.accentColor;
               break;
            default:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, redraws the
    * indicator, stores the enum name under PLAYLIST_MODE and shows the message when it is
    * non-empty. Storing the name lets getSavedShuffleMode read it back with valueOf.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's playlist is shuffled on its own only when there is no activity playlist
         // or matches reports a difference, so a matching playlist does not get a second shuffle.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.matches(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }
      this.updateShuffleIndicator(mode);
      SharedPreferences preferences = this.getAppPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the new mode is stored before resolveShuffleMode
            // next reads it.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showMessage(message);
      }
   }

   /**
    * OFF shows the repeat icon in the secondary color; ONE_TRACK the repeat-one icon and
    * ALL_TRACKS the repeat icon, both finally tinted with the accent color by the filter after the
    * switch. Unknown values fall back to the OFF look and return early.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = findViewById(R.id.indicator_repeat);
      if (view != null) {
         int color;
         switch (mode) {
            case OFF:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.secondaryColor;
               break;
            case ONE_TRACK:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.accentColor;
               break;
            case ALL_TRACKS:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = this.accentColor;
               break;
            default:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service learns the mode first, when it is known, then the playlist, the indicator and the
    * REPEAT_MODE preference.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }
      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getAppPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showMessage(message);
      }
   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.resolveShuffleMode());
      this.updateRepeatIndicator(this.resolveRepeatMode());
   }

   /**
    * Resolves a cached file name through the cache service; false when the service is not bound or
    * the name is null or empty.
    */
   private boolean cacheFileExists(String path) {
      return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
   }

   // Matches the service's playlist state to a freshly loaded playlist and hands it to the service
   private void syncPlaylistFromService(Playlist newPlaylist) {
      // Callers assign the new playlist to this.playlist first, so matches compares the service's
      // playlist with the new one. A service playlist that neither matches nor isSameAs it stays
      // in place and the method returns. Otherwise the position carries over: the service
      // playlist's index if its item is the service's current item, else that item found in the
      // new playlist by item, then by uri.
      if (this.audioService != null && newPlaylist != null) {
         Playlist current = this.audioService.getPlaylist();
         if (current != null) {
            Playlist.resetCurrentPlaylist();
            if (!current.matches(this.playlist)) {
               if (!current.isSameAs(newPlaylist)) {
                  return;
               }
               int index = current.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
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
               // Only a valid index becomes the new playlist's current index; the playback state
               // is copied in every case that hands over.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.state = this.audioService.getState();
         }
         // Also reached when the service has no playlist: the new one is handed over directly,
         // with trackIndex reset.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.trackIndex = 0;
      }
   }

   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      this.setCurrentTimeText("0:00");
   }

   private void startTitleBlink() {
      if (this.titleBlinker != null) {
         this.titleBlinker.start();
      }
   }

   /**
    * index is a playlist index. ringtoneType is the sound type: 1 ringtone, 2 notification,
    * 4 alarm, matching getSoundTypeName.
    */
   private void setAsSound(int index, int ringtoneType) {
      // Checks run in order: mounted external storage, a playlist, an item at the index, not a
      // live stream, and for ringtone type 1 a telephony-capable device. Each failure shows a long
      // toast, naming the sound type where relevant. Success starts SetRingtoneService with the
      // item, the playlist folder and the type; its outcome is broadcast to SetRingtoneReceiver.
      if (Audio110189.isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(index)) {
               audioItem = this.playlist.getItem(index);
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if (!this.isPhoneDevice() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String text) {
      if (this.timeTotalView == null) {
         this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
      }
      if (this.timeTotalView != null) {
         this.timeTotalView.setText(text);
      }
   }

   /**
    * Moves the playlist's current index first, then starts playback only if the adapter has an
    * item at the index and the service is known. The playlist replaces whatever the service held,
    * and the play action goes through startService so playback continues after the activity
    * unbinds.
    */
   private void playTrackAt(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }
      PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if ((listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.trackIndex = 0;
         this.audioService.prepare(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.NorveNia.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Dropping the title view reference makes updateProgressBar treat the title as unset and
         // reload it from the service's now-playing text.
         this.trackTitleView = null;
         // Flag 1 is BIND_AUTO_CREATE. When not bound yet, onServiceConnected refreshes the
         // controls; otherwise they are refreshed right here.
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.audioServiceConnection, 1);
            return;
         }
         this.updateProgressBar();
      }
   }

   private void setCurrentTimeText(String text) {
      if (this.timeCurrentView == null) {
         this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
      }
      if (this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }
   }

   /**
    * statusText is updated even when the view is absent, so saved state and later comparisons see
    * the latest text.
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
    * Maps sound types 1, 2 and 4 to their display names; anything else throws
    * IllegalArgumentException. The callers of setAsSound pass only these three.
    */
   private String getSoundTypeName(int type) {
      int nameID;
      switch (type) {
         default: {
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
         }
         case 1: {
            nameID = R.string.ringtone;
            break;
         }
         case 2: {
            nameID = R.string.notification_sound;
            break;
         }
         case 4: {
            nameID = R.string.alarm_sound;
            break;
         }
      }
      return this.getString(nameID);
   }

   /**
    * True when url is non-null and differs from lastFailedUrl, including when no failure is
    * recorded; a null url gives false.
    */
   private boolean isNewFailedUrl(String url) {
      boolean differ = false;
      if (url != null) {
         differ = !url.equals(this.lastFailedUrl);
      }
      return differ;
   }

   /**
    * Before API 23 no separate permission is needed, so the answer is true; from 23 on
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      boolean allowed = true;
      if (Build.VERSION.SDK_INT >= 23) {
         allowed = Settings.System.canWrite(this);
      }
      return allowed;
   }

   /**
    * phone is TELEPHONY_SERVICE and 0 is PHONE_TYPE_NONE. A device without telephony, such as a
    * wifi-only tablet, gives false; a missing manager counts as a phone.
    */
   private boolean isPhoneDevice() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * mounted is Environment.MEDIA_MOUNTED; read-only or removed storage gives false.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * With the refresh item present its action view is expanded and no request stays pending;
    * without it the request is remembered in refreshSpinning for onCreateOptionsMenu.
    */
   private void startRefreshSpinner() {
      boolean pending;
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      } else {
         pending = true;
      }
      this.refreshSpinning = pending;
   }

   /**
    * The pending request is cleared even when the item is absent.
    */
   private void stopRefreshSpinner() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      this.refreshSpinning = false;
   }

   /**
    * Saves scroll and playlist position each time the screen leaves the foreground;
    * retainingInstance is reset here and set again by onRetainCustomNonConfigurationInstance.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * Writes the keys that onCreate reads back. The pending item is written only while a lookup is
    * pending, and the dialog's scroll offset only while it shows; otherwise that key is absent and
    * onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle savedState) {
      super.onSaveInstanceState(savedState);
      if (this.infoItem != null) {
         savedState.putParcelable("GettingTrackInfo", this.infoItem);
      }
      savedState.putString("LastBad7Html", this.lastFailedUrl);
      savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      savedState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedState.putString("TrackInfoYear", this.trackInfoYear);
      savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      savedState.putBoolean("NeedRefreshAction", this.needRefresh);
      savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      savedState.putString("StatusText", this.statusText);
   }

   /**
    * Named preferences file holding the shuffle and repeat modes; the list position uses the
    * activity's own getPreferences file instead.
    */
   private SharedPreferences getAppPreferences() {
      return this.getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored preference wins, defaulting to OFF when nothing is stored. The playlist's mode,
    * then the service's, then OFF are used only when no preferences object is available.
    */
   private Playlist.RepeatMode resolveRepeatMode() {
      Playlist.RepeatMode mode = this.getSavedRepeatMode();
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

   private Playlist.ShuffleMode resolveShuffleMode() {
      Playlist.ShuffleMode mode = this.getSavedShuffleMode();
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

   /**
    * valueOf throws IllegalArgumentException if the stored text names no RepeatMode constant; the
    * same holds for the shuffle mode below.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      SharedPreferences preferences = this.getAppPreferences();
      return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences preferences = this.getAppPreferences();
      return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Scrolls to the first fully visible row recorded by saveListPosition, or to row 0 when nothing
    * is stored.
    */
   private void restoreListPosition() {
      SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
         int position = preferences.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(position);
         }
      }
   }

   /**
    * findFirstCompletelyVisibleItemPosition returns -1 when no row fits entirely, for example with
    * an empty list, so 0 is stored instead. With a playlist its state name and current index are
    * stored as well.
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
    * True only when the service holds a playlist that isSameAs this one; many screen updates are
    * skipped while another playlist is playing.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Null or empty text shows nothing. The toast is created once with empty text and reused, so
    * repeated taps update the visible message.
    */
   private void showMessage(String msg) {
      if (msg != null && msg.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
         }
      }
   }

   @Override
   protected boolean isParentReachable() {
      return Audio110189.parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Yields audio_event: the literal is lowercased and given the suffix.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio110189_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * -1 for the toolbar color means no swatch, so the controls keep their background; the theme
    * color goes to applyThemeColors, where -1 again means derive from the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
      int newToolbarColor = toolbarColor;
      int newThemeColor = themeColor;
      if (newToolbarColor != -1) {
         this.toolbarColor = newToolbarColor;
         LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }
      this.applyThemeColors(newThemeColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * color == -1 derives the accent color from the toolbar theme. If that theme attribute is
    * missing, the accent keeps its previous value.
    */
   private void applyThemeColors(int color) {
      if (color == -1) {
         int colorAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
         if (colorAttr != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, colorAttr));
            this.accentColor = color;
         }
      } else {
         this.accentColor = color;
      }
      // secondaryColor starts equal to the accent and is replaced by the theme's secondary color
      // when the toolbar theme resolves. The accent tints transport buttons and texts; the
      // secondary color tints the two mode indicators, which the indicator updates recolor when a
      // mode is active.
      this.secondaryColor = this.accentColor;
      int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (theme != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, theme), this.accentColor);
      }
      ImageView playImage = this.findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseImage = this.findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTextView = this.findViewById(R.id.track_title);
      if (trackTextView != null) {
         trackTextView.setTextColor(this.accentColor);
      }
      TextView currentTimeText = this.findViewById(R.id.time_current);
      if (currentTimeText != null) {
         currentTimeText.setTextColor(this.accentColor);
      }
      ImageView prevImage = this.findViewById(R.id.prev);
      if (prevImage != null) {
         prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextImage = this.findViewById(R.id.next);
      if (nextImage != null) {
         nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleImage = this.findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTimeText = this.findViewById(R.id.time_total);
      if (totalTimeText != null) {
         totalTimeText.setTextColor(this.accentColor);
      }
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Builds the two managed dialogs. The platform keeps a created dialog per id until removeDialog
    * and calls onPrepareDialog before every showing, so content and lookups live there. Other ids
    * go to the base class.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case TRACK_INFO_DIALOG: {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo, so a later save records that no info is
            // showing.
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  Audio110189.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Audio110189.this.showingTrackInfo = false;
               }
            }).create();
            break;
         }
         case INFO_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Backing out of the progress dialog cancels the lookup and forgets the pending item,
            // and removeDialog drops the kept dialog. With no task running the cancel does nothing
            // more.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if (Audio110189.this.infoTask != null) {
                     Audio110189.this.infoTask.cancel(true);
                     Audio110189.this.infoTask = null;
                     Audio110189.this.infoItem = null;
                     Audio110189.this.removeDialog(INFO_DIALOG);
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

   /**
    * For TRACK_INFO_DIALOG it fills the inflated view from the trackInfo fields; for INFO_DIALOG
    * it starts the lookup for infoItem, chosen by the item's kind.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      Audio110189 activity = this;
      super.onPrepareDialog(id, dialog);
      if (id == TRACK_INFO_DIALOG) {
         // Filling is skipped when the flag says no info is showing or the view has not been
         // inflated.
         if (!activity.showingTrackInfo || activity.trackInfoView == null) {
            return;
         }
         TextView titleText = activity.trackInfoView.findViewById(R.id.title_text);
         if (titleText != null) {
            // A null or empty title falls back to the track_has_no_title text.
            if (activity.trackInfoTitle == null || activity.trackInfoTitle.length() <= 0) {
               titleText.setText(activity.getString(R.string.track_has_no_title));
            } else {
               titleText.setText(activity.trackInfoTitle);
            }
         }
         View artistHeading = activity.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = activity.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = activity.trackInfoView.findViewById(R.id.artist_text);
         // Each section is a heading, a divider line and a text; all three become visible with a
         // non-empty value and GONE otherwise. After fillTrackInfo, artist, album and year are
         // empty, so they stay hidden for streams.
         if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
               artistText.setText(activity.trackInfoArtist);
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
         View albumHeading = activity.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = activity.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = activity.trackInfoView.findViewById(R.id.album_text);
         if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
               albumText.setText(activity.trackInfoAlbum);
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
         View yearHeading = activity.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = activity.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = activity.trackInfoView.findViewById(R.id.year_text);
         if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
               yearText.setText(activity.trackInfoYear);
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
         View shoutcastHeading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = activity.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = activity.trackInfoView.findViewById(R.id.shoutcast_text);
         if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
               shoutcastText.setText(activity.trackInfoShoutcast);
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
         View descriptionHeading = activity.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = activity.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = activity.trackInfoView.findViewById(R.id.description_text);
         if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
               descriptionText.setText(activity.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // The saved offset is applied through post so it runs after the text has been laid
               // out; it is applied only when there is a description to scroll.
               final ScrollView scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Audio110189.this.trackInfoScrollY);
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
            if (descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }
      } else if (id == INFO_DIALOG) {
         // Live streams use a metadata fetch, assets an asset file descriptor, and everything else
         // a stream info task. With no item, the dialog is removed through the handler.
         final AudioItem pa = activity.infoItem;
         if (pa != null) {
            if (pa.type.isLiveStream()) {
               // A stream whose uri is the last failed one is not fetched again; its dialog shows
               // the item's text without status.
               if (activity.isNewFailedUrl(pa.uri)) {
                  activity.infoItem = pa;
                  MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio110189_StreamInfoListener(activity, pa));
                  // The task is stored so cancelling the progress dialog can stop it.
                  activity.infoTask = fetchTask;
                  fetchTask.execute(new String[]{pa.uri});
                  return;
               }
               activity.showTrackInfo(pa, StreamInfo.empty());
               return;
            }
            activity.infoItem = pa;
            if (pa.isAsset()) {
               AssetInfoTask asinfoTask = new AssetInfoTask(new Audio110189_TrackInfoListener(activity, pa));
               activity.infoTask = asinfoTask;
               try {
                  String uri = pa.uri;
                  String folder = activity.playlist != null ? activity.playlist.folder : null;
                  // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                  // opens a.mp3 directly.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  asinfoTask.execute(new AssetFileDescriptor[]{activity.getAssets().openFd(path)});
                  return;
               } catch (IOException ex) {
                  ex.printStackTrace();
                  activity.infoTask = null;
                  activity.infoItem = null;
                  if (activity.handler != null) {
                     activity.handler.post(new Audio110189_ItemInfoRunnable(activity, pa));
                  }
                  return;
               }
            }
            StreamInfoTask sinfoTask = new StreamInfoTask(new Audio110189_TrackInfoListener(activity, pa));
            activity.infoTask = sinfoTask;
            sinfoTask.execute(new String[]{pa.uri});
            return;
         }
         // Posting defers the removal until after the current prepare call returns.
         if (activity.handler != null) {
            activity.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio110189.this.removeDialog(INFO_DIALOG);
               }
            });
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
   }

   /**
    * Only for expandable playlists: the ad is refreshed and the manager's saved status picks the
    * next step. EXPANDED starts a new expansion and SAVED a load accepting a copy up to one day
    * old; other statuses change nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio110189_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(AlarmManager.INTERVAL_DAY);
         }
      }
   }

   /**
    * Rebinds what onStop released: the audio service unless bound or a bind is outstanding, the
    * cache service whenever unbound, and each receiver whose field is null. Flag 1 is
    * BIND_AUTO_CREATE, so binding creates a service that is not running yet.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioServiceConnection, 1);
      }
      if (!this.cacheBound) {
         this.bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, 1);
      }
      if (this.audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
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
         IntentFilter intentFilter3 = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
         intentFilter3.addAction("com.NorveNia.SetRingtoneService.ERROR");
         intentFilter3.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
         }
      }
      if (this.playlistReceiver == null) {
         IntentFilter intentFilter4 = new IntentFilter("com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter4.addAction("com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter4.addAction("com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter4.addAction("com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter4.addAction("com.NorveNia.Audio110189.PlaylistManager.broadcast.ERROR");
         intentFilter4.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
         }
      }
      // When the service is not yet known this shows the idle state; onServiceConnected refreshes
      // it.
      this.updateProgressBar();
   }

   /**
    * reqCode is the menu request code: 1 ringtone, 2 notification, 3 alarm, mapped to sound
    * types 1, 2, 4. trackIndex is the track index. Both are kept in fields until the permission
    * result returns.
    */
   private void setRingtoneWithPermission(int reqCode, int trackIndex) {
      int requestCode = reqCode;
      int index = trackIndex;
      this.permissionRequestCode = requestCode;
      this.pendingTrackIndex = index;
      // 0 is PERMISSION_GRANTED, so with storage access the sound is set at once, request codes 1,
      // 2 and 3 becoming sound types 1, 2 and 4, and the pending fields are cleared.
      if (!(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)) {
         switch (requestCode) {
            default: {
               break;
            }
            case 1: {
               this.setAsSound(index, 1);
               break;
            }
            case 2: {
               this.setAsSound(index, 2);
               break;
            }
            case 3: {
               this.setAsSound(index, 4);
               break;
            }
         }
         this.permissionRequestCode = -1;
         this.pendingTrackIndex = -1;
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
         this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               switch (which) {
                  default: {
                     Audio110189.this.permissionRequestCode = -1;
                     Audio110189.this.pendingTrackIndex = -1;
                     return;
                  }
                  case -1: {
                     ActivityCompat.requestPermissions(Audio110189.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio110189.this.permissionRequestCode);
                     return;
                  }
                  case -2: {
                     Audio110189.this.permissionRequestCode = -1;
                     Audio110189.this.pendingTrackIndex = -1;
                     return;
                  }
               }
            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio110189.this.permissionRequestCode = -1;
               Audio110189.this.pendingTrackIndex = -1;
            }
         });
      } else {
         // Otherwise the request goes straight to the system, and the answer arrives in
         // onRequestPermissionsResult with the same code.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
   }

   /**
    * Stores the pending request and asks through a dialog. The positive button opens the system's
    * manage-write-settings screen for this package with request code 50, and onActivityResult
    * resumes from there; the negative button or cancel clears the pending fields.
    */
   private void requestWriteSettingsPermission(int reqCode, int trackIndex) {
      int requestCode = reqCode;
      int index = trackIndex;
      this.permissionRequestCode = requestCode;
      this.pendingTrackIndex = index;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
               default: {
                  Audio110189.this.permissionRequestCode = -1;
                  Audio110189.this.pendingTrackIndex = -1;
                  return;
               }
               case -1: {
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.NorveNia"));
                  Audio110189.this.startActivityForResult(intent, 50);
                  return;
               }
               case -2: {
                  Audio110189.this.permissionRequestCode = -1;
                  Audio110189.this.pendingTrackIndex = -1;
                  return;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            Audio110189.this.permissionRequestCode = -1;
            Audio110189.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * One click listener serves both buttons, told apart by which.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Shows pause only when isPlaying is true and the service plays this playlist, and play
    * otherwise. Example: with the service playing another playlist, the play button stays visible
    * here.
    */
   private void updatePlayPauseVisibility(boolean isPlaying) {
      boolean playing = isPlaying;
      boolean show = true;
      if (!playing || !this.isPlayingThisPlaylist()) {
         show = false;
      }
      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (show) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (show) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   @Override
   public void onActivityResult(int reqCode, int resCode, Intent data) {
      Intent intent = data;
      int resultCode = resCode;
      int requestCode = reqCode;
      // Code 50 comes back from the write-settings screen. If writing is now allowed and a request
      // is pending, it resumes through setRingtoneWithPermission, which still checks storage
      // access; otherwise the pending request is dropped.
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
      int requestCode;
      // Codes 1 to 3 come from setRingtoneWithPermission and map to sound types 1, 2 and 4. An
      // empty grantResults, as when the request is interrupted, or a refusal sets nothing. The
      // pending fields are cleared for every code.
      switch (requestCode = reqCode) {
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingTrackIndex, 1);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingTrackIndex, 2);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingTrackIndex, 4);
            }
            break;
         }
      }
      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being retained across a configuration change; onPause resets
      // the mark.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Releases what onStart acquired, in order: the expandable playlist is saved, the sync task is
    * cancelled before the cache service goes away, both services are unbound, and the receivers
    * are unregistered and nulled so onStart registers fresh ones. View references are dropped so
    * they are looked up again, and the spinner stops.
    */
   @Override
   public void onStop() {
      super.onStop();
      // The playlist is not saved while the manager is busy, so a running save or expansion does
      // not overwrite it.
      if (this.playlistExpandable && !Audio110189_PlaylistManager.isBusySaving(this)) {
         this.savePlaylistToCache();
      }
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      if (this.serviceBound) {
         // bindRequested is cleared with serviceBound so the next onStart binds again.
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }
      if (this.cacheBound) {
         this.unbindService(this.cacheServiceConnection);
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
      this.stopRefreshSpinner();
   }

   @Override
   public void onDestroy() {
      // Cancels a running lookup and drops the pending item and the service reference before the
      // base class finishes.
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }
      this.infoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar with its icon.
      if (this.shareMenuEnabled) {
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
      // The refresh item exists only while needRefresh is set; its reference is kept for the
      // spinner, and a spinner requested before the menu existed starts now.
      if (this.needRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.refreshSpinning) {
            this.startRefreshSpinner();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the radio items matching the resolved modes before the menu shows: any mode other
      // than SEQUENTIAL checks shuffle on, and repeat defaults to off unless it is ONE_TRACK or
      // ALL_TRACKS.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleSub = shuffleItem.getSubMenu();
         if (shuffleSub != null) {
            MenuItem modeItem = shuffleSub.findItem(this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatSub = repeatItem.getSubMenu();
         if (repeatSub != null) {
            int checkedId = R.id.repeat_mode_off;
            switch (this.resolveRepeatMode()) {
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
            MenuItem modeItem = repeatSub.findItem(checkedId);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      MenuItem item = menuItem;
      boolean handled;
      switch (item.getItemId()) {
         // This item always answers with the no_current_track toast.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         // The list position is saved before expansion so refreshAdapter can restore it when the
         // expanded playlist arrives.
         case R.id.refresh: {
            this.saveListPosition();
            this.expandPlaylist();
            Audio110189.getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         // Repeat items count as handled only with a playlist; otherwise they fall through to the
         // base class.
         case R.id.repeat_mode_all: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         }
         case R.id.repeat_mode_off: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         }
         case R.id.repeat_mode_single: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         }
         // With a track in the service, listening_to wraps its now-playing text unless that text
         // is empty or equals no_track, and a remote item's uri follows after a space. Without a
         // service track, the playlist's current item goes through buildNowPlayingText. If nothing
         // was built, the text names the theme from ThemeColors.
         case R.id.share: {
            String msgText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
               String trackTitle = this.audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                  msgText = this.getString(R.string.listening_to, trackTitle);
               }
               AudioItem playingItem = this.audioService.getCurrentItem();
               if (playingItem != null && playingItem.isRemote()) {
                  if (msgText.length() > 0) {
                     msgText = msgText + " ";
                  }
                  msgText = msgText + playingItem.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               msgText = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }
            String shareText = msgText.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appId)) : msgText;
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
      // Items not handled above go to the base class.
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Routes the control bar's buttons by view id. Play hands the activity's playlist to the
    * service and sends the play action with the playlist's current index, or 0 without a playlist.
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
               Audio110189.getEventName();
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
            // While the service plays this playlist it moves tracks itself; otherwise only the
            // activity's playlist index moves and the list redraws to show the new selection.
            // Without a playlist a toast reports it.
            if (this.isPlayingThisPlaylist()) {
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
            if (this.isPlayingThisPlaylist()) {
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
            // The indicator toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, each with a toast.
            if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            switch (this.resolveRepeatMode()) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0) {
         return;
      }
      this.playTrackAt(position);
      Audio110189.getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * The group id names the action and the item id carries the row position; onContextItemSelected
    * decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share, each
    * added only when its flag allows. An invalid position adds nothing.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
      ContextMenu menu2 = menu;
      int position = pos;
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem audioItem = this.playlist.getItem(position);
         if (audioItem != null) {
            menu2.setHeaderTitle(audioItem.title);
            menu2.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu2.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Ringtone also requires a telephony-capable device.
         if (this.ringtoneAllowed && isPhoneDevice()) {
            menu2.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationAllowed) {
            menu2.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmAllowed) {
            menu2.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareAllowed) {
            menu2.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Decodes the item id as the row position and the group as the action. An id of -1 and unknown
    * groups go to the base class; every handled group returns true, even when a flag or null check
    * made it do nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      if (groupId != 6) {
         Intent intent = null;
         Intent cacheIntent;
         boolean playlistChanged = false;
         switch (groupId) {
            case 1: {
               // Sound entries check the write-settings permission first; when it is missing,
               // requestWriteSettingsPermission asks and resumes later.
               if (this.ringtoneAllowed) {
                  if (this.canWriteSettings()) {
                     this.setRingtoneWithPermission(1, position);
                  } else {
                     this.requestWriteSettingsPermission(1, position);
                  }
               }
               break;
            }
            case 2: {
               if (this.notificationAllowed) {
                  if (this.canWriteSettings()) {
                     this.setRingtoneWithPermission(2, position);
                  } else {
                     this.requestWriteSettingsPermission(2, position);
                  }
               }
               break;
            }
            case 3: {
               if (this.alarmAllowed) {
                  if (this.canWriteSettings()) {
                     this.setRingtoneWithPermission(3, position);
                  } else {
                     this.requestWriteSettingsPermission(3, position);
                  }
               }
               break;
            }
            // Shares the chosen row's text rather than the playing track's.
            case 4: {
               if (this.shareAllowed) {
                  if (this.playlist != null) {
                     AudioItem sharedItem = this.playlist.getItem(position);
                     if (sharedItem != null) {
                        String subj = this.buildNowPlayingText(sharedItem);
                        if (subj.length() == 0) {
                           subj = this.getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", subj);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     this.startActivity(intent);
                  }
               }
               break;
            }
            // Downloads the track and plays it when done. A PendingIntent for AudioService's play
            // action carries the position, playlist id, manager key prefix, title and a nested
            // PendingIntent for reloading the playlist. Each PendingIntent gets a fresh
            // IdGenerator request code, since PendingIntents differing only in extras would
            // otherwise be matched to an existing one.
            case 11: {
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  // Only cacheable, non-live items can be downloaded.
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     int requestCode = IdGenerator.next();
                     Playlist pl = this.playlist;
                     String itemTitle = audioItem.title;
                     Intent autoPlayIntent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
                     autoPlayIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", position);
                     autoPlayIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                     if (pl != null) {
                        autoPlayIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", pl.id);
                     }
                     autoPlayIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", Audio110189_PlaylistManager.keyPrefix());
                     if (itemTitle != null && !itemTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.NorveNia.extra.TITLE", itemTitle);
                     }
                     Intent playlistLoadIntent = Audio110189_PlaylistManager.createLoadIntent(this, "Audio110189_playlist.json");
                     autoPlayIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                     PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                     if (pi != null) {
                        // A bound cache service takes the download directly; otherwise the same
                        // request goes out as a DOWNLOAD intent with the autoplay PendingIntent
                        // attached.
                        if (this.cacheService != null) {
                           this.cacheService.startDownload(audioItem.uri, false, true, pi);
                        } else {
                           intent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
                           intent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", pi);
                           this.startService(intent);
                        }
                        Audio110189.getEventName();
                        this.getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            }
            // Plain download without autoplay, by direct call or intent as above.
            case 12: {
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri);
                     } else {
                        intent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
                        this.startService(intent);
                     }
                  }
               }
               break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
               if (this.playlist != null && this.cacheService != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null) {
                     this.cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
               this.playTrackAt(position);
               Audio110189.getEventName();
               this.getActivityTitleForAnalytics();
               break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; trackIndex is reset and prepare(false) called before the action
            // is sent.
            case 16: {
               if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.trackIndex = 0;
                  this.audioService.prepare(false);
                  cacheIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(cacheIntent);
               }
               break;
            }
            case 17: {
               if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.trackIndex = 0;
                  this.audioService.prepare(false);
                  cacheIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(cacheIntent);
               }
               break;
            }
            // For this playlist's current track it seeks to 0 and, with a bound cache service,
            // sets that uri's item limit to 0; for other rows only the limit is set, and only with
            // a bound cache service. The list redraws when anything changed.
            case 18: {
               if (this.audioService != null && this.playlist != null) {
                  if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                     this.audioService.trackIndex = 0;
                     this.audioService.prepare(false);
                     this.audioService.seekTo(0);
                     if (this.cacheService != null) {
                        this.cacheService.setItemLimit(this.playlist.getUri(position), 0);
                     }
                     playlistChanged = true;
                  } else if (this.cacheService != null) {
                     this.cacheService.setItemLimit(this.playlist.getUri(position), 0);
                     playlistChanged = true;
                  }
                  if (playlistChanged) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            // Deletes the row's cached file, directly or through a DELETE intent.
            case 19: {
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null) {
                     if (this.cacheService != null) {
                        this.cacheService.deleteItem(audioItem.uri);
                     } else {
                        intent = new Intent("com.NorveNia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.NorveNia.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                     }
                  }
               }
               break;
            }
            default: {
               return super.onContextItemSelected(item);
            }
         }
      } else if (this.playlist != null) {
         AudioItem audioItem = this.playlist.getItem(position);
         if (audioItem != null) {
            this.infoItem = audioItem;
            this.showDialog(INFO_DIALOG);
         }
      }
      return true;
   }

   /**
    * Resyncs the control bar with the service; the seek bar is looked up every time because onStop
    * drops the reference. For this playlist's playback it sets the range to the duration, the
    * title when none is shown, both times and the position, and restarts progressUpdater while
    * playing. Otherwise the bar is disabled and reset, times read 0:00, the title shows no_track,
    * blinking stops and the list redraws.
    */
   private void updateProgressBar() {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title comes from the service only when no title view is cached, nothing was
               // shown yet, or it still reads no_track, so text set by the receiver, such as an
               // error, is kept.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  setTrackTitle(this.audioService.getNowPlayingText());
               }
               int time = this.audioService.getPosition();
               // -1 from the service means no position, so the bar and text show zero.
               if (time != -1) {
                  this.seekBar.setProgress(time);
                  setCurrentTimeText(TimeFormatter.format(time));
               } else {
                  this.seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int total = this.audioService.getDuration();
               if (total != -1) {
                  setTotalTimeText(TimeFormatter.format(total));
               } else {
                  setTotalTimeText("0:00");
               }
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }
            // Set on every call. Only changes from the user count: they seek when this playlist is
            // playing and update the time text in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progValue, boolean fromUser) {
                  int progress = progValue;
                  if (fromUser && Audio110189.this.audioService != null) {
                     if (Audio110189.this.isPlayingThisPlaylist()) {
                        Audio110189.this.audioService.seekTo(progress);
                     }
                     Audio110189.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            // Play and pause follow the live playing state.
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
            return;
         }
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseVisibility(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         stopTitleBlink();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Stops only when the time view is known, then forces it visible because the last tick may have
    * hidden it.
    */
   private void stopTitleBlink() {
      if (this.titleBlinker != null && this.timeCurrentView != null) {
         this.titleBlinker.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Background pass that brings each playlist item's cache entry in line with the files on disk
    * and with playback. The loops test isCancelled before each item, so onStop's cancel stops it
    * between items, and the returned flag tells onPostExecute whether the list needs redrawing.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio110189 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.owner.playlist;
         boolean updated = false;
         AudioCacheService cache = this.owner.cacheService;
         if (currentPlaylist != null && cache != null) {
            // With isCacheEnabled false every file check below counts as missing, so cached flags
            // are cleared and downloaded entries drop to NONE.
            boolean wifiCaching = CachePrefs.isCacheEnabled();
            boolean cellularCaching = CachePrefs.isAutoDownloadEnabled();
            if (this.owner.audioService != null) {
               Audio110189 activity = this.owner;
               boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When another playlist is playing, items are compared with AudioItem.empty();
               // isCurrent then matters nowhere below, because each use also requires playingThis.
               AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int cnt = this.owner.playlist.size();
               for (int i = 0; i < cnt && !this.isCancelled(); i++) {
                  AudioItem audioItem = this.owner.playlist.getItem(i);
                  if (audioItem != null) {
                     String format = audioItem.uri;
                     boolean isCurrent = audioItem.isSameAs(current);
                     if (cache.containsItem(format)) {
                        CacheItem cacheItem = cache.getItem(format);
                        // A flagged entry whose file is gone, or with caching disabled, loses its
                        // flag. An unflagged DOWNLOADED entry gains the flag if its file exists
                        // and otherwise returns to NONE; both count as an update.
                        if (cacheItem.cached) {
                           if ((wifiCaching && this.cachedFileExists(cache, cacheItem.fileName)) == false) {
                              cache.setItemFlag(format, false);
                              updated = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if ((wifiCaching && this.cachedFileExists(cache, cacheItem.fileName)) != false) {
                              cache.setItemFlag(format, true);
                           } else {
                              cache.setItemStatus(format, CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading when isAutoDownloadEnabled is true and
                        // the item is cacheable and not live. PLAYING or STREAMING left on any row
                        // other than the service's current one becomes STOPPED.
                        if (cellularCaching && state == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                              cache.download(audioItem.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                           cache.setItemStatus(format, CacheItem.CacheState.STOPPED);
                           updated = true;
                        }
                     }
                     // The current row takes the service's state: STREAMING or PLAYING while
                     // playing, PAUSED when paused; a stopped service leaves the entry as it is.
                     if (playingThis && isCurrent) {
                        if (this.owner.audioService.isPlaying()) {
                           cache.setItemStatus(format, this.owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                           updated = true;
                        } else if (this.owner.audioService.isPaused()) {
                           cache.setItemStatus(format, CacheItem.CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file checks run.
               Audio110189 activity2 = this.owner;
               int cnt2 = activity2.playlist.size();
               for (int i = 0; i < cnt2 && !this.isCancelled(); i++) {
                  AudioItem audioItem = this.owner.playlist.getItem(i);
                  if (audioItem != null) {
                     String format = audioItem.uri;
                     if (cache.containsItem(format)) {
                        CacheItem cacheItem = cache.getItem(format);
                        if (cacheItem.cached) {
                           if ((wifiCaching && this.cachedFileExists(cache, cacheItem.fileName)) == false) {
                              cache.setItemFlag(format, false);
                              updated = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if ((wifiCaching && this.cachedFileExists(cache, cacheItem.fileName)) != false) {
                              cache.setItemFlag(format, true);
                           } else {
                              cache.setItemStatus(format, CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }
                     }
                  }
               }
            }
         } else if (this.owner.playlist != null) {
            AudioCacheService audioCacheService = this.owner.cacheService;
         }
         return updated;
      }

      /**
       * Same rule as cacheFileExists, but against the cache the task captured.
       */
      private boolean cachedFileExists(AudioCacheService cache, String path) {
         return path != null && path.length() > 0 && new File(cache.getItemPath(path)).exists();
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // The result is the boxed flag from doInBackground; a cancelled task or unchanged entries
         // leave the list as it is.
         Boolean updated = (Boolean) result;
         if (!this.isCancelled() && updated && this.owner.recyclerView != null) {
            RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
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
    * Applies playback broadcasts to the control bar, but only while the service plays this
    * playlist; broadcasts for other playback are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio110189.this.isPlayingThisPlaylist()) {
            return;
         }
         if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.NorveNia.extra.STATE");
            intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
               // Preparing shows the new title and the pause button, stops blinking and zeroes the
               // progress.
               case Preparing: {
                  if (Audio110189.this.audioService != null) {
                     Audio110189.this.setTrackTitle(Audio110189.this.audioService.getNowPlayingText());
                  }
                  Audio110189.this.updatePlayPauseVisibility(true);
                  Audio110189.this.stopTitleBlink();
                  if (Audio110189.this.seekBar != null) {
                     Audio110189.this.seekBar.setProgress(0);
                  }
                  Audio110189.this.setCurrentTimeText("0:00");
                  break;
               }
               // Stopped resets the progress, shows play and clears the title unless it already
               // reads no_track.
               case Stopped: {
                  Audio110189.this.resetProgress();
                  Audio110189.this.updatePlayPauseVisibility(false);
                  Audio110189.this.stopTitleBlink();
                  if (Audio110189.this.statusText != null && !Audio110189.this.statusText.equals(Audio110189.this.getString(R.string.no_track))) {
                     Audio110189.this.setTrackTitle("");
                  }
                  break;
               }
               // Playing runs the full refresh, which restarts the once-a-second updater.
               case Playing: {
                  Audio110189.this.updateProgressBar();
                  Audio110189.this.updatePlayPauseVisibility(true);
                  Audio110189.this.stopTitleBlink();
                  break;
               }
               // Paused shows play and starts blinking the time.
               case Paused: {
                  Audio110189.this.updatePlayPauseVisibility(false);
                  Audio110189.this.startTitleBlink();
                  break;
               }
               default: {
                  break;
               }
            }
            // Every state change redraws the rows so their state markers follow.
            RecyclerView.Adapter adapter = Audio110189.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio110189.this.seekBar != null) {
               // The seek position extra defaults to 0.
               int offsetPos = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
               Audio110189.this.seekBar.setProgress(offsetPos);
               Audio110189.this.setCurrentTimeText(TimeFormatter.format(offsetPos));
            }
         } else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. Non-empty text while the service is stopped is blanked
            // unless the title reads no_track, matching the Stopped branch; for example, a stopped
            // service still showing a track title gets an empty title.
            if (text != null && text.length() != 0) {
               if (Audio110189.this.audioService != null && Audio110189.this.audioService.getState() == AudioService.PlaybackState.Stopped
                     && Audio110189.this.statusText != null && !Audio110189.this.statusText.equals(Audio110189.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Audio110189.this.getString(R.string.no_track);
            }
            Audio110189.this.setTrackTitle(text);
         } else if (!"com.NorveNia.broadcast.TRACK_CHANGED".equals(action) && "com.NorveNia.broadcast.ERROR".equals(action)) {
            String errMsgText = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
            if (errMsgText != null) {
               Audio110189.this.setTrackTitle(errMsgText);
            }
         }
      }
   }

   /**
    * Takes results from the playlist manager service. Loaded and expanded playlists come from its
    * static holder and replace the activity's playlist; a missing saved playlist starts an
    * expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean playingThis = true;
         String action = intent.getAction();
         if ("com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // playingThis is decided before the swap: false without a service or when the service
            // holds a playlist other than the old one, true when the service has no playlist yet.
            if (Audio110189.this.audioService == null || Audio110189.this.audioService.getPlaylist() != null && !Audio110189.this.audioService.getPlaylist().isSameAs(Audio110189.this.playlist)) {
               playingThis = false;
            }
            // Modes are resolved before the swap so the stored shuffle and repeat settings
            // override those in the loaded playlist.
            Playlist.RepeatMode repeatMode = Audio110189.this.resolveRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio110189.this.resolveShuffleMode();
            Playlist pl = Audio110189_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               Audio110189.this.playlist = pl;
               Audio110189.this.playlist.repeatMode = repeatMode;
               Audio110189.this.playlist.shuffleMode = shuffleMode;
               Audio110189.this.syncPlaylistFromService(Audio110189.this.playlist);
               Audio110189.this.refreshAdapter();
               Audio110189.this.updateModeIndicators();
               // The loaded playlist is written back to the cache file right away.
               Audio110189.this.savePlaylistToCache();
               // playingThis implies a non-null service here, because a null service forces it to
               // false.
               if (playingThis) {
                  Audio110189.this.audioService.setPlaylist(Audio110189.this.playlist);
                  Audio110189.this.audioService.trackIndex = 0;
               }
               Audio110189.this.updateProgressBar();
               // A paused service on this playlist starts the blinking time again after the
               // refresh.
               if (Audio110189.this.audioService != null && Audio110189.this.isPlayingThisPlaylist() && Audio110189.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio110189.this.startTitleBlink();
               }
            }
         } else if ("com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was usable, so it is built from the arrays instead.
            Audio110189.this.expandPlaylist();
         } else if ("com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audio110189.this.audioService == null || Audio110189.this.audioService.getPlaylist() != null && !Audio110189.this.audioService.getPlaylist().isSameAs(Audio110189.this.playlist)) {
               playingThis = false;
            }
            Playlist.RepeatMode repeatMode = Audio110189.this.resolveRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio110189.this.resolveShuffleMode();
            Playlist pl = Audio110189_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               Audio110189.this.playlist = pl;
               Audio110189.this.playlist.repeatMode = repeatMode;
               Audio110189.this.playlist.shuffleMode = shuffleMode;
               Audio110189.this.syncPlaylistFromService(Audio110189.this.playlist);
               Audio110189.this.refreshAdapter();
               Audio110189.this.updateModeIndicators();
               if (playingThis) {
                  Audio110189.this.audioService.setPlaylist(Audio110189.this.playlist);
                  Audio110189.this.audioService.trackIndex = 0;
               }
            }
            // The spinner stops whether or not a playlist came back.
            Audio110189.this.stopRefreshSpinner();
         } else if (!"com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.NorveNia.Audio110189.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
               // changes anything here.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING: {
                     Audio110189.this.stopRefreshSpinner();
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

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action) || "com.NorveNia.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }
}
