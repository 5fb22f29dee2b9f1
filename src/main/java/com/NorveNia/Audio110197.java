/*
 * Runs an audio section screen: a RecyclerView playlist plus player controls that drive a
 * separately running AudioService through intents and a bound reference, with an AudioCacheService
 * bound for downloads. onCreate builds the controls and either builds the playlist from resource
 * arrays or asks the section's playlist manager service to load or expand it; the results arrive
 * as local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, onServiceConnected reconciles the activity's playlist with the
 * service's, and onStop saves, unbinds and unregisters, so the bound references are only usable
 * between those calls. Track info comes through managed dialogs, ringtone setting passes a
 * write-settings then storage permission chain, and shuffle and repeat modes persist in shared
 * preferences.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Shows the audio playlist of this section together with the player controls.
 */
public class Audio110197 extends AndromoActivity 
  implements 
    View.OnClickListener, 
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  //========================================================================================================
  // Members
  //========================================================================================================

  private static boolean showControls = true;

  /**
   * A single checker is shared by every instance of this screen; isParentReachable asks it, with
   * the "material" argument, whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * The playlist currently displayed.
   */
  private Playlist playlist;
  
  /**
   * The playlist manager receiver.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * The setRingtone receiver.
   */
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * The audio service receiver. 
   */
  private AudioServiceReceiver audioServiceReceiver;
  
  /**
   * The audio service object.
   */
  private AudioService audioService;
  /**
   * serviceBinding is set when bindService is called and serviceBound only once onServiceConnected
   * runs, so onStart does not issue a second bind while the first is still in flight; onStop
   * clears both after unbinding.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  private ServiceConnection audioConnection = new ServiceConnection() {
     // Called when the connection with the service is established
     @Override
     public final void onServiceConnected(ComponentName className, IBinder service) {
       // The binder exposes the service through serviceRef, and the result may still be null,
       // which is why the steps below check audioService before each use.
       audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
       serviceBound = true;
       
       // Show the player title, play position, duration etc.
       updatePlaybackUi();
       if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
         startBlinking();
       }

       // If the service's playlist is null or empty, hand it the activity's playlist.
       // If it holds an equal playlist, take the service's copy instead.
       if (playlist != null && audioService != null) {
         // Three outcomes: a non-empty service playlist that isSameAs ours replaces the activity's
         // copy, so the rows and the service share one object and its current index; a non-empty
         // but different service playlist is left alone, so the service keeps playing its own
         // list; a null or empty one receives the activity's playlist. Both hand-over branches
         // reset trackIndex and call prepare(false).
         Playlist p = audioService.getPlaylist();
         if (p != null && p.size() != 0) {
           if (playlist.isSameAs(p)) {
             playlist = p;

             audioService.trackIndex = 0;
             audioService.prepare(false);

             // The adapter still holds the activity's former object, so it is pointed at the
             // service's copy to render the same current-track state.
             PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
             if (plAdapter != null) {
               plAdapter.setPlaylist(p);
             }
           }
         } else {
           audioService.setPlaylist(playlist);
           audioService.trackIndex = 0;
           audioService.prepare(false);
         }

         // Start playing the requested track
         if (autoPlayTrack >= 0) {
           // A requested track wins over a pending refresh, and both markers are cleared
           // afterwards so a later reconnect does not start playback again; for example, a launch
           // intent with AutoPlayTrack 2 plays track 2 here when refreshList ran before any
           // service was bound.
           playTrack(autoPlayTrack);
           autoPlayTrack = -1;
           refreshPending = false;
         } else if (refreshPending) {
           playTrack(0);
           refreshPending = false;
         }
       }
       
       // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
       // the service's modes, which are only reachable once it is bound.
       updateModeIcons();
     }

     // Called when the connection with the service disconnects unexpectedly
     @Override
     public final void onServiceDisconnected(ComponentName className) {
       // Only serviceBound is cleared; audioService and serviceBinding are left as they are.
       serviceBound = false;
     }
   };

   /**
    * The audio cache service object.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   private ServiceConnection cacheConnection = new ServiceConnection() {
     // Called when the connection with the service is established
     @Override
     public final void onServiceConnected(ComponentName className, IBinder service) {
       audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
       cacheServiceBound = true;
       
       // The cache is switched to the shared audio_cache.dat file and then given this section's
       // own cache file name to merge, before the sync task below starts reading cache entries.
       audioCacheService.changeCurrentFile("audio_cache.dat");
       audioCacheService.mergeAndDelete("Audio110197_cache.dat");
       // The rows' cache states are brought in line with the cache now that it is bound.
       cacheTask = new CacheSyncTask();
       // The task reads activity fields from doInBackground, so its activity field must be set
       // before execute; keeping the task in cacheTask lets onStop cancel it.
       cacheTask.activity = Audio110197.this;
       cacheTask.execute();
     }

     // Called when the connection with the service disconnects unexpectedly
     @Override
     public final void onServiceDisconnected(ComponentName className) {
       cacheServiceBound = false;
       // pendingLoader is dropped together with the binding.
       pendingLoader = null;
     }
   };
    
   private AdHolder pendingLoader;
   
   /**
    * Blinks the current time indicator while playback is paused.
    */
   private boolean blinkVisible = false;
   /**
    * Each run flips the current time view between shown and hidden; blinkVisible starts false, so
    * the first run hides the time, the second shows it, and so on. stopBlinking forces it visible
    * again after stopping the timer.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
     @Override
     public final void run() {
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
    * Updates the seek bar and the current time once a second while playing.
    */
   private Runnable progressUpdater = new Runnable() {
     @Override
     public final void run() {
       // A position of -1 means the service has no position, and the time text then reads 0:00.
       // The runnable reposts itself every 1000 ms only while isPlaying() is true, so the ticks
       // end on their own once playback pauses or stops, and updatePlaybackUi starts them again.
       if (audioService != null) {
         if (seekBar != null) {
           int position = audioService.getPosition();
           if (position != -1) {
             seekBar.setProgress(position);
             setCurrentTime(formatPosition(position));
           } else {
             seekBar.setProgress(position);
             setCurrentTime("0:00");
           }
           if (audioService.isPlaying()) {
             seekBar.postDelayed(progressUpdater, 1000L);
           }
         }
       }
     }
   };

   /**
    * The toolbar swatch color used for the music controls background.
    */
   private int toolbarColor;
   
   /**
    * -1 marks the color as not yet resolved; onCreate fills it with the theme's accent color, and
    * the share texts use it to look up the theme name.
    */
   int themeColor = -1; 

   /**
    * The color when shuffle or repeat is active.
    */
   private int accentColor = -536870913;

   /**
    * The color when shuffle or repeat is not active.
    */
   private int dimColor = -536870913;
   
   /**
    * The request code to use once the user accepts a permissions request,
    * or after checking whether we have permission to write system settings.
    */
   private int pendingRequestCode = -1;
   
   /**
    * The track index to use once the user accepts a permissions request,
    * or after checking whether we have permission to write system settings.
    */
   private int pendingTrackIndex = -1;
   
   /**
    * The player type (stream or download) currently in use.
    */
   private PlayerType playerType = PlayerType.STREAM;
      
   /**
    * The TextView used to display the track title.
    */
   private TextView trackTitleView;

   /**
    * The SeekBar that the user will use to change the current playback position.
    */
   private SeekBar seekBar;

   /**
    * The current time indicator.
    */
   private TextView currentTimeView;
   
   /**
    * The total time indicator.
    */
   private TextView totalTimeView;
   
   /**
    * The play button displayed while paused.
    */
   private ImageButton playButton;
   
   /**
    * The pause button displayed while playing.
    */
   private ImageButton pauseButton;
      
   /**
    * The user-visible status text (usually the track title, but it
    * could be an error message or "no current track", etc.).
    */
   private String statusText;

   /**
    * Created with the activity on the main thread, so runnables posted to it run on the UI thread;
    * dialog changes requested from inside onPrepareDialog or from lookup callbacks go through it.
    */
   private final Handler handler = new Handler();
     
   /**
    * The dialog displayed while loading the track info.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * The dialog displaying the loaded track info.
    */
   private static final int DIALOG_SHOW_TRACK_INFO = 2;

   /**
    * A Toast object for showing info to the user.
    */
   private Toast toast = null;
   
   /**
    * The item whose track info is currently being loaded.
    */
   AudioItem pendingItem;

   /**
    * The AsyncTask that gets the track info.
    */
   TrackInfoTask infoTask;
   
   /**
    * The track info dialog view.
    */
   private View trackInfoView;

   /**
    * The URL that hasNewHtml rejects, restored from and saved to the instance state under the
    * LastBad7Html key. Being volatile, a value written on another thread is seen by the UI
    * thread's reads.
    */
   volatile String lastBadHtml;
   
   /**
    * The scroll position of the track info dialog text.
    */
   int trackInfoScrollY;

   /**
    * The track info dialog text showing the title.
    */
   String trackInfoTitle;

   /**
    * The track info dialog text showing the album.
    */
   String trackInfoAlbum;
   
   /**
    * The track info dialog text showing the artist.
    */
   String trackInfoArtist;
   
   /**
    * The track info dialog text showing the year.
    */
   String trackInfoYear;
   
   /**
    * The track info dialog text showing the shoutcast information.
    */
   String trackInfoShoutcast;
   
   /**
    * The track info dialog text showing the description.
    */
   String trackInfoDescription;
   
   /**
    * True if we are showing the track info dialog; false if we are not.
    */
   boolean showingTrackInfo;
 
   /**
    * True if we should offer setting a track as ringtone.
    */
   private boolean ringtoneEnabled = false;

   /**
    * True if we should offer setting a track as notification sound.
    */
   private boolean notificationEnabled = false;
   
   /**
    * True if we should offer setting a track as alarm sound.
    */
   private boolean alarmEnabled = false;

   /**
    * True if the track context menu offers sharing.
    */
   private boolean shareEnabled = true;

   /**
    * True if the options menu shows the share action.
    */
   private boolean shareActionEnabled = true;

   /**
    * The track to auto-play after loading the playlist,
    * or -1 if we don't have a pending request.
    */
   private int autoPlayTrack = -1;
   
   /**
    * True if the options menu needs the refresh action.
    */
   private boolean needRefreshAction;

   /**
    * True if the refresh progress should start as soon as the refresh menu item is available.
    */
   private boolean startProgressWhenReady;
   /**
    * True when the resource arrays describe an expandable playlist; it decides whether the
    * playlist comes from the playlist manager service, whether onStop saves it and whether
    * onRestart reloads it.
    */
   private boolean playlistExpandable;

   /**
    * Null until onCreateOptionsMenu keeps the refresh action; while it is null,
    * startRefreshSpinner only records startProgressWhenReady so the menu can start the spinner
    * once it exists.
    */
   private MenuItem refreshMenuItem;

   /**
    * True if the first track should be played once the service and playlist are ready.
    */
   private boolean refreshPending;

   /**
    * The local broadcast manager object for handling interactions with our app's broadcast receivers.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * True if retaining the instance on configuration changes; false if not.
    */
   private boolean retainingInstance;

   /**
    * The cache sync task object, if any; null if not.
    */
   private CacheSyncTask cacheTask;
   
   /**
    * The display rotation read in onCreate; -1 until then.
    */
   private int lastRotation = -1;
   
   @Override
   protected void setContentView() {
     // The base activity gets the audio_main layout here, and every findViewById in onCreate
     // searches it.
     setContentView(R.layout.audio_main);
   }
   
   @Override
   public String[] getParentClassNamesArray() {
     // The parent activity class names come from a string array resource rather than from code.
     return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isParentReachable() {
     return parentChecker.isReachable(this, "material");
   }
   
   @Override
   protected boolean isDetailActivity() {
     return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
     return true;
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio110197_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
     // A swatch of -1 means none was extracted, so the controls keep their background; theme
     // colors are applied either way, and a themeColor of -1 makes applyThemeColors resolve them
     // from the toolbar theme.
     if (swatchColor != -1) {
       toolbarColor = swatchColor;
       final LinearLayout controls = findViewById(R.id.music_controls);
       if (controls != null) {
         controls.setBackgroundColor(toolbarColor);
       }
     }
     applyThemeColors(themeColor);
   }
   
   @Override
   protected boolean getHandleCustomWindowColor() {
     return false;
   }

   @Override
   protected void onUserLeaveHint() {
   }
      
   /**
    * Called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     
     // Get an instance of the local broadcast manager.
     localBroadcastManager = LocalBroadcastManager.getInstance(this);

     setToolbarTitle(R.string.Audio110197_activity_title);
           
     // Inflate the music controls.
     ViewStub stub = findViewById(R.id.music_controls);
     // inflate() replaces the stub in the hierarchy; with setInflatedId(View.NO_ID) the inflated
     // view keeps whatever id the music_controls layout declares. If inflation yields nothing, the
     // stub is hidden.
     if (stub != null) {
       stub.setLayoutResource(R.layout.music_controls);
       stub.setInflatedId(View.NO_ID);
       final View inflated = stub.inflate();
       if (inflated == null) {
         stub.setVisibility(View.GONE);
       }
     }

     // Instantiate event handlers for our buttons
     if (playButton == null) {
       // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
       // their visibility; the other control buttons only need this activity as click listener,
       // and onClick tells all of them apart by view id.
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
     ImageButton button = findViewById(R.id.prev);
     if (button != null) {
       button.setOnClickListener(this);
     }
     button = findViewById(R.id.next);
     if (button != null) {
       button.setOnClickListener(this);
     }
     button = findViewById(R.id.indicator_shuffle);
     if (button != null) {
       button.setOnClickListener(this);
     }
     button = findViewById(R.id.indicator_repeat);
     if (button != null) {
       button.setOnClickListener(this);
     }

     // Get a reference to the RecyclerView
     recyclerView = (RecyclerView)findViewById(R.id.recycler);
     // Declares that adapter changes never alter the RecyclerView's own size, letting it skip
     // asking its parent for a new layout on each notifyDataSetChanged.
     recyclerView.setHasFixedSize(true);
     
     // Initialize the layout manager
     layoutManager = new LinearLayoutManager(this);
     recyclerView.setLayoutManager(layoutManager);

     if (themeColor == -1) {
       themeColor = ThemeColors.getAccentColor(this);
     }

     boolean showingInfo;
     // The keys read here mirror those written in onSaveInstanceState. A saved pendingItem means a
     // track-info lookup was still running, so showingInfo is forced true, which below makes an
     // expandable playlist reload with a maximum age of zero.
     if (savedInstanceState != null) {
       showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
       showingTrackInfo = showingInfo;
       lastBadHtml = savedInstanceState.getString("LastBad7Html");
       pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
       if (pendingItem != null) {
         showingInfo = true;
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
         // Restoring the title before the service is bound keeps the last message on screen until
         // updatePlaybackUi or a broadcast replaces it.
         setTrackTitle(statusText);
       }
       startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
       needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
       playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
     } else {
       showingInfo = false;
     }
     
     Intent startIntent = getIntent();
     if (startIntent != null) {
       // -1 means no track was requested; a non-negative value is consumed by refreshList or
       // onServiceConnected, whichever first finds both a playlist and a bound service.
       autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
       startIntent.getBooleanExtra("fromNotification", false);
     }
     
      // Default to not playing the first track automatically.
      this.refreshPending = false;

      // When the playlist manager is already loading or expanding, no new request is sent because
      // its result will arrive as a broadcast; only the flags are set on a fresh start and the
      // spinner shown during expansion. Otherwise an expandable playlist is requested from the
      // manager and a fixed one is built here synchronously.
      if (!Audio110197_PlaylistManager.isLoadingOrExpanding(this)) {
        // Determine if we have a custom expandable playlist. 
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio110197_track_types, R.array.Audio110197_track_files);
        
        if (playlistExpandable) {
          needRefreshAction = true;

          // Reload the playlist if it is older than one day, or right away
          // if the track info dialog is involved.
          long maxAge = AlarmManager.INTERVAL_DAY; // One day.
          // The default age limit is AlarmManager.INTERVAL_DAY, 86,400,000 ms; 0 demands a fresh
          // copy whenever the track info dialog was open or being fetched before the recreation.
          if (showingTrackInfo || showingInfo) {
            maxAge = 0L;
          }
          
          loadPlaylistWithMaxAge(maxAge);
        } else {
          // The fixed playlist is built from four parallel resource arrays of files, titles,
          // descriptions and types; shuffle and repeat come from the saved preferences, so the
          // list opens in the user's last modes.
          Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
          builder.name = "Audio110197/playlist_9";
          Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio110197_track_files, R.array.Audio110197_track_titles, 
                                      R.array.Audio110197_track_descriptions, R.array.Audio110197_track_types);
          loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
          loaded.shuffleMode = getShuffleMode();
          loaded.repeatMode = getRepeatMode();
          loaded.ownerClassName = getClass().getName();
          
          // The playlist must exist before refreshList, which hands it to the adapter and may
          // auto-play from it.
          playlist = loaded.build();
          
          // Load the playlist into the list
          refreshList();
        }
      } else {
        // After a recreation the flags were already restored from the bundle, so they are
        // recomputed only on a fresh start.
        if (savedInstanceState == null) {
          playlistExpandable = Playlist.isExpandable(this, R.array.Audio110197_track_types, R.array.Audio110197_track_files);
          needRefreshAction = playlistExpandable;
        }

        if (Audio110197_PlaylistManager.isExpanding(this)) {
          startRefreshSpinner();
        }
      }

      // Let the hardware volume keys control the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // An ad is loaded into the contentAdLayout container; onDelayedAdLoad repeats the same call.
      AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        lastRotation = display.getRotation();
      }
      
      // -1 makes applyThemeColors take the color from the toolbar theme; onToolbarSwatchReady may
      // apply a swatch-based color later.
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
     // Managed dialogs: this runs once per id until removeDialog discards the instance, while
     // onPrepareDialog runs before every showing. The info dialog's view is kept in trackInfoView
     // for onPrepareDialog to fill, and OK and cancel both clear showingTrackInfo so the saved
     // state no longer reports it as open.
     Dialog dialog;
      switch(id) {
      case DIALOG_SHOW_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.audio_context_menu_track_info)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
           @Override
           public final void onClick(DialogInterface dialog, int whichButton) {
             showingTrackInfo = false;
           }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface arg0) {
            showingTrackInfo = false;
          }
        })
        .create();
        break;
        
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Back cancels the running lookup and removes the dialog, so the next request builds a
        // fresh one; if no task is set, the dialog just closes.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          /** A dialog listener for when the back key is pressed. */
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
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

   /**
    * Prepares the dialog just before it is shown.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
     super.onPrepareDialog(id, dialog);

     // Before showing the track info dialog, put the title,
     // album, artist, year, shoutcast and description into the 
     // text views. If they are null or empty, don't show them.
     if (id == DIALOG_SHOW_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
       // Each optional section below (artist, album, year, shoutcast, description) shows its
       // heading, divider and text together only when its text is non-empty and otherwise hides
       // all three; only the title is always shown, falling back to track_has_no_title.
       TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
       if (titleTextView != null) {
         if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
           titleTextView.setText(trackInfoTitle);
         } else {
           titleTextView.setText(getString(R.string.track_has_no_title));
         }
       }
       View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
       View artistDivider = trackInfoView.findViewById(R.id.artist_line);
       TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
       if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
         if (artistHeading != null) {
           artistHeading.setVisibility(View.VISIBLE);
         }
         if (artistDivider != null) {
           artistDivider.setVisibility(View.VISIBLE);
         }
         if (artistTextView != null) {
           artistTextView.setText(trackInfoArtist);
           artistTextView.setVisibility(View.VISIBLE);
         }
       } else {
         if (artistHeading != null) {
           artistHeading.setVisibility(View.GONE);
         }
         if (artistDivider != null) {
           artistDivider.setVisibility(View.GONE);
         }
         if (artistTextView != null) {
           artistTextView.setVisibility(View.GONE);
         }
       }
       View albumHeading = trackInfoView.findViewById(R.id.album_heading);
       View albumDivider = trackInfoView.findViewById(R.id.album_line);
       TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
       if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
         if (albumHeading != null) {
           albumHeading.setVisibility(View.VISIBLE);
         }
         if (albumDivider != null) {
           albumDivider.setVisibility(View.VISIBLE);
         }
         if (albumTextView != null) {
           albumTextView.setText(trackInfoAlbum);
           albumTextView.setVisibility(View.VISIBLE);
         }
       } else {
         if (albumHeading != null) {
           albumHeading.setVisibility(View.GONE);
         }
         if (albumDivider != null) {
           albumDivider.setVisibility(View.GONE);
         }
         if (albumTextView != null) {
           albumTextView.setVisibility(View.GONE);
         }
       }
       View yearHeading = trackInfoView.findViewById(R.id.year_heading);
       View yearDivider = trackInfoView.findViewById(R.id.year_line);
       TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
       if (trackInfoYear != null && trackInfoYear.length() > 0) {
         if (yearHeading != null) {
           yearHeading.setVisibility(View.VISIBLE);
         }
         if (yearDivider != null) {
           yearDivider.setVisibility(View.VISIBLE);
         }
         if (yearTextView != null) {
           yearTextView.setText(trackInfoYear);
           yearTextView.setVisibility(View.VISIBLE);
         }
       } else {
         if (yearHeading != null) {
           yearHeading.setVisibility(View.GONE);
         }
         if (yearDivider != null) {
           yearDivider.setVisibility(View.GONE);
         }
         if (yearTextView != null) {
           yearTextView.setVisibility(View.GONE);
         }
       }
       View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
       View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
       TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
       if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
         if (shoutcastHeading != null) {
           shoutcastHeading.setVisibility(View.VISIBLE);
         }
         if (shoutcastDivider != null) {
           shoutcastDivider.setVisibility(View.VISIBLE);
         }
         if (shoutcastTextView != null) {
           shoutcastTextView.setText(trackInfoShoutcast);
           shoutcastTextView.setVisibility(View.VISIBLE);
         }
       } else {
         if (shoutcastHeading != null) {
           shoutcastHeading.setVisibility(View.GONE);
         }
         if (shoutcastDivider != null) {
           shoutcastDivider.setVisibility(View.GONE);
         }
         if (shoutcastTextView != null) {
           shoutcastTextView.setVisibility(View.GONE);
         }
       }
       View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
       View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
       TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
       if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
         if (descriptionHeading != null) {
           descriptionHeading.setVisibility(View.VISIBLE);
         }
         if (descriptionDivider != null) {
           descriptionDivider.setVisibility(View.VISIBLE);
         }
         if (descriptionTextView != null) {
           descriptionTextView.setText(trackInfoDescription);
           descriptionTextView.setVisibility(View.VISIBLE);
           // Before layout the content has no height, so an immediate scrollTo would be clamped to
           // 0.
           final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
           if (scrollView != null) {
             // Restore the saved scroll position once the layout is done.
             scrollView.post(new Runnable() {
               @Override
               public final void run() {
                 scrollView.scrollTo(0, trackInfoScrollY);
               }
             });
           }
         }
       } else {
         if (descriptionHeading != null) {
           descriptionHeading.setVisibility(View.GONE);
         }
         if (descriptionDivider != null) {
           descriptionDivider.setVisibility(View.GONE);
         }
         if (descriptionTextView != null) {
           descriptionTextView.setVisibility(View.GONE);
         }
       }
     } else if (id == DIALOG_GETTING_TRACK_INFO) {
       // Preparing the progress dialog starts the lookup for pendingItem: a live stream whose URL
       // differs from lastBadHtml gets a MetadataFetchTask, any other live stream goes straight to
       // an info dialog with empty data, an asset gets an AssetInfoTask on its file descriptor,
       // and any other track a StreamInfoTask on its URI. Each task is stored in infoTask so Back
       // or onDestroy can cancel it.
       final AudioItem item = pendingItem;
       if (item  != null) {
         if (item.type.isLiveStream()) {
           if (hasNewHtml(item.uri)) {
             pendingItem = item;
             final MetadataFetchTask loader = new MetadataFetchTask(new StreamInfoLoadListener(this, item));
             infoTask = loader;
             loader.execute(new String[]{item.uri});
           } else {
             showTrackInfo(item, StreamInfo.empty());
           }
         } else {
           pendingItem = item;
           final TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
           
           if (item.isAsset()) {
             final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
             infoTask = assetInfoTask;
             
             try {
               final String fileName = item.uri;
               // Example of the asset name built next: folder "songs" and uri "a.mp3" give
               // "songs/a.mp3"; a null or empty folder gives just "a.mp3".
               final String folder = playlist != null ? playlist.folder : null;
               // Look up the file in the playlist folder in the assets directory
               final String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
               // openFd throws IOException for a missing asset or one stored compressed; the catch
               // clears the lookup state before posting the swap to the info dialog.
               assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
             } catch (IOException ie) {
               ie.printStackTrace();
               infoTask = null;
               pendingItem = null;
               // The swap to the info dialog, with the item's own title and description, is posted
               // because this runs inside onPrepareDialog for the same dialog.
               if (handler != null) {
                 handler.post(new ShowTrackInfoRunnable(this, item));
               }
             }
           } else {
             StreamInfoTask metadataTask = new StreamInfoTask(listener);
             infoTask = metadataTask;
             metadataTask.execute(new String[]{item.uri});
           }
         }
       } else {
         // With nothing to look up, the dialog is removed through the handler because this call is
         // still preparing that same dialog.
         if (handler != null) {
           handler.post(new Runnable() {
             @Override
             public final void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
             }
           });
         }
       }
     }
   }

   private void fillTrackInfo(AudioItem item, StreamInfo info) {
     // StreamInfo.empty() is compared by identity as the no-data marker. With data, the title
     // gains the stream description after a blank line, so "Radio" and "Jazz all day" become
     // "Radio", an empty line, then "Jazz all day"; the shoutcast text lists online state, current
     // and total listeners, peak, maximum and bitrate on five lines.
     if (info != null && info != StreamInfo.empty()) {
       final String newLine = System.getProperty("line.separator");
       trackInfoTitle = info.getDescription().length() > 0 ? item.title + newLine + newLine + info.getDescription() : item.title;
       
       StringBuilder sb = new StringBuilder();
       sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
       sb.append(newLine);
       sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners));
       sb.append(newLine);
       sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
       sb.append(newLine);
       sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
       sb.append(newLine);
       sb.append(getString(R.string.metadata_bitrate, info.bitrate));
       
       trackInfoShoutcast = sb.toString();
     } else {
       trackInfoTitle = item.title;
       trackInfoShoutcast = "";
     }
     // Artist, album and year are cleared so values left from an earlier track do not show under
     // this one; the description always comes from the item.
     trackInfoArtist = "";
     trackInfoAlbum = "";
     trackInfoYear = "";
     trackInfoDescription = item.description;
   }
   
   private void showTrackInfo(final AudioItem item,  final StreamInfo info) {
     // Clearing the request first means onSaveInstanceState no longer stores it as a pending
     // lookup. The posted runnable then removes the progress dialog, fills the fields, scrolls to
     // the top and shows the info dialog.
     infoTask = null;
     pendingItem = null;
     if (handler != null) {
       handler.post(new Runnable() {
         @Override
         public final void run() {
           removeDialog(DIALOG_GETTING_TRACK_INFO);
           fillTrackInfo(item, info);
           trackInfoScrollY = 0;
           showingTrackInfo = true;
           showDialog(DIALOG_SHOW_TRACK_INFO);
           hasNewHtml(item.uri);
         }
       });
     }
   }

   /**
    * Returns true if the URL is set and differs from the last bad one.
    */
   private boolean hasNewHtml(String url) {
      // For example, with lastBadHtml null every non-null URL passes; once lastBadHtml equals a
      // stream's URL, that stream skips the metadata fetch and opens the info dialog with empty
      // data.
      return url != null && !url.equals(lastBadHtml);
    }

   /**
    * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
    * a toast says so.
    */
   static void onStreamInfoLoaded(Audio110197 activity, AudioItem item, StreamInfo streamInfo) {
     // These static helpers take the activity explicitly, so callers holding only an Audio110197
     // reference can reach its state. The empty marker means nothing could be fetched: the request
     // is cleared and the posted error runnable removes the progress dialog and shows a toast.
     if (streamInfo == StreamInfo.empty()) {
       activity.infoTask = null;
       activity.pendingItem = null;
       activity.handler.post(new TrackInfoErrorRunnable(activity));
     } else {
       activity.showTrackInfo(item, streamInfo);
     }
   }

   /** The lookup has finished, so there is no task left to cancel. */
   static void onTrackInfoRequestDone(Audio110197 activity) {
     // With infoTask null, Back and onDestroy no longer try to cancel a finished task.
     activity.infoTask = null;
   }

   /** The dialog's views show the new info from the top. */
   static void updateTrackInfoViews(Audio110197 activity) {
     // The next onPrepareDialog scrolls the description back to offset 0.
     activity.trackInfoScrollY = 0;
   }

   /** No lookup is pending any more, so none is restored after a rotation. */
   static void resetTrackInfoRequest(Audio110197 activity) {
     // With pendingItem null, onSaveInstanceState stores nothing under GettingTrackInfo.
     activity.pendingItem = null;
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the radio item that matches the current mode: SEQUENTIAL selects shuffle off and
      // any other shuffle mode selects on; ONE_TRACK and ALL_TRACKS select their own items and
      // every other repeat mode selects off.
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null) {
        SubMenu s = shuffleMenu.getSubMenu();
        if (s != null) {
          MenuItem item = s.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
          if (item != null) {
            item.setChecked(true);
          }
        }
      }
      
      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null) {
        SubMenu s = repeatMenu.getSubMenu();
        if (s != null) {
          Playlist.RepeatMode mode = getRepeatMode();
          
          int resId = R.id.repeat_mode_off;
          switch(mode) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          default:
            break;
          }
          
          MenuItem item = s.findItem(resId);
          if (item != null) {
            item.setChecked(true);
          }
        }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
     MenuInflater inflater = getMenuInflater();
     inflater.inflate(R.menu.audio_list_options_menu, menu);
    
     // With sharing enabled the share action is always shown in the toolbar with its icon;
     // otherwise the item is removed.
     if (shareActionEnabled) {
       MenuItem shareMenuItem = menu.findItem(R.id.share);
       if (shareMenuItem != null) {
         shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         if (shareMenuItem != null) {
           shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
       }
     } else {
       menu.removeItem(R.id.share);
     }
     // The refresh action exists only for expandable playlists; keeping its MenuItem lets
     // startRefreshSpinner expand its action view, and a spinner requested before the menu existed
     // starts now.
     if (needRefreshAction) {
       refreshMenuItem = menu.findItem(R.id.refresh);
       if (startProgressWhenReady) {
         startRefreshSpinner();
       }
     } else {
       refreshMenuItem = null;
       menu.removeItem(R.id.refresh);
     }

     return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
     super.onDelayedAdLoad();
     AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
     boolean handled;
     // Returns true for handled ids; anything else, including the repeat items when there is no
     // playlist, goes to the superclass.
     switch (item.getItemId()) {
     case R.id.goto_current_track:
       Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
       handled = true;
       break;
     case R.id.refresh:
       // The list position is saved before the expansion replaces the playlist, so refreshList can
       // scroll back to it.
       saveListState();
       expandPlaylist();
       getEventName();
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
     case R.id.share: {
       // The share text comes from the service when it holds a track: its now-playing text unless
       // that equals the no_track string, followed by the URI of a remote current item. Otherwise
       // the playlist's current item is described by buildNowPlayingText, and an empty result
       // falls back to the theme name.
       String text = "";
       if (audioService != null && audioService.hasTrack()) {
         String nowPlaying = audioService.getNowPlayingText();
         if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
           text = getString(R.string.listening_to, nowPlaying);
         }
         AudioItem current = audioService.getCurrentItem();
         if (current != null && current.isRemote()) {
           if (text.length() > 0) {
             text = text + " ";
           }
           text = text + current.uri;
         }
       } else if (playlist != null && playlist.getCurrentIndex() != -1) {
         text = buildNowPlayingText(playlist.getCurrentItem());
       }
       String subject = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.getThemeName(this, themeColor)) : text;
       Intent sendIntent = new Intent(Intent.ACTION_SEND);
       sendIntent.setType("text/plain");
       sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
       startActivity(sendIntent);
       handled = true;
       break;
     }
     case R.id.shuffle_mode_off:
       setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
       handled = false;
       break;
     case R.id.shuffle_mode_on:
       setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
       handled = false;
       break;
     case R.id.stop:
       // Stop goes through startService with the service's own stop action, like the other player
       // commands.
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
    * Builds the "listening to" text for the given item.
    * 
    * @param item the item to describe, or null.
    * 
    * @return the "listening to" text; never null.
    */
   private String buildNowPlayingText(AudioItem item) {
     // Examples: title "Song", artist "Ann", album "Best", year "1999" give "Song (Ann, Best,
     // 1999)"; title and year only give "Song (1999)"; a title alone gives "Song"; a remote item
     // appends a space and its URI; without a title the URI is used. The result is always wrapped
     // in the listening_to format, even when empty.
     String nowPlaying = "";
     if (item != null) {
       final String clipTitle = item.title;
       if (clipTitle != null && clipTitle.length() > 0) {
         // We have a now playing title
         final String clipArtist = item.artist;
         final String clipAlbum = item.album;
         final String clipYear = item.year; 
         final boolean hasArtist = clipArtist != null && clipArtist.length() > 0;
         final boolean hasAlbum = clipAlbum != null && clipAlbum.length() > 0;
         final boolean hasYear = clipYear != null && clipYear.length() > 0;
         if (hasArtist || hasAlbum || hasYear) {
           nowPlaying = clipTitle + " (";
           
           if (hasArtist) {
             nowPlaying += clipArtist;
             if (hasAlbum) {
               nowPlaying += ", " + clipAlbum;
             }
             if (hasYear) {
               nowPlaying += ", " + clipYear;
             }
           } else if (hasAlbum) {
             // Got album and maybe year, but not artist
             nowPlaying += clipAlbum;
             if (hasYear) {
               nowPlaying += ", " + clipYear;
             }
           } else { // hasYear must be true
             // Got year alone
             nowPlaying += clipYear;
           }
           nowPlaying += ")";
         } else {
           nowPlaying = clipTitle;
         }

         if (item.isRemote()) {
           // Append the clip URL.
           nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.uri;
         }
       } else {
         // We don't have a clip title
         final String clipURL = item.uri;
         if (clipURL != null && clipURL.length() > 0) {
           // We have a clip URL
           nowPlaying = item.uri;
         }
       }
     }
     nowPlaying = getString(R.string.listening_to, nowPlaying);
     return nowPlaying;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
     // Each context item carries the track index as its item id and the action as its group id, as
     // added in onCreateItemContextMenu; an id of -1 carries no track and goes to the superclass.
     int menuItemIndex = item.getItemId();
     if (menuItemIndex == -1) {
       return super.onContextItemSelected(item);
     }
     
     int groupId = item.getGroupId();
     // The lookup itself starts when the progress dialog is prepared, which reads pendingItem.
     if (groupId == 6) {
       // Track info: start loading the track info.
       if (playlist != null) {
         AudioItem audioItem = playlist.getItem(menuItemIndex);
         if (audioItem != null) {
           pendingItem = audioItem;
           showDialog(DIALOG_GETTING_TRACK_INFO);
         }
       }
       return true;
     }

     // Groups 1, 2 and 3 set a ringtone, notification or alarm sound, each behind its enabled flag
     // and the write-settings permission; the group number doubles as the request code that
     // setMediaWithPermission and onRequestPermissionsResult map back to a ringtone type.
     switch (groupId) {
     case 1:
        if (this.ringtoneEnabled) {
           if (canWriteSettings()) {
              setMediaWithPermission(1, menuItemIndex);
           } else {
              requestSettingsWriteThenSet(1, menuItemIndex);
           }
        }
        break;
     case 2:
        if (this.notificationEnabled) {
           if (canWriteSettings()) {
              setMediaWithPermission(2, menuItemIndex);
           } else {
              requestSettingsWriteThenSet(2, menuItemIndex);
           }
        }
        break;
     case 3:
        if (this.alarmEnabled) {
           if (canWriteSettings()) {
              setMediaWithPermission(3, menuItemIndex);
           } else {
              requestSettingsWriteThenSet(3, menuItemIndex);
           }
        }
        break;
     case 4:
        if (this.shareEnabled) {
           Intent sharingIntent = null;
           if (this.playlist != null) {
              AudioItem item1 = this.playlist.getItem(menuItemIndex);
              if (item1 != null) {
                 String shareText = this.buildNowPlayingText(item1);
                 if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getThemeName(this, themeColor));
                 }
                 sharingIntent = new Intent(Intent.ACTION_SEND);
                 sharingIntent.setType("text/plain");
                 sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
           } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
           
           if (sharingIntent != null) {
              this.startActivity(sharingIntent);
           }
        }
        break;
     case 11: // Download and play when done
       // Download-and-play: the cache service gets a PendingIntent that will start AudioService
       // with this track index, playlist id, manager prefix and title, plus a nested PendingIntent
       // built from the manager's load intent for the saved playlist. Live streams and items that
       // are not cacheable are skipped.
       if (playlist != null) {
         AudioItem item1 = playlist.getItem(menuItemIndex);
         if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
           // Each PendingIntent gets its own request code from IdGenerator because extras do not
           // count when the system matches PendingIntents; with one fixed code and flags 0, a
           // second download would get back the first one's intent, still carrying the first track
           // index.
           final int requestCode = IdGenerator.next();
           final Playlist playlistCopy = playlist;
           final String titleCopy = item1.title;
           final Intent autoplayIntent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
           autoplayIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", menuItemIndex);
           autoplayIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
           if (playlistCopy != null) {
             autoplayIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", playlistCopy.id);
           }
           autoplayIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", Audio110197_PlaylistManager.getActionPrefix());
           if (titleCopy != null && !titleCopy.isEmpty()) {
             autoplayIntent.putExtra("com.NorveNia.extra.TITLE", titleCopy);
           }
           final Intent playlistLoaderIntent = Audio110197_PlaylistManager.createLoadIntent(this, "Audio110197_playlist.json");
           autoplayIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoaderIntent, 0));
           final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

           if (pendingIntent != null) {
             // A bound cache service takes the request directly; otherwise the same data goes in a
             // DOWNLOAD intent with AUTOPLAY true, and startService also creates the service if it
             // is not running.
             if (audioCacheService != null) {
               audioCacheService.startDownload(item1.uri, false, true, pendingIntent);
             } else {
               // The cache service is not bound, so send it an intent instead.
               final Intent cacheServiceIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               cacheServiceIntent.putExtra("com.NorveNia.extra.FROM_URI", item1.uri);
               cacheServiceIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
               cacheServiceIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", pendingIntent);
               startService(cacheServiceIntent);
             }
             getEventName();
             getActivityTitleForAnalytics();
           } else {
             Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
           }
         }
       }
       break;
     case 12: // Download
       if (playlist != null) {
         AudioItem item1 = playlist.getItem(menuItemIndex);
         if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
           // A plain download takes the same two routes, with AUTOPLAY false and no play intent.
           if (audioCacheService == null) {
             final Intent downloadServiceIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
             downloadServiceIntent.putExtra("com.NorveNia.extra.FROM_URI", item1.uri);
             downloadServiceIntent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
             startService(downloadServiceIntent);
           } else {
             audioCacheService.download(item1.uri);
           }
         }
       }
       break;
     case 13: // Cancel download
       // Cancelling needs the bound cache service; without it nothing happens.
       if (playlist != null && audioCacheService != null) {
         AudioItem item1 = playlist.getItem(menuItemIndex);
         if (item1 != null) {
           audioCacheService.cancelDownload(item1.uri);
         }
       }
       break;
     case 14:
     case 15:
        // Groups 14 and 15 both start the chosen track.
        playTrack(menuItemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
     case 16: // Pause
       // Pause and stop act only when the service is playing this playlist and the chosen row is
       // its current track, so a menu opened on another row leaves playback alone.
       if (audioService != null && playlist != null
           && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
         audioService.trackIndex = 0;
         audioService.prepare(false);
         startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
       }
       break;
     case 17: // Stop
       if (audioService != null && playlist != null
           && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
         audioService.trackIndex = 0;
         audioService.prepare(false);
         startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
       }
       break;
     case 18: // Reset the playback position
       if (audioService != null && playlist != null) {
         boolean updateUi = false;
         // For the current track the service seeks to 0 and the cache's stored limit for that URI
         // is zeroed; for any other track only the cache value is reset. The rows are redrawn
         // after either change.
         if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
           audioService.trackIndex = 0;
           audioService.prepare(false);
           
           // Reset the audio service's playback position.
           audioService.seekTo(0);
           
           // Reset the cache service's playback position.
           if (audioCacheService != null) {
             audioCacheService.setItemLimit(playlist.getUri(menuItemIndex), 0);
           }
           updateUi = true;
         } else if (audioCacheService != null) {
           audioCacheService.setItemLimit(playlist.getUri(menuItemIndex), 0);
           updateUi = true;
         }
         
         if (updateUi) {
           final RecyclerView.Adapter plAdapter = recyclerView.getAdapter();
           if (plAdapter != null) {
             plAdapter.notifyDataSetChanged();
           }
         }
       }
       break;
     case 19: // Delete the downloaded file
       // Deletion goes to the bound cache service or, when it is not bound, through a DELETE
       // intent.
       if (playlist != null) {
         final AudioItem item1 = playlist.getItem(menuItemIndex);
         if (item1 != null) {
           if (audioCacheService == null) {
             final Intent cacheServiceIntent = new Intent("com.NorveNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
             cacheServiceIntent.putExtra("com.NorveNia.extra.FROM_URI", item1.uri);
             startService(cacheServiceIntent);
           } else {
             audioCacheService.deleteItem(item1.uri);
           }
         }
       }
       break;
     default:
       return super.onContextItemSelected(item);
     }

     return true;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
     if (view != null) {
       int id = view.getId();
       // Play hands the activity's playlist to the service and asks it to play the playlist's
       // current index, or 0 without a playlist; the command goes through startService, so the
       // service keeps running after this activity unbinds.
       if (id == R.id.play) {
         if (audioService != null) {
           audioService.setPlaylist(playlist);
           audioService.trackIndex = 0;
           Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
           intent.putExtra("com.NorveNia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
           intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
           startService(intent);
           getEventName();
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
         // While the service plays this playlist, previous and next are service commands;
         // otherwise they only move the local current index and redraw the rows, and without a
         // playlist a toast explains.
         if (isPlayingCurrentPlaylist()) {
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
       } else if (id == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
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
       } else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
         // ALL_TRACKS and back to OFF, each change confirmed by a toast.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
           setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
           return;
         }
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
       } else if (id == R.id.indicator_repeat) {
         switch (getRepeatMode()) {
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
   }

   @Override
   public final void onItemClick(int index) {
     // Negative indexes such as -1 are ignored.
     if (index < 0) {
       return;
     }
     playTrack(index);
     getEventName();
     getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
     // Only valid indexes get a menu. Item ids carry the index and group ids the action, which
     // onContextItemSelected decodes; the ringtone entry also needs a phone radio, so devices
     // without one never see it.
     if (playlist != null && playlist.isValidIndex(index)) {
       AudioItem item = playlist.getItem(index);
       if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
       } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
       }
       if (ringtoneEnabled && hasTelephony()) {
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
       }
       if (notificationEnabled) {
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
       }
       if (alarmEnabled) {
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
       }
       if (shareEnabled) {
         menu.add(4, index, 0, R.string.audio_context_menu_share);
       }
     }
   }
   
   /**
    * Binds to the audio service and registers the receivers.
    */
   @Override
   public void onStart() {
      super.onStart();
      // The player type preference is read again on every start.
      playerType = PodcastPreferences.getPlayerType(this);

     // BIND_AUTO_CREATE creates the service if it does not exist; the START intent carries player
     // type 0.
     if (!serviceBound && !serviceBinding) {
       serviceBinding = true;
       
       final Intent intent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
       intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
       bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
     }
     if (!cacheServiceBound) {
       bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
           cacheConnection, Context.BIND_AUTO_CREATE);
     }

      // Each receiver is registered only when its field is null, and onStop unregisters and nulls
      // all three, so each start after a stop registers them again exactly once.
      if (audioServiceReceiver == null) {
        final IntentFilter audioServiceFilter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
        audioServiceFilter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
        audioServiceFilter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
        audioServiceFilter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
        audioServiceFilter.addAction("com.NorveNia.broadcast.ERROR");
        audioServiceFilter.addCategory("android.intent.category.DEFAULT");
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
          localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
      }
      if (setRingtoneReceiver == null) {
        final IntentFilter setRingtoneFilter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
        setRingtoneFilter.addAction("com.NorveNia.SetRingtoneService.ERROR");
        setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
          localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }
      }
      if (playlistManagerReceiver == null) {
        final IntentFilter playlistFilter = new IntentFilter("com.NorveNia.Audio110197.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction("com.NorveNia.Audio110197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction("com.NorveNia.Audio110197.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistFilter.addAction("com.NorveNia.Audio110197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction("com.NorveNia.Audio110197.PlaylistManager.broadcast.ERROR");
        playlistFilter.addCategory("android.intent.category.DEFAULT");
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
          localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
      }

      // Make sure the main player user interface is up to date.
      updatePlaybackUi();
   }
   
   @Override
   protected void onRestart() {
      super.onRestart();
      
      // For an expandable playlist the manager's stored status decides: EXPANDED triggers a new
      // expansion, SAVED a load accepting data up to a day old, and any other status does nothing
      // here.
      if (playlistExpandable) {
        AdManager.refresh();
        
        PlaylistStatus plStatus = Audio110197_PlaylistManager.readStatus(this);
        if (plStatus == PlaylistStatus.EXPANDED) {
          expandPlaylist();
          return;
        }
        if (plStatus == PlaylistStatus.SAVED) {
          long maxAge = AlarmManager.INTERVAL_DAY; // One day.
          loadPlaylistWithMaxAge(maxAge);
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
   public void onPause() {
      super.onPause();
      // The list position is saved on every pause so refreshList can restore it after a reload or
      // a recreation.
      saveListState();
      retainingInstance = false;
   }
   
   @Override
   public void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio110197_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
      // Stop the cache sync task if it is still running.
      if (cacheTask != null) {
        // The sync task reads the cache service and playlist that the lines below release, so it
        // is cancelled first; its loops check isCancelled between items.
        cacheTask.cancel(true);
        cacheTask = null;
      }
      
      // Unbind from the audio service.
      if (serviceBound) {
        // Unbinding leaves a started service running; the flags are reset so the next onStart
        // binds again.
        unbindService(audioConnection);
        serviceBound = false;
        serviceBinding = false;
      }
      if (cacheServiceBound) {
        unbindService(cacheConnection);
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
      
      // Clear the view references.
      this.trackTitleView = null;
      // The cached title view and seek bar are dropped so the next start looks them up again;
      // progressUpdater does nothing while seekBar is null.
      this.seekBar = null;
      
      // Stop showing the refresh animation if necessary.
      stopRefreshSpinner();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
     super.onSaveInstanceState(outState);
     
      // Keys written here are read back in onCreate. The description scroll offset is taken live
      // from the scroll view, and only while the info dialog is showing.
      if (pendingItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
        View v = trackInfoView.findViewById(R.id.scrollview);
        if (v != null) {
          trackInfoScrollY = v.getScrollY();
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

   @Override
   public void onDestroy() {
      // A running info lookup is cancelled, so AsyncTask delivers no result to the destroyed
      // activity.
      if (infoTask != null) {
        infoTask.cancel(true);
        infoTask = null;
      }
      pendingItem = null;
      this.audioService = null;
      
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
     // Marks that the activity is being recreated for a configuration change; onPause resets the
     // flag.
     retainingInstance = true;
     return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code requestSettingsWriteThenSet passes when opening the write-settings
      // screen. If the user granted it, the remembered action continues into the storage
      // permission step; otherwise it is forgotten.
      if (requestCode == 50) {
        // Returning from the write settings screen
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setMediaWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
      
      // Call the superclass method
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   private boolean canWriteSettings() {
     boolean canWrite = true;
     // Before API 23 the write-settings permission is granted at install time, so only newer
     // releases ask Settings.System.canWrite.
     if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // Api 23 Marshmallow
       canWrite = android.provider.Settings.System.canWrite(this);
     }
     return canWrite;
   }

   private boolean hasTelephony() {
     TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
     // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, reported by devices without a phone
     // radio; a missing manager counts as telephony.
     return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   private static boolean isExternalStorageMounted() {
     // "mounted" is the value of Environment.MEDIA_MOUNTED.
     return "mounted".equals(Environment.getExternalStorageState());
   }
   
   private void requestSettingsWriteThenSet(final int requestCode, final int trackIndex) {
     // Remember what to set once the user has granted the setting
     pendingRequestCode = requestCode;
     // The choice is remembered because the user leaves for the system settings screen and
     // onActivityResult resumes it. showConfirmDialog passes the same listener to both buttons, so
     // the switch tells OK from Cancel; Cancel or Back clears the remembered choice.
     pendingTrackIndex = trackIndex;
     
    showConfirmDialog(
        getString(R.string.write_settings_permission_request), 
        new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.NorveNia"));
              startActivityForResult(intent, 50);
              break;

            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
           }
         }
       }, 
       new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
           pendingRequestCode = -1;
           pendingTrackIndex = -1;
         }        
       });
   }
  
   private void setMediaWithPermission(final int requestCode, final int trackIndex) {
     // If the storage permission is missing, either explain why we need
     // it first or request it directly.
     pendingRequestCode = requestCode;
     pendingTrackIndex = trackIndex;
     // The remembered request code doubles as the permission request code, so
     // onRequestPermissionsResult maps 1, 2 or 3 back to a ringtone type. When storage permission
     // is already granted, the action runs at once and the remembered values are cleared.
     if (ContextCompat.checkSelfPermission(this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {
       // When Android reports that a rationale should be shown, the permission request only
       // follows after the user confirms the explanation.
       if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
             showConfirmDialog(
               getString(R.string.file_save_permission_request), 
               new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio110197.this,
                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                     break;

                   default:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
                }
              }, 
              new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }        
              });
           } else {
             ActivityCompat.requestPermissions(this,
                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                 requestCode);
           }
       } else {
         switch (requestCode) {
         case 1:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }
         
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
       }
   }

   private void setRingtone(int trackIndex, int ringtoneType) {
     // Checks run in order: external storage mounted, a playlist, a valid index, not a live
     // stream, and for ringtone type 1 a phone radio; each failure shows its own toast.
     // SetRingtoneService receives the item, the playlist folder and the type.
     if (isExternalStorageMounted()) {
       if (playlist != null) {
         AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
         if (item != null) {
           if (item.type.isLiveStream()) {
             Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
             return;
           }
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
     Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private String getRingtoneTypeName(int ringtoneType) {
     int resId;
     // The cases are RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
     // (4); anything else throws, for example 7 gives "Invalid type: 7".
     switch (ringtoneType) {
     case 1:
       resId = R.string.ringtone;
       break;
     case 2:
       resId = R.string.notification_sound;
       break;
     case 4:
       resId = R.string.alarm_sound;
       break;
     default:
       throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
     }
     return getString(resId);
   }
   
   @Override
   public void onRequestPermissionsResult(
       int requestCode, 
       String permissions[], 
       int[] grantResults) {
     // Request codes 1 to 3 come from setMediaWithPermission; the first grant result decides, and
     // an empty array from a cancelled request counts as denied. The remembered values are cleared
     // afterwards in every case.
     switch (requestCode) {
     case 1:
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0
             && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
     case 2:
         if (grantResults.length > 0
             && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
     case 3:
         if (grantResults.length > 0
             && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
     default:
       super.onRequestPermissionsResult(requestCode,
                                        permissions, grantResults);
       break;
     }
     
     pendingRequestCode = -1;
     pendingTrackIndex = -1;
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
     // One listener serves both buttons, so it must check its which argument.
     new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   private void showToast(String message) {
     // One Toast is reused, so a new message replaces the text on screen instead of queueing
     // another toast; null or empty messages are ignored.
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

   private static String getEventName() {
     // Returns "audio_event".
     return "Audio".toLowerCase() + "_event";
   }

   private static String formatPosition(int position) {
     return TimeFormatter.format(position);
   }

   private void loadPlaylistWithMaxAge(long maxAge) {
     // The outcome comes back as a broadcast: PLAYLIST_LOADED makes the receiver take the
     // manager's current playlist, and PLAYLIST_NOT_LOADED makes it start an expansion.
     Intent intent = new Intent("com.NorveNia.Audio110197.PlaylistManager.action.LOAD", null, this,
         Audio110197_PlaylistManager.class);
     intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110197_playlist.json");
     intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
     startService(intent);
   }

   private void expandPlaylist() {
     Intent intent = new Intent("com.NorveNia.Audio110197.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio110197_PlaylistManager.class);
     // The manager gets a playlist built from only the section name, expand mode, saved modes and
     // owner class through its static current-playlist slot, and the resource array ids through
     // the intent, with saving after expansion requested. The spinner runs until the EXPANDED
     // broadcast or an ERROR_EXPANDING status stops it.
     Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
     builder.name = "Audio110197/playlist_9";
     builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
     builder.shuffleMode = getShuffleMode();
     builder.repeatMode = getRepeatMode();
     builder.ownerClassName = getClass().getName();
     Audio110197_PlaylistManager.setCurrentPlaylist(builder.build());
     intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110197_track_files);
     intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110197_track_titles);
     intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110197_track_descriptions);
     intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110197_track_types);
     intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110197_playlist.json");
     intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
     startService(intent);
     startRefreshSpinner();
   }

   private void savePlaylist() {
     Intent intent = new Intent("com.NorveNia.Audio110197.PlaylistManager.action.SAVE", null, this,
         Audio110197_PlaylistManager.class);
     intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110197_playlist.json");
     // The playlist travels through the manager's static slot, not the intent, so it is set before
     // startService.
     Audio110197_PlaylistManager.setCurrentPlaylist(playlist);
     startService(intent);
   }

   /**
    * Puts the playlist into the list and auto-plays a track if one was requested.
    */
   private void refreshList() {
     if (recyclerView == null) {
       return;
     }
     // The adapter is created once, with this activity as all three of its listeners; later calls
     // only swap its playlist.
     if (recyclerView.getAdapter() == null) {
       recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio110197));
     } else {
       PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
       if (adapter != null) {
         adapter.setPlaylist(playlist);
       }
     }
     restoreListPosition();
     // Without a bound service nothing below runs, leaving autoPlayTrack for onServiceConnected.
     if (playlist != null && audioService != null) {
       if (autoPlayTrack >= 0) {
         boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
         // && binds tighter than ||, so playback starts when the service is stopped, or paused on
         // a different playlist. For example, with AutoPlayTrack 3 and the service paused on this
         // same playlist nothing plays, yet the request is still cleared below.
         if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
           playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
       } else {
         // refreshPending is cleared below whether or not track 0 was played.
         if (!refreshPending) {
           return;
         }
         boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
         if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
           playTrack(0);
         }
       }
       refreshPending = false;
     }
   }

   private void playTrack(int index) {
     if (playlist != null) {
       // The current index is set even when the service is unavailable, so the rows still show the
       // selection.
       playlist.setCurrentIndex(index);
     }
     PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
     // Playback needs an item at that index in the adapter and a service reference. trackTitleView
     // is dropped so the title view is looked up again. If the service is not bound, the play
     // intent is also used to bind, and the UI refresh then happens in onServiceConnected.
     if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
       audioService.setPlaylist(playlist);
       audioService.trackIndex = 0;
       audioService.prepare(false);
       Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
       intent.putExtra("com.NorveNia.extra.TRACK_INDEX", index);
       startService(intent);
       trackTitleView = null;
       if (!serviceBound) {
         serviceBinding = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         return;
       }
       updatePlaybackUi();
     }
   }

   /**
    * Hands the newly loaded playlist to the audio service, keeping the current track.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
     // Keeps the playing track when a reloaded playlist replaces the old one; the receivers have
     // already stored the new list in playlist. A service list that matches it only gets the state
     // copied; one that isSameAs the new list also carries its current index over; any other list
     // leaves the service untouched; with no service list the new one goes straight in.
     if (audioService != null && newPlaylist != null) {
       Playlist current = audioService.getPlaylist();
       if (current != null) {
         Playlist.resetCurrentPlaylist();
         if (!current.matches((Object) playlist)) {
           if (!current.isSameAs(newPlaylist)) {
             return;
           }
           // The old index is kept while it still points at the service's current item; otherwise
           // the item is looked up in the new list, first as an item and then by URI. Example:
           // index -1 and the service playing "b.mp3", found at position 6, so 6 becomes current;
           // if nothing is found, -1 fails isValidIndex and the new list keeps its own index.
           int index = current.getCurrentIndex();
           if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
             AudioItem item = audioService.getCurrentItem();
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
         // The playback state is copied so the rows show playing or paused for the new list.
         newPlaylist.state = audioService.getState();
       }
       audioService.setPlaylist(newPlaylist);
       audioService.trackIndex = 0;
     }
   }

   private boolean isPlayingCurrentPlaylist() {
     // True only when the service holds a playlist that isSameAs the activity's; player commands,
     // broadcasts and the seek bar are all gated on it.
     return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean isCachedFileAvailable(String path) {
     AudioCacheService cache = audioCacheService;
     // Runs on CacheSyncTask's worker thread, so the cache reference is read once into a local
     // that an unbind on the UI thread cannot null between the test and the call. Null or empty
     // names count as missing.
     return cache != null && path != null && path.length() > 0 && new File(cache.getItemPath(path)).exists();
   }

   private SharedPreferences getPlayerPreferences() {
     // The private preferences named com.NorveNia.AudioActivity hold the shuffle and repeat modes
     // under PLAYLIST_MODE and REPEAT_MODE.
     return getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
   }

   private Playlist.RepeatMode getRepeatMode() {
     // A saved mode wins; getSavedRepeatMode returns OFF when no mode was ever stored, so the
     // playlist and service fallbacks apply only when the preferences object is null.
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
     SharedPreferences preferences = getPlayerPreferences();
     // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode constant.
     return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
         : null;
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
     SharedPreferences preferences = getPlayerPreferences();
     return preferences != null
         ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   private void restoreListPosition() {
     // getPreferences(0) is this activity's own private preferences file, separate from the player
     // preferences.
     SharedPreferences preferences = getPreferences(0);
     if (preferences != null) {
       int position = preferences.getInt("listIndex", 0);
       if (layoutManager != null) {
         layoutManager.scrollToPosition(position);
       }
     }
   }

   private void saveListState() {
     if (layoutManager != null) {
       // -1 means no row is completely visible, as in an empty list, and is stored as 0. The
       // player state name and current track index are stored beside it, and commit writes
       // synchronously.
       int position = layoutManager.findFirstCompletelyVisibleItemPosition();
       if (position == -1) {
         position = 0;
       }
       SharedPreferences preferences = getPreferences(0);
       if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
           editor.putInt("listIndex", position);
           if (playlist != null) {
             editor.putString("playerState", playlist.state.name());
             editor.putInt("currentTrack", playlist.getCurrentIndex());
           }
           editor.commit();
         }
       }
     }
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
     // The activity's list is reshuffled on switching to SHUFFLE; the service's list also takes
     // the mode and is reshuffled unless it matches the activity's playlist. The mode is then
     // persisted, so playlists built later start in it.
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
       if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
         servicePlaylist.shuffle();
       }
     }
     updateShuffleIcon(mode);
     SharedPreferences preferences = getPlayerPreferences();
     if (preferences != null) {
       SharedPreferences.Editor editor = preferences.edit();
       if (editor != null) {
         editor.putString("PLAYLIST_MODE", mode.name());
         editor.commit();
       }
     }
     if (message != null && message.length() > 0) {
       showToast(message);
     }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
     // The service is told first, then the activity's playlist, the icon and the preference
     // follow.
     if (audioService != null) {
       audioService.setRepeatMode(mode);
     }
     if (playlist != null) {
       playlist.repeatMode = mode;
     }
     updateRepeatIcon(mode);
     SharedPreferences preferences = getPlayerPreferences();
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

   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
     ImageButton button = findViewById(R.id.indicator_shuffle);
     if (button != null) {
       int color;
       // SEQUENTIAL shows the shuffle icon dimmed and SHUFFLE tints it with the accent color; any
       // other mode is drawn dimmed.
       switch (mode) {
       case SEQUENTIAL:
         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
         color = dimColor;
         break;
       case SHUFFLE:
         color = accentColor;
         break;
       default:
         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
         button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
         return;
       }
       button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
     }
   }

   private void updateRepeatIcon(Playlist.RepeatMode mode) {
     ImageView view = findViewById(R.id.indicator_repeat);
     if (view != null) {
       int color;
       // OFF is dimmed; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain
       // repeat icon, both tinted with the accent color.
       switch (mode) {
       case OFF:
         view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
         color = dimColor;
         break;
       case ONE_TRACK:
         view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
         color = accentColor;
         break;
       case ALL_TRACKS:
         view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
         view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
         color = accentColor;
         break;
       default:
         view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
         view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
         return;
       }
       view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
     }
   }

   private void updateModeIcons() {
     updateShuffleIcon(getShuffleMode());
     updateRepeatIcon(getRepeatMode());
   }

   private void applyThemeColors(int color) {
     // With -1 the accent becomes the toolbar theme's primary color when that theme resolves;
     // otherwise the previous accent stays. The dim color is derived from the accent through the
     // theme's secondary color, or equals the accent when no theme resolves; for example, a swatch
     // call with color C gives accent C and dim getSecondaryColor(context, C).
     if (color == -1) {
       int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
       if (themeRes != 0) {
         color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeRes));
         accentColor = color;
       }
     } else {
       accentColor = color;
     }
     dimColor = accentColor;
     int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
     if (themeRes != 0) {
       dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeRes), accentColor);
     }
     // Playback buttons and time texts take the accent; shuffle and repeat start dimmed until
     // updateShuffleIcon or updateRepeatIcon recolor them by mode.
     ImageView play = findViewById(R.id.play);
     if (play != null) {
       play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
     }
     ImageView pause = findViewById(R.id.pause);
     if (pause != null) {
       pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
     }
     TextView trackTitle = findViewById(R.id.track_title);
     if (trackTitle != null) {
       trackTitle.setTextColor(accentColor);
     }
     TextView timeCurrent = findViewById(R.id.time_current);
     if (timeCurrent != null) {
       timeCurrent.setTextColor(accentColor);
     }
     ImageView prev = findViewById(R.id.prev);
     if (prev != null) {
       prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
     }
     ImageView next = findViewById(R.id.next);
     if (next != null) {
       next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
     }
     ImageView shuffle = findViewById(R.id.indicator_shuffle);
     if (shuffle != null) {
       shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
     }
     ImageView repeat = findViewById(R.id.indicator_repeat);
     if (repeat != null) {
       repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
     }
     TextView timeTotal = findViewById(R.id.time_total);
     if (timeTotal != null) {
       timeTotal.setTextColor(accentColor);
     }
   }

   private void updatePlayPauseButtons(boolean playing) {
     // When both buttons exist, exactly one is visible: pause only while the service plays this
     // activity's playlist, so playback of another list leaves play showing here.
     boolean showPause = playing && isPlayingCurrentPlaylist();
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

   private void setTotalTime(String text) {
     if (totalTimeView == null) {
       totalTimeView = (TextView) findViewById(R.id.time_total);
     }
     if (totalTimeView != null) {
       totalTimeView.setText(text);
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

   private void setTrackTitle(String text) {
     // statusText is stored even when the view is missing, so the text survives into the saved
     // state and updatePlaybackUi can tell whether the no_track text is showing.
     statusText = text;
     if (trackTitleView == null) {
       trackTitleView = (TextView) findViewById(R.id.track_title);
     }
     if (trackTitleView != null) {
       trackTitleView.setText(text);
     }
   }

   private void resetSeekBar() {
     if (seekBar == null) {
       seekBar = (SeekBar) findViewById(R.id.seekbar);
     }
     if (seekBar != null) {
       seekBar.setProgress(0);
     }
     setCurrentTime("0:00");
   }

   private void startRefreshSpinner() {
     boolean pending;
     // Without the menu item the request is kept in startProgressWhenReady, which
     // onCreateOptionsMenu checks and the saved state carries across a recreation.
     if (refreshMenuItem != null) {
       MenuItemCompat.expandActionView(refreshMenuItem);
       pending = false;
     } else {
       pending = true;
     }
     startProgressWhenReady = pending;
   }

   private void stopRefreshSpinner() {
     if (refreshMenuItem != null) {
       MenuItemCompat.collapseActionView(refreshMenuItem);
     }
     startProgressWhenReady = false;
   }

   private void startBlinking() {
     if (blinker != null) {
       blinker.start();
     }
   }

   private void stopBlinking() {
     // Only acts once the time view was found, leaving it visible after the timer stops.
     if (blinker != null && currentTimeView != null) {
       blinker.stop();
       currentTimeView.setVisibility(View.VISIBLE);
     }
   }

   /**
    * Shows the title, play position and duration of the current track.
    */
   private void updatePlaybackUi() {
     // The seek bar is looked up every time because onStop clears the field.
     seekBar = (SeekBar) findViewById(R.id.seekbar);
     if (seekBar != null) {
       // When the service plays this playlist, the bar is enabled with the track duration as
       // maximum, the title set only if empty or showing no_track, the position and both times
       // filled in, and progress ticks started while playing. Otherwise everything is reset to
       // 0:00 and no_track and the rows are redrawn.
       if (audioService != null && isPlayingCurrentPlaylist()) {
         seekBar.setEnabled(true);
         if (audioService.hasTrack()) {
           seekBar.setMax(audioService.getDuration());
           if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
             setTrackTitle(audioService.getNowPlayingText());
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
         // Only user drags seek, so the ticks' own setProgress calls do not send seeks back to the
         // service; the time text follows the thumb even while the service plays another list.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           @Override
           public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
             if (fromUser && audioService != null) {
               if (isPlayingCurrentPlaylist()) {
                 audioService.seekTo(progress);
               }
               setCurrentTime(formatPosition(progress));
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
       seekBar.setEnabled(false);
       seekBar.setProgress(0);
       updatePlayPauseButtons(false);
       setCurrentTime("0:00");
       setTotalTime("0:00");
       setTrackTitle(getString(R.string.no_track));
       stopBlinking();
       RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
       if (adapter != null) {
         adapter.notifyDataSetChanged();
       }
     }
   }

  /**
   * Both are set in onCreate; the list methods and receivers use them to redraw rows and to save
   * or restore the scroll position.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  /**
   * Receives the broadcasts of the AudioService when its state changes.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

     @Override
    public void onReceive(Context context, Intent intent) {
       final String action = intent.getAction();
       
       // Broadcasts are ignored unless the service plays this activity's playlist, so playback of
       // another list does not move these controls.
       if (!isPlayingCurrentPlaylist()) {
         return;
       }
       
       if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
         String state = intent.getStringExtra("com.NorveNia.extra.STATE");
         intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
         // Preparing and Playing show pause, Stopped and Paused show play; Paused blinks the time
         // and the other three stop blinking. Every state change also redraws the rows.
         switch (AudioService.PlaybackState.valueOf(state)) {
         case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            // Change the play icon to a pause icon
            updatePlayPauseButtons(true);
            
            stopBlinking();

            // Reset the position to the start.
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

         case Stopped:
            // Reset the position to the start.
            resetSeekBar();

            // Change the pause icon to a play icon
            updatePlayPauseButtons(false);
            
            stopBlinking();
            
            // A stop blanks the title unless no_track is already shown.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

         case Playing:
            // Update the time and move the seek bar.
            updatePlaybackUi();
            
            // Change the play icon to a pause icon.
            updatePlayPauseButtons(true);

            stopBlinking();
            break;

         case Paused:
            // Change the pause icon to a play icon.
            updatePlayPauseButtons(false);
            startBlinking();
            break;
         default:
            break;
         }
         
         // Notify the list of the data change
         final RecyclerView.Adapter plAdapter = recyclerView.getAdapter();
         if (plAdapter != null) {
           plAdapter.notifyDataSetChanged();
         }
         return;
       }
       // The bar and time text jump straight to the reported position; with no bar found since the
       // last start, the broadcast is ignored.
       if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
         if (seekBar != null) {
           int seekPosition = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
           seekBar.setProgress(seekPosition);
           setCurrentTime(formatPosition(seekPosition));
         }
         return;
       }
       if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         String nowPlaying = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
         // An empty text shows no_track; a text arriving while the service is stopped and a real
         // title is shown is blanked, matching the Stopped handling above.
         if (nowPlaying != null && nowPlaying.length() != 0) {
           if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
               && statusText != null && !statusText.equals(getString(R.string.no_track))) {
             nowPlaying = "";
           }
         } else {
           nowPlaying = getString(R.string.no_track);
         }
         setTrackTitle(nowPlaying);
         return;
       }
       // An ERROR broadcast puts its message in the title; a null message leaves the title as it
       // is.
       if (!"com.NorveNia.broadcast.TRACK_CHANGED".equals(action)
           && "com.NorveNia.broadcast.ERROR".equals(action)) {
         String message = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
         if (message != null) {
           setTrackTitle(message);
         }
       }
     }
     
  }
  
  /**
   * Receives the broadcasts of the AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

     @Override
    public void onReceive(Context context, Intent intent) {
    }
     
  }
   
  /**
   * A BroadcastReceiver to handle the broadcasts when the playlist loads or fails to load.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.NorveNia.Audio110197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // resetService is decided against the old playlist before it is replaced: true when the
        // service exists and holds no playlist or one that isSameAs the old one. The service then
        // gets the new list even where syncServicePlaylist left it unchanged.
        boolean resetService = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          resetService = false;
        }

        // The modes are read before playlist is replaced, since both getters can fall back to the
        // current playlist.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffle = getShuffleMode();
        
        // The manager passes the loaded list through its static current-playlist slot rather than
        // the intent; an empty slot leaves everything unchanged.
        Playlist loadedPlaylist = Audio110197_PlaylistManager.getCurrentPlaylist();
        
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          // Update the playlist.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffle;

          syncServicePlaylist(playlist);

          // Load the playlist into the list
          refreshList();

          // Update the shuffle and repeat button states.
          updateModeIcons();

          // Save the playlist.
          savePlaylist();

          if (resetService) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          
          updatePlaybackUi();

          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      // When the manager reports that nothing was loaded, the playlist is expanded from the
      // resource arrays instead.
      if ("com.NorveNia.Audio110197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Start expanding the playlist.
        expandPlaylist();
        return;
      }
      // The same hand-over as PLAYLIST_LOADED without the save and playback refresh, since
      // expandPlaylist already asked the manager to save after expanding. The spinner stops even
      // when no playlist arrived.
      if ("com.NorveNia.Audio110197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean resetService = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          resetService = false;
        }

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffle = getShuffleMode();
        
        final Playlist expandedPlaylist = Audio110197_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffle;

          syncServicePlaylist(playlist);

          // Load the playlist into the list
          refreshList();

          updateModeIcons();

          if (resetService) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        
        // Stop showing the refresh animation.
        stopRefreshSpinner();
        return;
      }
      // Only an ERROR broadcast whose status is ERROR_EXPANDING changes anything: it stops the
      // spinner expandPlaylist started. valueOf throws for a status name that is not a
      // PlaylistStatus constant.
      if (!"com.NorveNia.Audio110197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.NorveNia.Audio110197.PlaylistManager.broadcast.ERROR".equals(action)) {
        String currentStatus = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
        if (currentStatus != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(currentStatus);
          switch(playlistStatus) {
          case ERROR_EXPANDING:
            // Stop showing the refresh animation.
            stopRefreshSpinner();
            break;
          default:
            break;
          }
        }
      }
    }
    
  }
  
  /**
   * A BroadcastReceiver for when the ringtone is set.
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

  /**
   * Brings the cache states of the playlist items in line with the files and the player.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the cache connection before execute; doInBackground reads its fields from the worker
     * thread.
     */
    Audio110197 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      AudioCacheService cache = activity.audioCacheService;
      if (playlist != null && cache != null) {
        // Rules for each playlist entry the cache knows: a cached flag whose file is missing, or
        // with caching disabled, is cleared; a DOWNLOADED entry without the flag gets it when its
        // file exists and otherwise drops to NONE. Example: a track flagged cached whose file was
        // deleted loses the flag, and changed becomes true.
        boolean storageAvailable = CachePrefs.isCacheEnabled();
        boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
        // With the service available, queued downloads restart when auto-download is allowed,
        // PLAYING or STREAMING entries other than the service's current item become STOPPED, and
        // the current item takes PLAYING, STREAMING or PAUSED from the service.
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands in as the current item;
          // the status update below also requires isCurrentPlaylist.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (cache.containsItem(uri)) {
                CacheItem cacheItem = cache.getItem(uri);
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    cache.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    cache.setItemFlag(uri, true);
                  } else {
                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    cache.download(item.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isCurrentPlaylist && isCurrentItem) {
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A current item that is neither playing nor paused keeps its cache state.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                cache.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without the service only files and flags are reconciled; playback states and queued
          // downloads are left alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cache.containsItem(uri)) {
                CacheItem cacheItem = cache.getItem(uri);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  cache.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
      // changed is boxed to a Boolean and read back in onPostExecute on the UI thread.
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The rows are redrawn only for a run that finished uncancelled, changed something, and
      // still has a list to redraw.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Runnable that shows a Toast saying the track info could not be fetched.
   */
  static final class TrackInfoErrorRunnable implements Runnable {

	/**
	 * Holds its activity explicitly and is posted on the activity's handler, so it runs on the UI
	 * thread after the request fields were cleared.
	 */
	TrackInfoErrorRunnable(Audio110197 owner) {
		this.owner = owner;
	}

	final Audio110197 owner;

	@Override
	public final void run() {
		// removeDialog also discards the managed instance, so the next info request creates a new
		// progress dialog.
		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
  }
}
