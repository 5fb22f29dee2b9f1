/*
 * Shows one audio playlist as a RecyclerView list with play, pause, previous, next, shuffle and
 * repeat controls. Playback runs in AudioService and download state lives in AudioCacheService,
 * and the activity reaches both through bound connections. The playlist comes either straight from
 * resource arrays in onCreate or from Audio110192_PlaylistManager, which loads or expands it and
 * answers with local broadcasts; PlaylistManagerReceiver turns those into a new playlist and hands
 * it on to the audio service. onStart binds both services and registers three receivers, onStop
 * saves, cancels, unbinds and unregisters, and the code checks both service references for null
 * before use. AudioServiceReceiver keeps the seek bar, title and play/pause buttons in step with
 * the service, but only while it plays this activity's playlist. Row context menus open track info
 * dialogs filled by background lookups, save sounds behind two permission steps, share, and drive
 * the cache.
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
 * Listens for the transport buttons through onClick, for row taps through onItemClick, and for row
 * long presses through onCreateItemContextMenu, so a single instance is passed to the adapter as
 * all three listeners.
 */
public class Audio110192 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean firstResume = true;
   /**
    * One checker is held statically and shared by every instance of this activity;
    * isParentReachable asks it with the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // Dialogs
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * Ids passed to showDialog and removeDialog. onCreateDialog builds the dialog for each id once,
    * and onPrepareDialog refills it every time it is shown.
    */
   private static final int DIALOG_INFO_PROGRESS = 3;

   // Context menu item groups
   private static final int GROUP_RINGTONE = 1;
   /**
    * Each context menu entry is added with one of these as its group and the row position as its
    * item id. onContextItemSelected switches on the group to choose the action and uses the item
    * id as the playlist index. The menu builder adds only some of these groups, but a selection
    * from any of them is handled.
    */
   private static final int GROUP_NOTIFICATION = 2;
   private static final int GROUP_ALARM = 3;
   private static final int GROUP_SHARE = 4;
   private static final int GROUP_INFO = 6;
   private static final int GROUP_DOWNLOAD = 11;
   private static final int GROUP_CACHE = 12;
   private static final int GROUP_REMOVE = 13;
   private static final int GROUP_PLAY_CACHED = 14;
   private static final int GROUP_PLAY = 15;
   private static final int GROUP_PAUSE = 16;
   private static final int GROUP_STOP = 17;
   private static final int GROUP_RESET = 18;
   private static final int GROUP_DELETE = 19;

   // Permission request codes
   private static final int REQUEST_SAVE_FILE_RINGTONE = 1;
   /**
    * Request codes for the storage permission. They are echoed back in onRequestPermissionsResult
    * and are also kept in pendingPermissionRequest, which tells which sound type to save once the
    * permission arrives.
    */
   private static final int REQUEST_SAVE_FILE_NOTIFICATION = 2;
   private static final int REQUEST_SAVE_FILE_ALARM = 3;
   /**
    * Request code for the system write-settings screen. Its value is kept apart from the three
    * storage codes, so onActivityResult can tell the two permission steps apart.
    */
   private static final int RESULT_WRITE_SETTINGS = 50;

   /**
    * Taken from onToolbarSwatchReady and painted onto the music controls bar.
    */
   private int controlsBackgroundColor;
   /**
    * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
    * across recreation, and is compared with the no_track string to decide whether a newer title
    * may replace it.
    */
   private String statusText;
   /**
    * Set when the audio service connects and set to null in onDestroy. It is not cleared on
    * disconnect, so the code tests it for null and also tests isPlayingCurrentPlaylist before
    * acting.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Guards the cache bind in onStart and the unbind in onStop, so each bind is matched by exactly
    * one unbind.
    */
   private boolean cacheServiceBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Sync task started on cache connection. onStop cancels it, and its loop checks isCancelled on
    * every row.
    */
   private CacheSyncTask cacheSyncTask;

   // Track Info dialog
   private View trackInfoView;
   /**
    * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and restored by
    * a posted scroll once the dialog is laid out again.
    */
   int trackInfoScrollY;
   /**
    * Texts shown in the track info dialog sections. fillStreamTrackInfo sets them, they are saved
    * and restored across recreation, and onPrepareDialog hides any section whose text is null or
    * empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info lookup is under way. While it is non-null a progress dialog is pending: it is
    * saved as "GettingTrackInfo", and onPrepareDialog uses it to start or restart the lookup.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity is
    * destroyed, and cleared when a result or failure arrives.
    */
   TrackInfoTask infoTask;
   /**
    * Written by TrackInfoLoadListener.onError and read by differsFromLastBad on the UI thread.
    * volatile makes a write from another thread visible to those reads, and the value survives
    * recreation under "LastBad7Html".
    */
   volatile String lastBadHtml;

   /**
    * True when the resource arrays mark the playlist as expandable. Such a playlist is loaded and
    * expanded through the playlist manager service, saved in onStop, and rechecked in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or list refresh plays track 0 if the service is idle.
    * onCreate sets it to false and each consumer clears it after use.
    */
   private boolean refreshOnResume;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, while the
    * activity is being recreated for a configuration change.
    */
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action item. It stays null until onCreateOptionsMenu runs and whenever the menu has
    * no refresh action, which is why starting the animation can be deferred.
    */
   private MenuItem refreshMenuItem;
   /**
    * True means the refresh animation was requested before the menu item existed.
    * onCreateOptionsMenu starts it once the item is there, and the flag is saved as
    * "StartProgressWhenActionReady".
    */
   private boolean refreshAnimating;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh action. It is true for expandable
    * playlists and is saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be visible. onPrepareDialog only fills the
    * dialog's views when it is set, and onSaveInstanceState only records the scroll position when
    * it is set.
    */
   boolean showingTrackInfo;
   /**
    * The list this screen shows. It may be replaced by the service's own instance in
    * onServiceConnected, or by the manager's shared playlist when a load or expand broadcast
    * arrives.
    */
   private Playlist playlist;
   private AdHolder cacheHelper;
   /**
    * The views below are looked up lazily with findViewById and cached. onStop drops the seek bar
    * and title view so that they are looked up again after a restart.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet set. onCreate fills it from ThemeColors.getAccentColor, and the share
    * actions pass it to ThemeColors.getThemeName for the fallback text.
    */
   int sourceIndex = -1;
   /**
    * Both are -1 when no request is pending. They carry a sound save across the asynchronous
    * permission dialogs. pendingRingtoneType holds the playlist row position chosen in the context
    * menu, which setAsRingtone reads as positionOrId.
    */
   private int pendingPermissionRequest = -1;
   private int pendingRingtoneType = -1;
   /**
    * Refreshed from PodcastPreferences in onStart.
    */
   private PlayerType standardPlayerType = PlayerType.STREAM;
   /**
    * A single Toast is reused, so a quick run of messages replaces the visible text instead of
    * queueing one toast after another.
    */
   private Toast toast = null;
   /**
    * Starting colors only. applyColorTheme overwrites both from the toolbar theme or from the
    * swatch text color.
    */
   private int foregroundColor = 0xDFFFFFFF;
   private int accentColor = 0xDFFFFFFF;
   /**
    * bindRequested stops onStart from binding a second time while a bind is still pending.
    * onServiceConnected sets serviceBound, and onStop clears both flags.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These flags decide which context menu entries are offered and whether choosing one acts on
    * the row.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareActionVisible = true;
   /**
    * Current phase of the time blink. It is toggled on each blinker tick.
    */
   private boolean timeHidden = false;
   /**
    * Created on the thread that builds the activity, so runnables posted from task callbacks run
    * on the UI thread, where dialogs and views may be touched.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded at creation.
    */
   private int displayRotation = -1;
   /**
    * Row to play from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
    * onServiceConnected and refreshList first has both a playlist and a service plays it and
    * resets the value to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection to AudioService. On connect it settles which playlist object both sides share,
    * prepares the service, then plays any pending auto-play row and refreshes the controls.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // this is called when the connection is established
         ServiceBinder binder = (ServiceBinder) service;
         // serviceRef.get() can yield null, so the steps below check audioService again instead of
         // assuming the cast produced a service.
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Runs before the playlist is reconciled, so the controls first show whatever the service
         // is already doing.
         updateSeekBar();

         // The service was paused on this playlist while the activity was away, so the time
         // display resumes blinking.
         if((audioService != null) && isPlayingCurrentPlaylist() &&
               (audioService.getState() == AudioService.PlaybackState.Paused))
            startTimeBlink();

         if((playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // The service already holds a non-empty list. It is replaced only when it is the same
            // list, so playback of a different list keeps going.
            if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
               // Adopting the service's object means the activity and the service share one
               // instance, with a single current index and state, and the adapter is switched to
               // that same object.
               if(playlist.isSameAs(servicePlaylist)) {
                  // The audio service is the definitive source for its current playlist
                  playlist = servicePlaylist;
                  audioService.trackIndex = 0;
                  audioService.prepare(false);

                  PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if(listAdapter != null)
                     listAdapter.setPlaylist(servicePlaylist);
               }
            }
            else {
               // The service has no list or an empty one, so this activity's list becomes its
               // list.
               audioService.setPlaylist(playlist);
               audioService.trackIndex = 0;
               audioService.prepare(false);
            }

            // A pending auto-play row takes precedence over the resume refresh. Both flags are
            // cleared so that a later refreshList does not start playback a second time.
            if(autoPlayTrack >= 0) {
               // We have a service now, so play the item
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               refreshOnResume = false;
            }
            else if(refreshOnResume) {
               playTrack(0);
               refreshOnResume = false;
            }
         }

         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared. audioService keeps its last reference and bindRequested
         // is left as it was.
         serviceBound = false;
      }
   };

   /**
    * Connection to AudioCacheService. On connect it prepares the cache files and starts a
    * CacheSyncTask to bring the row states in line.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // this is called when the connection is established
         ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheServiceBound = true;

         // The service is pointed at the shared cache file first, and the per-activity file is
         // merged into it second. The sync task starts only after both calls, so it works on the
         // state they leave.
         cacheService.changeCurrentFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio110192_cache.dat");
         // The rows' cache states are brought in line with the cache now that it is bound.
         cacheSyncTask = new CacheSyncTask();
         // The task reads the activity's playlist and services from doInBackground, so this field
         // must be set before execute.
         cacheSyncTask.activity = Audio110192.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Along with the bound flag, the cacheHelper holder is cleared. cacheService itself is
         // only cleared in onStop.
         cacheServiceBound = false;
         cacheHelper = null;
      }
   };

   // Blinks the current time while playback is paused
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // Each tick flips the current time between VISIBLE and INVISIBLE. INVISIBLE keeps its
         // layout space, so the controls do not shift while it blinks.
         if(currentTimeView != null) {
            if(timeHidden)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);
            timeHidden = !timeHidden;
         }
      }
   });

   /**
    * Refreshes the seek bar and the time once a second. It posts itself again only while the
    * service reports playing, so the loop ends at pause or stop and updateSeekBar starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(audioService != null) {
            if(seekBar != null) {
               int position = audioService.getPosition();
               // A position of -1 means the service has none to report, and the time reads 0:00.
               if(position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if(audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds the share text "title (artist, album, year)", leaving out missing parts and their
    * commas, then wraps it in the listening_to string. For example, title "Song", artist "A", no
    * album and year "1999" give "Song (A, 1999)". A remote item also gets its uri after a space.
    * With no title the uri alone is used, and with neither the listening_to string gets an empty
    * argument.
    */
   private String describeItem(AudioItem item) {
      // Listening to [title] ([artist], [album], [year]) [url]
      String desc = "";

      if((item != null) && (item.title != null) && (item.title.length() > 0)) {
         String title = item.title;
         String artist = item.artist;
         String album = item.album;
         String year = item.year;

         boolean haveArtist = (artist != null) && (artist.length() > 0);
         boolean haveAlbum = (album != null) && (album.length() > 0);
         boolean haveYear = (year != null) && (year.length() > 0);

         // The bracket is opened only when at least one of artist, album or year is present, so a
         // bare title gets no empty "()".
         if(haveArtist || haveAlbum || haveYear) {
            title += " (";

            if(haveArtist) {
               title += artist;
               if(haveAlbum)
                  title += ", " + album;
               if(haveYear)
                  title += ", " + year;
            }
            else if(haveAlbum) {
               title += album;
               if(haveYear)
                  title += ", " + year;
            }
            else if(haveYear)
               title += year;

            title += ")";
         }

         // Remote items add the uri so that the shared text points at the stream. A local item's
         // uri is not added.
         if(item.isRemote())
            desc = (title.length() > 0) ? title + " " + item.uri : item.uri;
         else
            desc = title;
      }
      else if((item != null) && (item.uri != null) && (item.uri.length() > 0))
         desc = item.uri;

      // Every path ends here, so the result is always the formatted listening_to resource, even
      // when desc is empty.
      return getString(R.string.listening_to, desc);
   }

   /**
    * Saves a sound after checking WRITE_EXTERNAL_STORAGE. storagePermission is one of the
    * REQUEST_SAVE_FILE codes and picks the sound type; ringtoneType is the playlist row position.
    * Both are stored first because the grant may arrive later in onRequestPermissionsResult. When
    * the permission is already held, the save runs at once and the pending values are cleared.
    */
   private void requestSoundPermission(int storagePermission, int ringtoneType) {
      pendingPermissionRequest = storagePermission;
      pendingRingtoneType = ringtoneType;

      // Saving the sound requires WRITE_EXTERNAL_STORAGE permission
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // The system asks for a rationale, so a confirm dialog explains the request first, and
         // the permission is only asked for after OK.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user asynchronously, then request the permission
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Reads the stored field rather than the parameter. It holds the same
                        // value, set at the top of this method, and is still set when the dialog
                        // answers later.
                        ActivityCompat.requestPermissions(Audio110192.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingPermissionRequest);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Cancel, or any other button, drops the request so that a stale row is
                        // never saved later.
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingRingtoneType = -1;
               }
            });
         }
         else // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermission);
      }
      else {
         // Permission has already been granted
         switch(storagePermission) {
            // Maps the request code to the RingtoneManager type. A code outside the three does
            // nothing here but still clears the pending values below.
            case REQUEST_SAVE_FILE_RINGTONE:
               setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_SAVE_FILE_NOTIFICATION:
               setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_SAVE_FILE_ALARM:
               setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingPermissionRequest = -1;
         pendingRingtoneType = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist. The age limit goes along
    * as an extra, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
    * to PlaylistManagerReceiver.
    */
   void loadPlaylistIfStale(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.NorveNia.Audio110192.PlaylistManager.action.LOAD", null, this,
            Audio110192_PlaylistManager.class);
      loadIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110192_playlist.json");
      loadIntent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Fills the dialog fields for a live stream. Album, artist and year are always blanked, so
    * their sections are hidden. Without stream info only the station title shows and the metadata
    * section is empty, and so hidden as well.
    */
   private void fillStreamTrackInfo(AudioItem stationItem, StreamInfo streamInfo) {
      String shoutCastText;
      if((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
         // We've got no title info
         trackInfoTitle = stationItem.title;
         shoutCastText = "";
      }
      else {
         // Metadata available from Shoutcast streams is shown in this section
         String lineSeparator = System.getProperty("line.separator");
         // A non-empty stream description goes under the station title, separated by one blank
         // line.
         if(streamInfo.getDescription().length() > 0)
            trackInfoTitle = stationItem.title + lineSeparator + lineSeparator + streamInfo.getDescription();
         else
            trackInfoTitle = stationItem.title;
         // Builds five lines: online or offline status, current and total listeners, peak, maximum
         // and bitrate. A non-zero online field counts as online.
         shoutCastText = getString((streamInfo.online != 0) ? R.string.metadata_status_online :
            R.string.metadata_status_offline) + lineSeparator;
         shoutCastText += getString(R.string.metadata_current_listeners,
            streamInfo.currentListeners, streamInfo.totalListeners) + lineSeparator;

         shoutCastText += getString(R.string.metadata_peak_listeners,
            streamInfo.peakListeners) + lineSeparator;

         shoutCastText += getString(R.string.metadata_max_listeners,
            streamInfo.maxListeners) + lineSeparator;

         shoutCastText += getString(R.string.metadata_bitrate,
            streamInfo.bitrate);
      }

      trackInfoShoutcast = shoutCastText;
      trackInfoAlbum = "";
      trackInfoArtist = "";
      trackInfoYear = "";
      trackInfoDescription = stationItem.description;
   }

   /**
    * Clears the lookup state at once, then does the dialog work in a posted runnable, because task
    * callbacks may not run on the UI thread. The progress dialog is removed before the info dialog
    * is shown, and the scroll position restarts at the top.
    */
   private void showTrackInfo(final AudioItem stationItem, final StreamInfo streamInfo) {
      infoTask = null;
      pendingTrackInfoItem = null;
      if(handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               //noinspection deprecation
               removeDialog(DIALOG_INFO_PROGRESS);

               fillStreamTrackInfo(stationItem, streamInfo);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               differsFromLastBad(stationItem.uri);
            }
         });
      }
   }

   /**
    * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
    * a toast says so.
    */
   void onStreamInfoLoaded(AudioItem stationItem, StreamInfo streamInfo) {
      // The test is by identity, so only the exact StreamInfo.empty() object counts as a failed
      // fetch; any other object goes to the dialog.
      if(streamInfo == StreamInfo.empty()) {
         infoTask = null;
         pendingTrackInfoItem = null;
         handler.post(new UnableToGetInfoRunnable(this));
      }
      else
         showTrackInfo(stationItem, streamInfo);
   }

   // The lookup has finished, so there is no task left to cancel
   void resetTrackInfo() {
      infoTask = null;
   }

   // The dialog's views show the new info from the top
   void updateTrackInfoViews() {
      trackInfoScrollY = 0;
   }

   // No lookup is pending any more, so none is restored after a rotation
   void dismissTrackInfoLoading() {
      pendingTrackInfoItem = null;
   }

   /**
    * SEQUENTIAL shows the shuffle icon tinted in the accent color, and SHUFFLE keeps the current
    * icon tinted in the foreground color. Any other mode gets the sequential look and returns
    * early.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         int color;
         switch(shuffleMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = accentColor;
               break;
            case SHUFFLE:
               color = foregroundColor;
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the activity's list and to the service's list, redraws the
    * indicator, and stores the mode under "PLAYLIST_MODE", which loadSavedShuffleMode reads back.
    * commit writes synchronously, so the next getShuffleMode already sees the new mode.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      // We have a local playlist and a backing audio service playlist.  Update both if they're present.
      if(playlist != null) {
         playlist.shuffleMode = shuffleMode;

         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist backingServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if(backingServicePlaylist != null) {
         backingServicePlaylist.shuffleMode = shuffleMode;

         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // If the service holds the local list object itself, matches holds and the service's
            // copy is not shuffled a second time. This avoids two different shuffle orders when
            // the service holds the same list object.
            boolean backingServiceNeedsShuffled = ((playlist != null) ? !backingServicePlaylist.matches(playlist) : true);
            if(backingServiceNeedsShuffled)
               backingServicePlaylist.shuffle();
         }
      }

      // Update the UI
      updateShuffleIndicator(shuffleMode);

      // commit writes the mode before the toast shows, so a menu opened next reads the new value.
      SharedPreferences settings = getAudioPreferences();
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // Show a Toast
      if(toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon in the
    * foreground color, and ALL_TRACKS the repeat icon; the last setColorFilter call, with the
    * foreground color, is the filter that stays. Other values get the OFF look.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicator = findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         int color;
         switch(repeatMode) {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = accentColor;
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = foregroundColor;
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = foregroundColor;
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a repeat mode to the service first and the activity's list second, then updates the
    * indicator and stores the mode under "REPEAT_MODE" for loadSavedRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if(audioService != null)
         audioService.setRepeatMode(repeatMode);
      if(playlist != null)
         playlist.repeatMode = repeatMode;

      // Update the UI
      updateRepeatIndicator(repeatMode);

      SharedPreferences settings = getAudioPreferences();
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      // Show a Toast
      if(toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * OK and Cancel both report to okListener, which must switch on the button it receives. Back or
    * a touch outside the dialog goes to cancelListener instead.
    */
   private void showConfirmDialog(String messageText, DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * The pause button shows only when the service is playing and is playing this activity's
    * playlist; otherwise the play button shows. In every case exactly one of the two is visible.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      if(isPlaying && isPlayingCurrentPlaylist())
         isPlaying = true;
      else
         isPlaying = false;

      if(playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if(playButton != null) {
         if(isPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if(pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if(pauseButton != null) {
         if(isPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Returns false when no cache service is bound or the name is null or empty. Otherwise it
    * checks the file at the cache service's path for that name.
    */
   private boolean isCachedFilePresent(String fileName) {
      AudioCacheService cache = cacheService;
      return (cache != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(cache.getItemPath(fileName)).exists();
   }

   // Returns true if it's different, false if it is identical
   private boolean differsFromLastBad(String html) {
      // A null html counts as no difference. For example, with lastBadHtml null and html "x" the
      // result is true; with both "x" it is false.
      int result = -1;
      if((html != null) && !html.equals(lastBadHtml))
         result = 1;

      return (result == 1);
   }

   /**
    * WRITE_SETTINGS cannot be granted through a runtime dialog, so after a confirmation the system
    * write-settings screen opens for this package. The pending values stay set until
    * onActivityResult decides whether to continue with the storage check.
    */
   private void requestWriteSettingsPermission(int settingsPermission, final int ringtoneType) {
      pendingPermissionRequest = settingsPermission;
      pendingRingtoneType = ringtoneType;

      // WRITE_SETTINGS must be requested through the system settings screen; the result comes back in onActivityResult()
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The "package:" uri tells the system which app's write-settings page to open.
                  settingsIntent.setData(Uri.parse("package:com.NorveNia"));
                  startActivityForResult(settingsIntent, RESULT_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionRequest = -1;
                  pendingRingtoneType = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
         }
      });
   }

   // Hands the given playlist to the audio service, keeping the service's current track selected
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Hands a newly loaded list to the service. If the service is playing some other list, it is
      // left alone. Otherwise the service's current track is located in the new list, either by
      // index or by searching for it, and marked current, so playback and the highlighted row stay
      // in step.
      if((audioService != null) && (newPlaylist != null)) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.resetCurrentPlaylist();
            // Reached when the service's list is not the activity's own object. The handover goes
            // ahead only if the service's list is at least the same as the new one.
            if(!servicePlaylist.matches(playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist))
                  return;

               int index = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only when the item at it is the service's current
               // item. Otherwise the new list is searched for that item, then for its uri. For
               // example, when the item sits at index 4 in the new list, index becomes 4, and when
               // neither search finds it, index stays -1.
               if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1)
                        index = newPlaylist.indexOf(currentItem.uri);
                  }
                  else
                     index = -1;
               }

               // An index of -1 or out of range leaves the new list's current index untouched.
               if(newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // Copies the playback state so that the row display matches the service before the
            // list is handed over.
            newPlaylist.state = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.trackIndex = 0;
      }
   }

   /**
    * Empty or null text is ignored. The toast is made once, and its text is replaced each time.
    */
   private void showToast(String toastText) {
      if((toastText != null) && (toastText.length() > 0)) {
         if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if(toast != null) {
            toast.setText(toastText);
            toast.show();
         }
      }
   }

   // Restores saved colors if themeColors is -1
   private void applyColorTheme(int themeColors) {
      // -1 asks for the toolbar theme's primary color. If no toolbar theme resolves,
      // foregroundColor keeps its previous value. Any other value is used as the foreground color
      // directly.
      if(themeColors == -1) {
         // None specified, use the Toolbar theme
         int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            themeColors = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
            foregroundColor = themeColors;
         }
      }
      else
         foregroundColor = themeColors;

      // The accent starts equal to the foreground and is replaced by the theme's secondary color
      // when a toolbar theme exists; the foreground color is passed to that call as well.
      accentColor = foregroundColor;
      int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if(themeId != 0)
         accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), foregroundColor);

      // Set or reset the button colors
      ImageView playButton = findViewById(R.id.play);
      if(playButton != null)
         playButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      ImageView pauseButton = findViewById(R.id.pause);
      if(pauseButton != null)
         pauseButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

      // Title font
      TextView trackTitleView = findViewById(R.id.track_title);
      if(trackTitleView != null)
         trackTitleView.setTextColor(foregroundColor);

      // Current time font
      TextView currentTimeView = findViewById(R.id.time_current);
      if(currentTimeView != null)
         currentTimeView.setTextColor(foregroundColor);

      // Icon colors
      ImageView prevButton = findViewById(R.id.prev);
      if(prevButton != null)
         prevButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      ImageView nextButton = findViewById(R.id.next);
      if(nextButton != null)
         nextButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

      ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null)
         shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null)
         repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      // Total time font
      TextView totalTimeView = findViewById(R.id.time_total);
      if(totalTimeView != null)
         totalTimeView.setTextColor(foregroundColor);
   }

   /**
    * positionOrId is a playlist row position. The checks run in this order: external storage
    * mounted, playlist present, row valid, item not a live stream, and a phone-capable device for
    * ringtones; each failure shows its own toast. When all pass, SetRingtoneService gets the item,
    * the playlist folder and the type, and its result arrives by broadcast.
    */
   private void setAsRingtone(int positionOrId, int ringtoneType) {
      if(isExternalStorageMounted()) {
         AudioItem item;

         if(playlist != null) {
            item = null;

            if(playlist.isValidIndex(positionOrId))
               item = playlist.getItem(positionOrId);

            if(item != null) {
               // A live stream has no fixed file to extract, so it is refused for every sound
               // type.
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if(!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                  // Tell service to extract the audio from the source and save it to a file
                  setRingtoneIntent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneIntent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtoneIntent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                  startService(setRingtoneIntent);
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Looks the total-time view up on first use; the view is cached and not cleared in onStop.
    */
   private void setTotalTime(String text) {
      if(totalTimeView == null)
         totalTimeView = findViewById(R.id.time_total);
      if(totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * Makes row id current in the activity's list even when nothing can play. The service is
    * started with the play action and the row index only when the adapter has an item at id and a
    * service exists. If the connection is not bound yet, the same intent is used to bind, and
    * onServiceConnected refreshes the controls.
    */
   private void playTrack(int id) {
      if(playlist != null)
         playlist.setCurrentIndex(id);

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if(((adapter != null) ? (AudioItem) adapter.getItem(id) : null) != null && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.trackIndex = 0;
         audioService.prepare(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.NorveNia.extra.TRACK_INDEX", id);
         startService(intent);

         // Clearing the cached title view makes updateSeekBar treat the title as missing, so it
         // writes the service's now-playing text again.
         trackTitleView = null;
         if(!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         updateSeekBar();
      }
   }

   private void setCurrentTime(String text) {
      if(currentTimeView == null)
         currentTimeView = findViewById(R.id.time_current);
      if(currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name. Any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String name;

      switch(ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }

      return name;
   }

   /**
    * statusText is updated before the view lookup, so the title survives in saved state even when
    * the view is absent.
    */
   private void setTrackTitle(String title) {
      statusText = title;

      if(trackTitleView == null)
         trackTitleView = findViewById(R.id.track_title);
      if(trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Asks the playlist manager to rebuild the list from the resource arrays. An empty playlist
    * carrying the name, the modes and this class as owner is passed through setSharedPlaylist, the
    * resource ids go in the intent, and the manager saves after expanding. The outcome arrives as
    * a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until then.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.NorveNia.Audio110192.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio110192_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio110192/playlist_21";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio110192_PlaylistManager.setSharedPlaylist(builder.build());
      intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110192_track_files);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110192_track_titles);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110192_track_descriptions);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110192_track_types);
      intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110192_playlist.json");
      intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
    * the saved scroll position. When a service is present it also settles pending auto-play: a row
    * plays if the service is stopped, or paused on another list. A pause on this same list is left
    * alone.
    */
   private void refreshList() {
      if(recyclerView == null)
         return;

      if(recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio110192));
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if(adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreListPosition();

      if((playlist != null) && (audioService != null)) {
         if(autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads as stopped, or (paused and a different
            // list).
            if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
               playTrack(autoPlayTrack);
            // The pending row is dropped even when it was not played, so it never fires later.
            autoPlayTrack = -1;
         }
         else {
            if(!refreshOnResume)
               return;

            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
               playTrack(0);
         }
         refreshOnResume = false;
      }
   }

   /**
    * Named preference file for the shuffle and repeat modes. The list position uses the activity's
    * own getPreferences file instead.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.NorveNia.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The saved mode comes first. loadSavedRepeatMode defaults to OFF, so the playlist and service
    * fallbacks below apply only when getAudioPreferences returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
      if(repeatMode == null) {
         // No saved mode, use the existing playlist or service if either exists
         if(playlist != null)
            repeatMode = playlist.repeatMode;
         else if(audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Works like getRepeatMode: the saved value defaults to SEQUENTIAL, so the fallbacks apply only
    * without a preference file.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
      if(shuffleMode == null) {
         // No saved mode, use the existing playlist or service if either exists
         if(playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if(audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
    */
   private Playlist.RepeatMode loadSavedRepeatMode() {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences preferences = getAudioPreferences();
      if(preferences != null) {
         // Get repeat settings
         String name = Playlist.RepeatMode.OFF.name();
         name = preferences.getString("REPEAT_MODE", name);
         repeatMode = Playlist.RepeatMode.valueOf(name);
      }

      return repeatMode;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
    */
   private Playlist.ShuffleMode loadSavedShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences preferences = getAudioPreferences();
      if(preferences != null) {
         // Get shuffle settings
         String name = Playlist.ShuffleMode.SEQUENTIAL.name();
         name = preferences.getString("PLAYLIST_MODE", name);
         shuffleMode = Playlist.ShuffleMode.valueOf(name);
      }

      return shuffleMode;
   }

   /**
    * Scrolls to the saved top row, or to row 0 when none was saved.
    */
   private void restoreListPosition() {
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         // Load the saved list index
         int listIndex = preferences.getInt("listIndex", 0);
         if(layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
   }

   /**
    * Stores the first fully visible row, using 0 when none is fully visible, so
    * restoreListPosition can return to it. With a playlist it also stores the player state name
    * and the current track index.
    */
   private void saveListPosition() {
      if(layoutManager != null) {
         int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(itemIndex == -1)
            itemIndex = 0;

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", itemIndex);

               if(playlist != null) {
                  editor.putString("playerState", playlist.state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Looks the seek bar up if it was dropped, then zeroes it and the current time text.
    */
   private void resetSeekBar() {
      if(seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if(seekBar != null)
         seekBar.setProgress(0);
      setCurrentTime("0:00");
   }

   /**
    * True only when both exist and the service's list is the same as this activity's list. The
    * control updates and AudioServiceReceiver depend on this.
    */
   private boolean isPlayingCurrentPlaylist() {
      return((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * From API 23 writing system settings needs Settings.System.canWrite; on older versions the
    * permission is granted at install time, so this returns true.
    */
   private boolean canWriteSettings() {
      return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
   }

   /**
    * A missing TelephonyManager counts as cellular. Otherwise any phone type except
    * PHONE_TYPE_NONE does.
    */
   private boolean isCellular() {
      boolean cellular = false;

      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if(telephonyManager == null)
         cellular = true;
      else if(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
         cellular = true;

      return cellular;
   }

   private void startTimeBlink() {
      if(timeBlinker != null)
         timeBlinker.start();
   }

   private static boolean isExternalStorageMounted() {
      boolean value = false;

      String state = Environment.getExternalStorageState();
      if(Environment.MEDIA_MOUNTED.equals(state))
         value = true;

      return value;
   }

   // Starts the refresh animation, or defers it until the menu item exists
   protected void startRefreshAnimation() {
      boolean deferred;
      // Without the menu item the request is remembered in refreshAnimating, and
      // onCreateOptionsMenu calls this again once the item exists.
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         deferred = false;
      }
      else
         deferred = true;
      refreshAnimating = deferred;
   }

   /**
    * Collapses the action view if the item exists, and always clears the pending flag, so a
    * deferred start does not fire later.
    */
   protected void stopRefreshAnimation() {
      if(refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshAnimating = false;
   }

   /**
    * Looks up the seek bar again on every call. When the service plays this playlist and has a
    * track, the bar's range is the duration and the time, total and title are written. The
    * once-a-second updater is restarted while playing, and the seek listener is attached.
    * Otherwise the bar is disabled and the controls reset to "no track".
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if(seekBar != null) {
         if((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if(audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when none is shown yet or it still reads "no track",
               // so a newer now-playing text from a broadcast is not overwritten.
               if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getNowPlayingText());

               int position = audioService.getPosition();
               String timeText;
               if(position != -1) {
                  seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               }
               else {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTime(timeText);

               position = audioService.getDuration();
               if(position != -1) {
                  timeText = TimeFormatter.format(position);
               }
               else {
                  timeText = "0:00";
               }

               setTotalTime(timeText);

               // Restarts the once-a-second progress loop, which ends by itself when playback
               // stops.
               if(audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
               seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only drags by the user act; progress set in code also calls this listener with
                  // fromUser false. The service seeks only when it is playing this list, while the
                  // time text follows the thumb in every case.
                  if(fromUser && (audioService != null)) {
                     // Advance to selected time
                     if(isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar bar) {
               }
            });

            // Reached only when audioService is non-null, because this branch requires
            // isPlayingCurrentPlaylist.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            // No service or not playing this playlist, disable
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Show "no track"
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // The list is redrawn so that rows drop any playing highlight.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The manager service reads the list through its shared static slot, so the slot is set before
    * the save is started.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.NorveNia.Audio110192.PlaylistManager.action.SAVE", null, this,
            Audio110192_PlaylistManager.class);
      saveIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110192_playlist.json");

      Audio110192_PlaylistManager.setSharedPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Redraws both indicators from the saved modes, falling back to the playlist or service.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Stops the blinker and forces the time visible, so the blink never leaves it hidden. Both
    * steps need the time view to have been looked up already.
    */
   private void stopTimeBlink() {
      if((timeBlinker != null) && (currentTimeView != null)) {
         timeBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Negative ids are ignored. Any other id plays that row and makes it current.
    */
   @Override
   public final void onItemClick(int id) {
      if(id < 0)
         return;

      // Play the selected item
      playTrack(id);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Built only for a valid row. The header shows the item title, with Track Info when the item
    * exists. Ringtone also needs a phone-capable device, and each of the other entries depends on
    * its enabled flag.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int id) {
      if((playlist != null) && playlist.isValidIndex(id)) {
         AudioItem item = playlist.getItem(id);

         if(item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(GROUP_INFO, id, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         if(ringtoneEnabled && isCellular())
            menu.add(GROUP_RINGTONE, id, Menu.NONE, R.string.audio_context_menu_ringtone);

         if(notificationEnabled)
            menu.add(GROUP_NOTIFICATION, id, Menu.NONE, R.string.audio_context_menu_notification_sound);

         if(alarmEnabled)
            menu.add(GROUP_ALARM, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);

         if(shareEnabled)
            menu.add(GROUP_SHARE, id, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio110192_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   // Override and return false to prevent custom window color assignment
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Parent class names come from a resource array.
    */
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

   /**
    * Only the write-settings screen is handled here. On return, if writing is now allowed and both
    * pending values are still set, the flow moves on to the storage permission step; otherwise the
    * pending request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
         case RESULT_WRITE_SETTINGS:
            if(canWriteSettings()) {
               // Now we have permission, complete the request
               if((pendingPermissionRequest != -1) && (pendingRingtoneType != -1))
                  requestSoundPermission(pendingPermissionRequest, pendingRingtoneType);
            }
            else {
               pendingPermissionRequest = -1;
               pendingRingtoneType = -1;
            }

            break;
         default:
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches on the clicked view id. Play hands the activity's list to the service and plays
    * its current index. Pause and stop send service actions. Previous and next go to the service
    * only while it plays this list; otherwise they just move the list's current row and redraw it.
    * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int viewId;

         viewId = view.getId();

         if(viewId == R.id.play) { // Play
            // Play does nothing without a connected service. Without a playlist the index sent is
            // 0.
            if(audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.trackIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.NorveNia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if(viewId == R.id.pause) { // Pause
            if(audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if(viewId == R.id.stop) { // Stop
            if(audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if(viewId == R.id.prev) { // Previous
            // When the service is on another list, only the selection moves, so nothing starts
            // playing.
            if(isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if(playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if(viewId == R.id.next) { // Next
            if(isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if(playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if(viewId == R.id.indicator_shuffle) { // Shuffle
            // The current mode is read from the preferences first, so the toggle follows what was
            // last saved.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) // Shuffling OFF -> ON
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else // Shuffling ON -> OFF
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if(viewId == R.id.indicator_repeat) { // Repeat
            // Each tap advances one step: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
            // ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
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

   /**
    * The item id is the playlist row and the group is the action. An id of -1 goes to the
    * superclass. Known groups always report handled, even when their action is disabled or cannot
    * run; unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = false;

      int id = item.getItemId();
      if(id != -1) {
         int groupId = item.getGroupId();
         switch(groupId) {
            case GROUP_RINGTONE:
               if(ringtoneEnabled) {
                  // If system settings are already writable, the flow goes straight to the storage
                  // check; otherwise the system settings screen comes first and onActivityResult
                  // continues from there.
                  if(canWriteSettings())
                     requestSoundPermission(REQUEST_SAVE_FILE_RINGTONE, id);
                  else
                     requestWriteSettingsPermission(REQUEST_SAVE_FILE_RINGTONE, id);
               }

               handled = true;
               break;
            case GROUP_NOTIFICATION:
               if(notificationEnabled) {
                  if(canWriteSettings())
                     requestSoundPermission(REQUEST_SAVE_FILE_NOTIFICATION, id);
                  else
                     requestWriteSettingsPermission(REQUEST_SAVE_FILE_NOTIFICATION, id);
               }

               handled = true;
               break;

            case GROUP_ALARM:
               if(alarmEnabled) {
                  if(canWriteSettings())
                     requestSoundPermission(REQUEST_SAVE_FILE_ALARM, id);
                  else
                     requestWriteSettingsPermission(REQUEST_SAVE_FILE_ALARM, id);
               }

               handled = true;
               break;
            case GROUP_SHARE:
               // Share option
               if(shareEnabled) {
                  Intent shareIntent = null;

                  if(playlist != null) {
                     AudioItem item2 = playlist.getItem(id);
                     if(item2 != null) {
                        String text;

                        text = describeItem(item2);
                        // Falls back to a generic listening_to text built from the theme name when
                        // the description is empty.
                        if(text.length() == 0)
                           text = getString(R.string.listening_to, ThemeColors.getThemeName(this, sourceIndex));

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                  if(shareIntent != null)
                     startActivity(shareIntent);
               }
               handled = true;
               break;
            case GROUP_INFO:
               // Show Info for item
               if(playlist != null) {
                  // Only records the item and shows the progress dialog. onPrepareDialog starts
                  // the actual lookup for pendingTrackInfoItem.
                  AudioItem item2 = playlist.getItem(id);
                  if(item2 != null) {
                     pendingTrackInfoItem = item2;
                     //noinspection deprecation
                     showDialog(DIALOG_INFO_PROGRESS);
                  }
               }

               handled = true;
               break;
            case GROUP_DOWNLOAD:
               // Download to cache, then play it automatically
               if(playlist != null) {
                  AudioItem item2 = playlist.getItem(id);
                  // Only cacheable items that are not live streams are downloaded. Once the
                  // download finishes, the prepared PendingIntent plays the row.
                  if((item2 != null) && item2.isCacheable() && !item2.type.isLiveStream()) {
                     // Two request codes are drawn from IdGenerator.next() so the load and play
                     // PendingIntents stay distinct. With flags 0, an equal request code and
                     // intent would return an existing PendingIntent and carry its old extras.
                     int requestCode = IdGenerator.next();
                     Playlist currentPlaylist = playlist;
                     String title = item2.title;
                     // Built from the literal action and class, so it needs no bound audioService.
                     // It carries the row index, the playlist id, the manager prefix and, when
                     // present, the title.
                     Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", id);
                     playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
                     if(currentPlaylist != null)
                        playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", currentPlaylist.id);
                     playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX",
                           Audio110192_PlaylistManager.getPrefix());
                     if((title != null) && !title.isEmpty())
                        playIntent.putExtra("com.NorveNia.extra.TITLE", title);

                     // A PendingIntent for the playlist load travels with the play intent, so the
                     // playlist can be loaded when the play intent is handled.
                     Intent loadIntent = Audio110192_PlaylistManager.createLoadIntent(this, "Audio110192_playlist.json");
                     playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if(autoplayIntent != null) {
                        // With the cache bound, the download starts through a direct call.
                        // Otherwise the cache service is started with an intent carrying the same
                        // uri, the autoplay flag and the PendingIntent.
                        if(cacheService != null)
                           cacheService.startDownload(item2.uri, false, true, autoplayIntent);
                        else {
                           Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", item2.uri);
                           downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", autoplayIntent);
                           startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }

               handled = true;
               break;
            case GROUP_CACHE:
               // Download to cache
               if(playlist != null) {
                  // Same checks as the download-and-play case, without autoplay. The cache service
                  // is called directly when bound, or started with a DOWNLOAD intent otherwise.
                  AudioItem item2 = playlist.getItem(id);
                  if((item2 != null) && item2.isCacheable() && !item2.type.isLiveStream()) {
                     if(cacheService == null) {
                        Intent intent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.NorveNia.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                     else
                        cacheService.download(item2.uri);
                  }
               }

               handled = true;
               break;
            // Cancelling needs a bound cache service. Without one the selection does nothing.
            case GROUP_REMOVE:
               // Cancel download in progress
               if((playlist != null) && (cacheService != null)) {
                  AudioItem item2 = playlist.getItem(id);
                  if(item2 != null)
                     cacheService.cancelDownload(item2.uri);
               }

               handled = true;
               break;
            case GROUP_PLAY_CACHED:
            case GROUP_PLAY:
               playTrack(id);

               getEventName();
               getActivityTitleForAnalytics();
               handled = true;
               break;
            case GROUP_PAUSE:
               // Pause and stop act only when the row is the current item of the list the service
               // is playing. A row from any other list is ignored.
               if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                  audioService.trackIndex = 0;
                  audioService.prepare(false);

                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }

               handled = true;
               break;
            case GROUP_STOP:
               if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                  audioService.trackIndex = 0;
                  audioService.prepare(false);

                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }

               handled = true;
               break;
            // For the row the service is playing, playback also seeks to 0. In every case the
            // cache item's limit is set to 0 when the cache is bound, and the list is redrawn only
            // after a change.
            case GROUP_RESET:
               // Reset the playback position of the item
               if((audioService != null) && (playlist != null)) {
                  boolean updateList = false;
                  if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                     audioService.trackIndex = 0;
                     audioService.prepare(false);
                     audioService.seekTo(0);
                     if(cacheService != null)
                        cacheService.setItemLimit(playlist.getUri(id), 0);
                     updateList = true;
                  }
                  else if(cacheService != null) {
                     cacheService.setItemLimit(playlist.getUri(id), 0);
                     updateList = true;
                  }

                  if(updateList) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if(adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }

               handled = true;
               break;
            // Removes the row's file through the bound cache service, or by starting it with a
            // DELETE intent.
            case GROUP_DELETE:
               // Remove from cache
               if(playlist != null) {
                  AudioItem item2 = playlist.getItem(id);
                  if(item2 != null) {
                     if(cacheService == null) {
                        Intent intent = new Intent("com.NorveNia.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.NorveNia.extra.FROM_URI", item2.uri);
                        startService(intent);
                     }
                     else
                        cacheService.deleteItem(item2.uri);
                  }
               }

               handled = true;
               break;
            default:
               return super.onContextItemSelected(item);
         }
      }
      else
         handled = super.onContextItemSelected(item);

      return handled;
   }

   /**
    * super runs first, so the layout exists before any view lookup. The controls stub is inflated
    * before the buttons are looked up. Saved state is restored before the playlist source is
    * chosen, because startProgress affects the load age. The color theme is applied last, once
    * every view exists.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The receivers registered in onStart use this local manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio110192_activity_title);

      ViewStub controls = findViewById(R.id.music_controls);
      if(controls != null) {
         controls.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
         controls.setInflatedId(-1);

         View view = controls.inflate();
         if(view == null)
            controls.setVisibility(View.GONE);
      }

      if(playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if(playButton != null)
         playButton.setOnClickListener(this);

      if(pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if(pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton button = findViewById(R.id.prev);
      if(button != null)
         button.setOnClickListener(this);

      button = findViewById(R.id.next);
      if(button != null)
         button.setOnClickListener(this);

      button = findViewById(R.id.indicator_shuffle);
      if(button != null)
         button.setOnClickListener(this);

      button = findViewById(R.id.indicator_repeat);
      if(button != null)
         button.setOnClickListener(this);

      // The layout must contain this RecyclerView; the calls right after it do not check for null.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Filled only while still unset.
      if(sourceIndex == -1)
         sourceIndex = ThemeColors.getAccentColor(this);

      boolean startProgress;
      if(savedInstanceState != null) {
         startProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = startProgress;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A restored lookup also counts as progress, so the saved playlist is reloaded at any
         // age.
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if(pendingTrackInfoItem != null)
            startProgress = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null)
            setTrackTitle(statusText);

         // Restores the deferred animation and menu flags, so onCreateOptionsMenu can finish what
         // was running before recreation.
         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         startProgress = false;

      Intent intent = getIntent();
      if(intent != null) {
         // The auto-play row is read from the launching intent and played once a service and a
         // playlist are both present.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      refreshOnResume = false;

      // When the manager is not already busy, expandable playlists are loaded from the saved file,
      // and the result arrives by broadcast. Plain playlists are built right here from the four
      // resource arrays, with the current modes.
      if(!Audio110192_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio110192_track_types, R.array.Audio110192_track_files);

         if(playlistExpandable) {
            needRefreshAction = true;
            // Reload a saved playlist older than a day, or any saved one while the track info is shown
            loadPlaylistIfStale((!showingTrackInfo && !startProgress) ? AlarmManager.INTERVAL_DAY : 0L);
         }
         else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio110192/playlist_21";

            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio110192_track_files,
                  R.array.Audio110192_track_titles, R.array.Audio110192_track_descriptions,
                  R.array.Audio110192_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();

            refreshList();
         }
      }
      else {
         // The manager is already working, and its broadcast will deliver the playlist. Only a
         // fresh start needs the expandable flags, because a recreated activity restored them from
         // saved state.
         if(savedInstanceState == null)
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio110192_track_types, R.array.Audio110192_track_files);

         if(Audio110192_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Hardware volume keys control the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load the content ad view
      AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Get the current rotation
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // The rotation is read only when a default display is returned.
      if(display != null) {
         displayRotation = display.getRotation();
      }

      // Assign the default color filters to things like indicators
      applyColorTheme(-1);
   }

   /**
    * The framework calls this once per id until removeDialog. The progress dialog's cancel stops a
    * running lookup and removes the dialog so the next show builds it again. The info dialog keeps
    * its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {
      Dialog dialog;

      switch(dialogId) {
         case DIALOG_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if(infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrackInfoItem = null;

                     removeDialog(DIALOG_INFO_PROGRESS);
                  }
               }
            });
            break;
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the AlertDialog supplies the container.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)

                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing by OK or by cancel clears the flag, so the dialog is not shown
                        // again after recreation.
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
         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }

      return dialog;
   }

   /**
    * The share action is forced into the toolbar with an icon, or removed. The refresh action
    * stays only when needRefreshAction is set, and a start requested earlier is carried out now
    * that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(shareActionVisible) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if(shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if(needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(refreshAnimating)
            startRefreshAnimation();
      }
      else {
         refreshMenuItem = null;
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
    * Cancels a running lookup and drops the pending item, so no callback fills a dialog on a
    * destroyed activity.
    */
   @Override
   public void onDestroy() {
      if(infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingTrackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Refresh saves the list position before expanding, so the list returns to the same row. The
    * repeat entries act only with a playlist. The shuffle entries leave handled false, so
    * super.onOptionsItemSelected is still called for them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      boolean handled = false;

      switch(item.getItemId()) {
         case R.id.goto_current_track:
            // This entry only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         // Repeat options
         case R.id.repeat_mode_all:
            // Repeat all tracks in playlist
            if(playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            // No repeat
            if(playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            // Repeat current track
            if(playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.share:
            // Share the current track as a text message with the item description and url
            String description = "";

            // With a track in the service, the text is listening_to plus the now-playing title,
            // unless that reads "no track", followed by the uri for remote items. Without one, the
            // list's current row is described. For example, title "Song" on a remote stream gives
            // the listening_to text for "Song", a space, then the uri.
            if(audioService != null) {
               if(audioService.hasTrack()) {
                  String title = audioService.getNowPlayingText();
                  if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                     description = getString(R.string.listening_to, title);

                  AudioItem currentItem = audioService.getCurrentItem();
                  if((currentItem != null) && currentItem.isRemote()) {
                     if(description.length() > 0)
                        description += " ";

                     description += currentItem.uri;
                  }
               }
               else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                  description = describeItem(playlist.getCurrentItem());
            }
            else if((playlist != null) && (playlist.getCurrentIndex() != -1))
               description = describeItem(playlist.getCurrentItem());

            if(description.length() == 0)
               description = getString(R.string.listening_to, ThemeColors.getThemeName(this, sourceIndex));

            Intent shareIntent = null;
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            handled = true;
            break;

         // Shuffle options
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            break;

         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;

         case R.id.stop:
            if(audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
      }

      return (handled || super.onOptionsItemSelected(item));
   }

   /**
    * Saves the list position at each pause, and clears the configuration-change flag.
    */
   @Override
   public void onPause() {
      super.onPause();

      saveListPosition();
      retainingConfig = false;
   }

   /**
    * Runs on every showDialog. For the progress dialog it starts the lookup that suits the pending
    * item: stream metadata for live streams, asset file info for assets, URL info for anything
    * else. With no pending item, the dialog is removed again. For the info dialog it writes the
    * stored texts into the views.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);
      switch(dialogId) {
         case DIALOG_INFO_PROGRESS:
            final AudioItem infoItem = pendingTrackInfoItem;
            // Each path below sets infoTask to the new task, so cancelling the dialog or
            // destroying the activity can stop it.
            if(infoItem != null) {
               // A live stream whose uri equals lastBadHtml, or whose uri is null, is not queried.
               // It goes straight to the info dialog with empty stream info.
               if(infoItem.type.isLiveStream()) {
                  // Live streams: query the stream's metadata unless it failed before
                  if(differsFromLastBad(infoItem.uri)) {
                     pendingTrackInfoItem = infoItem;
                     MetadataFetchTask streamTask = new MetadataFetchTask(new TrackInfoLoadListener(this, infoItem));
                     infoTask = streamTask;
                     streamTask.execute(new String[]{ infoItem.uri });
                     break;
                  }
                  showTrackInfo(infoItem, StreamInfo.empty());
                  break;
               }

               pendingTrackInfoItem = infoItem;
               TrackInfoReadyCallback listener = new TrackInfoReadyCallback(this, infoItem);

               // Assets are opened through the AssetManager. A failed open clears the lookup and
               // posts ResetTrackInfoRunnable for the item.
               if(infoItem.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  infoTask = assetTask;
                  try {
                     String url = infoItem.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // The playlist folder is prefixed when present. For example, folder "music"
                     // and uri "a.mp3" give "music/a.mp3", and an empty folder gives "a.mp3".
                     String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                     assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                  }
                  catch(IOException e) {
                     e.printStackTrace();
                     infoTask = null;
                     pendingTrackInfoItem = null;
                     if(handler != null) {
                        handler.post(new ResetTrackInfoRunnable(this, infoItem));
                     }
                  }
                  break;
               }

               // Any other item is looked up by its uri.
               StreamInfoTask urlTask = new StreamInfoTask(listener);
               infoTask = urlTask;
               urlTask.execute(new String[]{ infoItem.uri });
               break;
            }

            // Posted, so the removal runs after the current showDialog call has returned.
            if(handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DIALOG_INFO_PROGRESS);
                  }
               });
            }
            break;
         case DIALOG_TRACK_INFO:
            // Fill the dialog with the most up to date information, so that an orientation change
            // shows the current information.
            if((showingTrackInfo == true) && (trackInfoView != null)) {
               // Each section below is shown with its heading, rule and text only when its text is
               // non-empty, and hidden with GONE otherwise. For example, a live stream shows
               // title, stream metadata and description, while artist, album and year stay hidden.
               String text;
               TextView textView = trackInfoView.findViewById(R.id.title_text);
               if(textView != null) {
                  // An empty or missing title shows the track_has_no_title string.
                  text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                  textView.setText(text);
               }

               // Artist is optional, so the view may be GONE
               View view = trackInfoView.findViewById(R.id.artist_heading);
               View ruleViewTop = trackInfoView.findViewById(R.id.artist_line);
               View textViewBody = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if(view != null)
                     view.setVisibility(View.VISIBLE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.VISIBLE);
                  if(textViewBody != null) {
                     text = trackInfoArtist;
                     ((TextView) textViewBody).setText(text);
                     textViewBody.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(view != null)
                     view.setVisibility(View.GONE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.GONE);
                  if(textViewBody != null)
                     textViewBody.setVisibility(View.GONE);
               }

               // Album is optional, so the view may be GONE
               view = trackInfoView.findViewById(R.id.album_heading);
               ruleViewTop = trackInfoView.findViewById(R.id.album_line);
               textViewBody = (TextView) trackInfoView.findViewById(R.id.album_text);
               if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if(view != null)
                     view.setVisibility(View.VISIBLE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.VISIBLE);
                  if(textViewBody != null) {
                     text = trackInfoAlbum;
                     ((TextView) textViewBody).setText(text);
                     textViewBody.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(view != null)
                     view.setVisibility(View.GONE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.GONE);
                  if(textViewBody != null)
                     textViewBody.setVisibility(View.GONE);
               }

               // Year is optional, so the view may be GONE
               view = trackInfoView.findViewById(R.id.year_heading);
               ruleViewTop = trackInfoView.findViewById(R.id.year_line);
               textViewBody = (TextView) trackInfoView.findViewById(R.id.year_text);
               if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if(view != null)
                     view.setVisibility(View.VISIBLE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.VISIBLE);
                  if(textViewBody != null) {
                     text = trackInfoYear;
                     ((TextView) textViewBody).setText(text);
                     textViewBody.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(view != null)
                     view.setVisibility(View.GONE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.GONE);
                  if(textViewBody != null)
                     textViewBody.setVisibility(View.GONE);
               }

               // Shoutcast info is optional, so the view may be GONE
               view = trackInfoView.findViewById(R.id.shoutcast_heading);
               ruleViewTop = trackInfoView.findViewById(R.id.shoutcast_line);
               textViewBody = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if(view != null)
                     view.setVisibility(View.VISIBLE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.VISIBLE);
                  if(textViewBody != null) {
                     text = trackInfoShoutcast;
                     ((TextView) textViewBody).setText(text);
                     textViewBody.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(view != null)
                     view.setVisibility(View.GONE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.GONE);
                  if(textViewBody != null)
                     textViewBody.setVisibility(View.GONE);
               }

               // Description is optional, so the view may be GONE
               view = trackInfoView.findViewById(R.id.description_heading);
               ruleViewTop = trackInfoView.findViewById(R.id.description_line);
               textViewBody = (TextView) trackInfoView.findViewById(R.id.description_text);
               if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if(view != null)
                     view.setVisibility(View.VISIBLE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.VISIBLE);
                  if(textViewBody != null) {
                     text = trackInfoDescription;
                     ((TextView) textViewBody).setText(text);
                     textViewBody.setVisibility(View.VISIBLE);
                     // The scroll position is restored only inside the description branch, so it
                     // is applied only when a description is shown.
                     final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                     if(scrollView != null) {
                        // Restore the scroll position once the layout is done
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if(view != null)
                     view.setVisibility(View.GONE);
                  if(ruleViewTop != null)
                     ruleViewTop.setVisibility(View.GONE);
                  if(textViewBody != null)
                     textViewBody.setVisibility(View.GONE);
               }

            }
            break;
         default:
            break;
      }
   }

   /**
    * Checks the shuffle and repeat submenu entries that match the current modes, read from the
    * preferences first, each time the menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      Playlist.ShuffleMode shuffleMode;
      MenuItem menuItem;
      MenuItem subMenuOption;
      Playlist.RepeatMode repeatMode;
      SubMenu subMenu;

      // Set the repeat and shuffle menu items
      menuItem = menu.findItem(R.id.shuffle_mode);
      if(menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if(subMenu != null) {
            shuffleMode = getShuffleMode();
            subMenuOption = subMenu.findItem(
                  (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(subMenuOption != null)
               subMenuOption.setChecked(true);
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if(menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if(subMenu != null) {
            repeatMode = getRepeatMode();
            int subMenuId = R.id.repeat_mode_off;
            switch(repeatMode) {
               case ONE_TRACK:
                  subMenuId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  subMenuId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            subMenuOption = subMenu.findItem(subMenuId);
            if(subMenuOption != null)
               subMenuOption.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * For a granted storage request, saves the pending row as the requested sound type.
    * pendingRingtoneType is the row position stored before the request. The pending values are
    * cleared for every request code, including ones passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case REQUEST_SAVE_FILE_RINGTONE:
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQUEST_SAVE_FILE_NOTIFICATION:
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQUEST_SAVE_FILE_ALARM:
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionRequest = -1;
      pendingRingtoneType = -1;
   }

   /**
    * Only expandable playlists are rechecked. An EXPANDED status makes the list be expanded again,
    * and a SAVED status reloads the list only if it is more than 24 hours old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if(playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Audio110192_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if(status == PlaylistStatus.SAVED) {
            // 24-hour timeout
            loadPlaylistIfStale(24 * 60 * 60 * 1000);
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
    * Marks that the activity is being rebuilt for a configuration change; onPause clears the mark
    * again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Called when the configuration changes
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys that onCreate reads back. The lookup item is saved only while one is pending,
    * and the dialog scroll is captured only while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if(pendingTrackInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      if(showingTrackInfo && (trackInfoView != null)) {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if(sv != null) {
            trackInfoScrollY = sv.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service unless a bind is done or pending, binds the cache service, and
    * registers the three local receivers once each. The matching steps happen in onStop.
    * updateSeekBar runs before the connections complete, so the controls start out disabled until
    * the service arrives.
    */
   @Override
   public void onStart() {
      super.onStart();

      // The player type is read again on each start, so a preference change takes effect after
      // returning to the screen.
      standardPlayerType = PodcastPreferences.getPlayerType(this);

      // Bind to AudioService
      if(!serviceBound && !bindRequested) {
         // Set before bindService, so a second onStart before the connection completes does not
         // bind again.
         bindRequested = true;

         Intent serviceIntent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if(!cacheServiceBound)
         bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
               cacheConnection, Context.BIND_AUTO_CREATE);

      // Create and register the audio service broadcast intent receiver
      if(audioServiceReceiver == null) {
         // Service broadcasts for state, now-playing text, position, track change and errors all
         // go to AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
         filter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
         filter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
         filter.addAction("com.NorveNia.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if(setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.NorveNia.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if(setRingtoneReceiver != null)
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if(playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.NorveNia.Audio110192.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.NorveNia.Audio110192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.NorveNia.Audio110192.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.NorveNia.Audio110192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.NorveNia.Audio110192.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if(playlistManagerReceiver != null)
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Brings the controls up to date with the current service state as soon as the screen
      // starts.
      updateSeekBar();
   }

   /**
    * Saves an expandable list unless the manager is already saving or expanding. It then cancels
    * the cache sync and unbinds both services, resetting their flags so onStart binds again.
    * Finally it unregisters the receivers and drops the cached seek bar and title view.
    */
   @Override
   public void onStop() {
      super.onStop();

      if(playlistExpandable && !Audio110192_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if(cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Disconnect from the backing service
      if(serviceBound) {
         // bindRequested is reset along with serviceBound, so the next onStart binds again.
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      // cacheService is cleared here; audioService is kept until onDestroy.
      if(cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
         cacheService = null;
      }

      // Remove the broadcast intent receivers
      if(audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if(setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if(playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   /**
    * A background color of -1 leaves the controls bar as it is. The text color goes to
    * applyColorTheme, where -1 means use the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if(backgroundColor != -1) {
         controlsBackgroundColor = backgroundColor;
         LinearLayout layout = findViewById(R.id.music_controls);
         if(layout != null)
            layout.setBackgroundColor(controlsBackgroundColor);
      }
      applyColorTheme(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone service's success and error broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.NorveNia.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's shared
    * playlist with the current modes and sync it to the service. NOT_LOADED falls back to
    * expanding from resources. An ERROR carrying the ERROR_EXPANDING status stops the refresh
    * animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.NorveNia.Audio110192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean updateService = true;
         if(loaded) {
            // Decided before the list is replaced, so the comparison is with the old list. The
            // service is updated only if it exists and either has no list or has one the same as
            // ours.
            if((audioService == null) ||
                  (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))
               updateService = false;

            // Modes are read before the list is swapped and written onto the loaded list, so it
            // follows the current settings.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist sharedPlaylist = Audio110192_PlaylistManager.getSharedPlaylist();
            if(sharedPlaylist != null) {
               playlist = sharedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();
               // A loaded list is saved again right away, so the stored file reflects the modes
               // just applied.
               savePlaylist();
               if(updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
               updateSeekBar();
               if((audioService != null) && isPlayingCurrentPlaylist() &&
                     (audioService.getState() == AudioService.PlaybackState.Paused))
                  startTimeBlink();
            }
            return;
         }

         // No saved list could be loaded, so the list is built again from the resource arrays.
         if("com.NorveNia.Audio110192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }

         // Same adoption as LOADED but without saving, because the expand request already asked
         // the manager to save. The animation stops even when no shared playlist is present.
         if("com.NorveNia.Audio110192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if((audioService == null) ||
                  (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))
               updateService = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist sharedPlaylist = Audio110192_PlaylistManager.getSharedPlaylist();
            if(sharedPlaylist != null) {
               playlist = sharedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();
               if(updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
            }
            stopRefreshAnimation();
            return;
         }

         // The first test only rules out SAVED, so the condition holds exactly for the ERROR
         // action. valueOf throws if the status name is not a PlaylistStatus constant.
         if(!"com.NorveNia.Audio110192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
               "com.NorveNia.Audio110192.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Every broadcast is ignored unless the service is playing this activity's playlist, so another
    * list's playback never changes these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!isPlayingCurrentPlaylist())
            return;

         if("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.NorveNia.extra.STATE");
            intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
            switch(AudioService.PlaybackState.valueOf(stateName)) {
               // While preparing, the title updates, the pause button shows, blinking stops and
               // the time is zeroed before playback begins.
               case Preparing:
                  if(audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if(seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;
               // Stopped clears a shown title to an empty string; a title that already reads "no
               // track" is left.
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               // updateSeekBar sets the duration and restarts the once-a-second updater.
               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               // Paused shows the play button and blinks the frozen time.
               case Paused:
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;
               default:
                  break;
            }

            // Rows show playback state, so the list is redrawn after any state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }

         // The position extra defaults to 0, which moves the bar and the time to the start.
         if("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar != null) {
               int position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }

         if("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
            // Empty or missing text becomes the no_track string. Non-empty text is blanked while
            // the service is stopped and a real title is already shown.
            if((text != null) && (text.length() != 0)) {
               if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                     (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                  text = "";
            }
            else
               text = getString(R.string.no_track);
            setTrackTitle(text);
            return;
         }

         // As with the manager receiver, this condition holds exactly for ERROR. A non-null error
         // message replaces the title.
         if(!"com.NorveNia.broadcast.TRACK_CHANGED".equals(action) &&
               "com.NorveNia.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
            if(errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   // Brings the cache states of the playlist items in line with the files and the player
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute. doInBackground reads this activity's playlist and services
       * from a worker thread.
       */
      Audio110192 activity;

      /**
       * First, each row's cached flag is checked against the files: a flag whose file is gone, or
       * whose cache is disabled, is cleared, and a DOWNLOADED row is flagged if its file exists or
       * reset to NONE. With a service present, queued rows start downloading when auto-download is
       * on, stale PLAYING or STREAMING rows become STOPPED, and the current row takes its live
       * state. Returns whether anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist current = activity.playlist;
         boolean changed = false;
         AudioCacheService cache = activity.cacheService;
         if((current != null) && (cache != null)) {
            // Both preferences are read once per run, so all rows are judged with the same
            // settings.
            boolean storageAvailable = CachePrefs.isCacheEnabled();
            boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
            if(activity.audioService != null) {
               boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service is on another list, AudioItem.empty() is compared against and
               // playingThisPlaylist is false, so the current-item step below is skipped.
               AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               changed = false;
               // isCancelled is checked on every row, so onStop's cancel ends the loop early.
               for(int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if(cache.containsItem(url)) {
                        CacheItem cacheItem = cache.getItem(url);
                        // A row flagged as cached keeps the flag only while the cache is enabled
                        // and its file exists. For example, a deleted file or a disabled cache
                        // clears the flag.
                        if(cacheItem.cached) {
                           if(!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                              cache.setItemFlag(url, false);
                              changed = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A finished download without the flag is settled either way: flagged
                           // when the file is there, reset to NONE otherwise. Both count as a
                           // change.
                           if(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                              cache.setItemFlag(url, true);
                           else
                              cache.setItemStatus(url, CacheItem.CacheState.NONE);
                           changed = true;
                        }

                        // The state was read before any update above. A QUEUED row is downloaded
                        // only when auto-download is allowed and the item is cacheable and not
                        // live. PLAYING or STREAMING on a row the service is not playing becomes
                        // STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if(downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                           if(item.isCacheable() && !item.type.isLiveStream())
                              cache.download(item.uri);
                        }
                        else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                              (!playingThisPlaylist || !isCurrentItem)) {
                           cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The row the service is playing gets STREAMING or PLAYING to match the
                     // service, or PAUSED.
                     if(playingThisPlaylist && isCurrentItem) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              service = cache;
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              service = cache;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           // Neither playing nor paused means no live state to write, so the row
                           // is skipped.
                           if(!activity.audioService.isPaused())
                              continue;
                           service = cache;
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        service.setItemStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // Without an audio service only the flag check runs, and rows whose flag already
               // matches the file are skipped.
               int size = activity.playlist.size();
               changed = false;
               for(int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     if(cache.containsItem(url)) {
                        CacheItem cacheItem = cache.getItem(url);
                        if(cacheItem.cached) {
                           if(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                              continue;
                           cache.setItemFlag(url, false);
                        }
                        else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                              continue;
                           if(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                              cache.setItemFlag(url, true);
                           else
                              cache.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if(activity.playlist != null) {
            AudioCacheService service = cache;
         }
         // The boolean is boxed as the task result and unboxed in onPostExecute.
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws the list only when the run was not cancelled and changed some row's state.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if(!isCancelled() && changed && (activity.recyclerView != null)) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Static nested listener holding an explicit reference to the activity, which it forwards
    * loaded stream info to. It keeps the item so the result can be matched to the row that was
    * asked about.
    */
   static final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
	final Audio110192 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio110192 owner, AudioItem sourceInfo) {
		this.owner = owner;
		this.item = sourceInfo;
	}

	/**
	 * Passes the item together with the result, so onStreamInfoLoaded can tell a failed fetch
	 * apart from real info.
	 */
	@Override
	public final void onLoaded(final StreamInfo stream) {
		owner.onStreamInfoLoaded(this.item, stream);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only these error codes keep the returned page.
		if (errorCode == -3 || errorCode == -1) this.owner.lastBadHtml = html;
	}
   }
}
