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
 * Serves as the click listener for the control buttons wired in onCreate, and as the row click and
 * context menu listener that refreshList passes to its PlaylistAdapter.
 */
public class Audio110185 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	// Request code used by this activity when requesting other permissions.
	private final static int REQUEST_CODE_RINGTONE = 1;
	private final static int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * The three ringtone codes serve both as permission request codes and as the type argument of
	 * setRingtoneWithPermission, so onRequestPermissionsResult can map a returning code straight
	 * to a RingtoneManager type; 50 only comes back through onActivityResult after the system
	 * write-settings screen.
	 */
	private final static int REQUEST_CODE_MODIFY_SETTINGS = 50;

	// Dialog ids.
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog. The info dialog is shown by
	 * showTrackInfo once its data is ready, while showing the progress dialog is what starts a
	 * lookup, because onPrepareDialog launches the task for pendingItem.
	 */
	private final static int DIALOG_GET_TRACK_INFO = 3;

	// Context menu groups.
	private final static int GROUP_RINGTONE = 1;
	/**
	 * A context item carries one of these groups as its group id and the list position as its item
	 * id; onContextItemSelected switches on the group and reads the position back with getItemId.
	 */
	private final static int GROUP_NOTIFICATION_SOUND = 2;
	private final static int GROUP_ALARM_SOUND = 3;
	private final static int GROUP_SHARE = 4;
	private final static int GROUP_TRACK_INFO = 6;
	private final static int GROUP_CACHE_PLAY = 11;
	private final static int GROUP_CACHE_DOWNLOAD = 12;
	private final static int GROUP_CACHE_CANCEL = 13;
	private final static int GROUP_PLAY = 14;
	private final static int GROUP_PLAY_ALT = 15;
	private final static int GROUP_PAUSE = 16;
	private final static int GROUP_STOP = 17;
	private final static int GROUP_RESET_POSITION = 18;
	private final static int GROUP_CACHE_DELETE = 19;

	private static boolean firstStart = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Pending request while checking for a permission.
	private int pendingRequestCode = -1;
	/**
	 * Both are -1 when no ringtone request is in progress. setRingtoneWithPermission stores a
	 * REQUEST_CODE_* value in pendingRequestCode and the row position in pendingRingtoneType, so
	 * they outlive the rationale dialog, the system settings screen and the permission prompt
	 * until one of the callbacks uses or clears them.
	 */
	private int pendingRingtoneType = -1;

	// Initially set to -1 to know when to look it up.
	int themeColor = -1;

	// Type of player to use.
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	// Colors of the player controls.
	private int activeColor = -536870913;
	/**
	 * Both are overwritten by applyThemeColor, which onCreate runs last and onToolbarSwatchReady
	 * runs again; updateShuffleIcon and updateRepeatIcon tint the indicators with them.
	 */
	private int inactiveColor = -536870913;

	// Background color of the music controls.
	private int toolbarColor;

	// Which ringtone options appear in the track context menu.
	private boolean ringtoneAllowed = false;
	/**
	 * While these stay false, onCreateItemContextMenu adds no ringtone, notification or alarm
	 * entries, and the matching cases in onContextItemSelected do nothing; ringtoneAllowed also
	 * needs isOnCellular before its entry appears.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Whether to offer sharing in the track context menu.
	private boolean shareAllowed = true;

	// If true, show the share action in the toolbar, otherwise remove it
	// from the menu.
	private boolean shareInMenu = true;

	// Current state of the blinking time display.
	private boolean titleBlinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here by
	 * showTrackInfo, onStreamInfoLoaded and onPrepareDialog run on the UI thread even when posted
	 * from a task callback.
	 */
	private final Handler mainHandler = new Handler();

	// Text currently shown in the track title view.
	private String statusText;

	// If we are displaying the Refresh action in the menu we need to know when
	// to start it up
	private boolean refreshSpinning;
	/**
	 * refreshSpinning records a spinner start that arrived before refreshMenuItem existed, and
	 * onCreateOptionsMenu replays it. needsRefresh decides whether the refresh item stays in the
	 * menu. Both are saved and restored across recreation.
	 */
	private boolean needsRefresh;

	/**
	 * Rotation of the default display, read once in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Each receiver field is non-null only between onStart, which registers it with
	 * broadcastManager, and onStop, which unregisters and clears it; the null checks in onStart
	 * keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;

	// ================================================================================================
	// Playlist manager section
	private Playlist playlist;

	// State of expanding playlist in case we need to do it again.
	private boolean playlistExpandable;

	// ================================================================================================
	// Cache service section

	// Cache service.
	private AudioCacheService cacheService;
	/**
	 * cacheBound is set only once cacheConnection reports a connection; onStop uses it to decide
	 * whether to unbind, and then clears cacheService.
	 */
	private boolean cacheBound;
	private AdHolder cacheSession;

	// ================================================================================================
	// Media controller section
	private boolean serviceBound = false;
	/**
	 * bindRequested stops onStart from issuing a second bindService while a bind is still pending;
	 * onStop resets both flags after unbinding so the next start binds again.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Flag indicating that activity was retained using custom
	// onRetainCustomNonConfigurationInstance.
	private boolean activityRetained;
	/**
	 * Each tick flips currentTimeView. Starting from titleBlinkVisible false, the first tick hides
	 * the time, the second shows it, and so on. The blinker is started while the player is paused
	 * on this list and stopped by showCurrentTime, which also leaves the time visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility;
				if (titleBlinkVisible) {
					// Show time
					visibility = View.VISIBLE;
				} else {
					// Hide time
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				titleBlinkVisible = !titleBlinkVisible; // Toggle for next time
			}
		}
	});

	/**
	 * On connection the service object is read from the binder's serviceRef and the controls are
	 * refreshed. The service's playlist is then reconciled with this activity's before any pending
	 * auto-play runs, so playTrack works on the agreed list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			final ServiceBinder audioBinder = (ServiceBinder) binder;
			audioService = (AudioService) audioBinder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlist sync below, so it reflects whatever list the service
			// already holds; isPlayingPlaylist inside decides whether the controls are enabled.
			updateProgressUi();

			// Initialize UI for state
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					// If paused start blinking time
					titleBlinker.start();
				}
			}

			// Synchronize with the service
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, adopts this activity's list and is
				// prepared with a false argument; nothing is played here unless the auto-play step
				// below asks for it.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// No audio playlist, set from current playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.prepare(false);
				} else {
					// When the service holds the same content, the activity switches to the
					// service's own instance and points the adapter at it, so both sides read one
					// current index and state instead of two copies.
					if (playlist.isSameAs(audioPlaylist) == true) {
						playlist = audioPlaylist; // The audio playlist is the
													// same as the current
													// playlist, use it
						audioService.trackIndex = 0;
						audioService.prepare(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// Start a track requested before the service was ready.
				if (autoPlayTrack >= 0) {
					// A track index from the launching intent wins over autoPlayPending, which
					// plays the first row. Both are cleared after use, so a later reconnection,
					// for example after onStop and onStart, does not start playback again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Reflect service state in the controls
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache is pointed at its data file and the per-activity file name is handed
	 * to mergeAndDelete. Only then does CacheSyncTask reconcile the rows against the cache, so the
	 * sync runs after both calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.changeCurrentFile("audio_cache.dat"); //$NON-NLS-1$
			cacheService.mergeAndDelete("Audio110185_cache.dat"); // Old file name //$NON-NLS-1$
			// The rows' cache states are brought in line with the cache now that it is bound.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio110185.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Flag indicating that you wish to auto-play a track. Resets to false after
	// handling.
	private boolean autoPlayPending;

	// Track index to play once the player is ready, or -1 if not set.
	private int autoPlayTrack = -1;

	// Item whose track info is being loaded, or null.
	AudioItem pendingItem;
	// Task loading the track info.
	TrackInfoTask infoTask;
	// Last bad HTML input string.
	volatile String lastBadHtml;

	/**
	 * Shows the service's position and reposts itself every 1000 ms only while the service reports
	 * playing, so pausing or stopping ends the loop after one more tick. A position of -1 means
	 * the service has none, and the time text then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// ================================================================================================
	// Misc section

	// Flag indicating we're showing track info dialog.
	boolean showingTrackInfo;
	// View for track info when using a dialog.
	private View trackInfoView;

	// Scroll position for track info section
	int trackScrollY;

	// Details of track being shown in track info dialog.
	String trackTitle;
	/**
	 * These fields, with trackTitle above, are filled by showTrackInfo and by onCreate from saved
	 * state. onPrepareDialog reads them to fill the info dialog, and onSaveInstanceState writes
	 * them to the bundle so the dialog survives rotation.
	 */
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Only MEDIA_MOUNTED counts. Storage mounted read-only, or absent, gives false, and
	 * startSetRingtone then refuses with a toast.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing another; null or empty messages show nothing.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}//

	// Return true if we can write to settings, or if the earlier version of
	// Android always lets us.
	private boolean canWriteSettings() {
		// Below API 23 there is no per-app write-settings grant to check, so the result is always
		// true; from 23 on it is Settings.System.canWrite. A false result sends ringtone requests
		// through requestWriteSettingsPermission first.
		boolean writeOK = true;
		if (Build.VERSION.SDK_INT >= 23) {
			if (Settings.System.canWrite(this) == false) {
				writeOK = false;
			}
		}
		return writeOK;
	}//

	// Return true unless the device is known to have no phone radio.
	private boolean isOnCellular() {
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
		// startSetRingtone uses a false result to refuse ringtones, and onCreateItemContextMenu
		// uses it to hide the ringtone entry.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}//

	/**
	 * Shuffle and repeat modes live in this named file, while the list position uses the
	 * activity's own getPreferences file; the two are separate stores.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.NorveNia.AudioActivity", //$NON-NLS-1$
				Context.MODE_PRIVATE);
	}//

	/**
	 * Because a default name is passed, mode is null only when getPrefs returns null, which is the
	 * sole case where the fallbacks in getShuffleMode apply. A stored string that names no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", //$NON-NLS-1$
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}//

	// Return saved shuffle mode, falling back to the current playlist or
	// service if available, otherwise SEQUENTIAL.
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}//

	/**
	 * Same pattern as loadShuffleMode with OFF as the default; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", //$NON-NLS-1$
					Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}//

	// Return saved repeat mode, falling back to the current playlist or
	// service if available, otherwise OFF.
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					// Default
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}//

	// Restore the saved list position.
	private void restoreListPosition() {
		// Reads the position stored by saveListPosition, defaulting to 0, the top row. refreshList
		// calls this after the adapter gets its list, so the scroll applies to the new rows.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0); //$NON-NLS-1$
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}//

	// Store the current list position for the player.
	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and is stored as 0. The list state and current index are written with the position
			// in one commit, which writes synchronously on the calling thread.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listPosition); //$NON-NLS-1$
					if (playlist != null) {
						prefsEditor.putString("playerState", //$NON-NLS-1$
								playlist.state.name());
						prefsEditor.putInt("currentTrack", //$NON-NLS-1$
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}//

	// Set shuffle mode for the playlists and save it in preferences.
	private void setShuffleMode(final Playlist.ShuffleMode mode,
			final String optionalMessageOrNull) {
		// The activity's list is reordered right away when SHUFFLE is chosen. The service's list
		// is reshuffled only when no activity list exists or the service list does not match it,
		// so a matching list is shuffled once, here. Choosing SEQUENTIAL only changes the mode
		// fields. The mode is then saved to getPrefs and the optional message shown.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null ? true : audioPlaylist
							.matches(playlist) == false)) {
				// Shuffle the audio playlist only if it's for a different set
				// of data.
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
				prefsEditor.commit();
			}
		}

		if (optionalMessageOrNull != null && optionalMessageOrNull.length() > 0) {
			showToast(optionalMessageOrNull);
		}
	}//

	// Set repeat mode for playlist and save it in preferences.
	private void setRepeatMode(final Playlist.RepeatMode mode,
			final String optionalMessageOrNull) {
		// The service is told through setRepeatMode and the activity's list through its field, and
		// either may be absent. The choice is saved so loadRepeatMode returns it on the next
		// launch.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name()); //$NON-NLS-1$
				prefsEditor.commit();
			}
		}

		if (optionalMessageOrNull != null && optionalMessageOrNull.length() > 0) {
			showToast(optionalMessageOrNull);
		}
	}//

	/**
	 * SHUFFLE keeps whatever drawable the view already has and only tints it active; SEQUENTIAL
	 * and any other mode reset the shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		ImageButton iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (mode) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}//

	/**
	 * OFF and unknown modes use the plain repeat drawable tinted inactive. ONE_TRACK switches to
	 * the repeat-one drawable and ALL_TRACKS back to the plain one, both tinted active.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}//

	// Show play or pause button depending on whether our playlist is playing.
	private void updatePlayPauseButtons(final boolean playing) {
		// Pause is shown only when playing is true and the service holds this list, so a service
		// playing another list leaves Play visible here. Once both views are found, exactly one of
		// the two buttons is visible after each call.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}//

	// Set audio service status text.
	private void setTrackTitle(String trackTitle) {
		// statusText keeps the text even before the view exists; updateProgressUi compares it with
		// the no_track string and onSaveInstanceState saves it. The view is looked up lazily
		// because onStop and playTrack clear trackTitleView.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}//

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}//

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}//

	// Update progress and text views for user feedback.
	private void updateProgressUi() {
		// seekBar is looked up on every call because onStop clears it. When the service plays this
		// list, the bar is enabled and sized to the duration and the times are filled in. The
		// title is refreshed only if none or no_track is shown, which keeps a message set by a
		// broadcast. The progress loop starts when playing, and a seek listener is installed.
		// Otherwise everything resets to 0:00 and no_track, and the rows redraw.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}
					int totalPos = audioService.getDuration();
					if (totalPos != -1) {
						setTotalTime(TimeFormatter.format(totalPos));
					} else {
						setTotalTime("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Nothing prepared, reset to 0
					seekBar.setProgress(0);
				}
				// Only drags by the user act here. The service seeks only if it still holds this
				// list, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar,
							final int i, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(i);
							}
							setCurrentTime(TimeFormatter.format(i));
						}

					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
						// Nothing to do
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
						// Nothing to do
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Nothing is playing
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00"); //$NON-NLS-1$
				setTotalTime("0:00"); //$NON-NLS-1$
				setTrackTitle(getString(R.string.no_track));
				showCurrentTime();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}//

	// Show current time (stop blinking it).
	private void showCurrentTime() {
		// Does nothing until currentTimeView has been looked up, which setCurrentTime does. The
		// blinker may have left the time hidden, so visibility is forced back on after stopping
		// it.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}//

	// Reset the seek bar and the current time display.
	private void resetProgress() {
		// Unlike updateProgressUi, this leaves the total time, the title and the seek bar's
		// enabled state as they are.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00"); //$NON-NLS-1$
	}//

	// Start playing the track at the given position, binding to the service
	// if needed.
	private void playTrack(final int position) {

		// Marks the row current in the activity's list, then acts only if the adapter has an item
		// at that position and the service object exists. The service gets this list, and the
		// position travels as the TRACK_INDEX extra of a start intent: tapping row 3 sends
		// TRACK_INDEX 3 while the trackIndex field is set to 0. If the binding has dropped, a new
		// bind is requested and updateProgressUi waits for onServiceConnected.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem) adapter
				.getItem(position) : null;

		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.prepare(false);

				Intent startIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				startIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", position); //$NON-NLS-1$
				startService(startIntent);

				// Force lookup of the title view
				trackTitleView = null;

				if (serviceBound) {
					updateProgressUi();
				} else {
					bindRequested = true;
					bindService(startIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}//

	/**
	 * The list itself is not put in the intent. It is handed over with setCurrentPlaylist just
	 * before startService, and only the file name travels as an extra.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent(
				"com.NorveNia.Audio110185.PlaylistManager.action.SAVE", null, this, //$NON-NLS-1$
				Audio110185_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", //$NON-NLS-1$
				"Audio110185_playlist.json"); //$NON-NLS-1$
		Audio110185_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);

	}//

	/**
	 * Lower-cases the type and appends the suffix, so "Audio" gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
	}//

	// Return the display name of a ringtone type.
	private String getRingtoneTypeName(final int ringtoneType) {
		// Maps the three RingtoneManager types used by startSetRingtone to display names. Any
		// other value throws IllegalArgumentException, so an unexpected type also fails inside the
		// error toasts of startSetRingtone.
		String name;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException(
						"Invalid type: ".concat(String.valueOf(ringtoneType))); //$NON-NLS-1$
		}
		return name;
	}//

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of the ringtone service;
	 * neither branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
			} else if ("com.NorveNia.SetRingtoneService.ERROR".equals(action)) { //$NON-NLS-1$
			}
		}
	}//

	// Start the service that sets a track as ringtone, notification or alarm
	// sound.
	private void startSetRingtone(final int trackOffset, final int ringtoneType) {
		// The checks run in order: storage mounted, a list present, a valid index, not a live
		// stream, and, for TYPE_RINGTONE only, a device with a phone. Each failure ends in a long
		// toast. Notification and alarm sounds pass the phone check on any device. When all checks
		// pass, SetRingtoneService gets the item, the list folder and the type in one intent.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackOffset)) {
					item = playlist.getItem(trackOffset);
				}
				if (item != null) {
					// Live streams can't be used as ringtones.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isOnCellular() == false
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {

						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.NorveNia.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
						setRingtoneIntent.putExtra(
								"com.NorveNia.SetRingtoneService.AUDIO_FOLDER", //$NON-NLS-1$
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.NorveNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType); //$NON-NLS-1$
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}//

	// Whether or not we have a toolbar. Used for custom color setting
	// alternative.
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}//

	// Set the ringtone if we may write to external storage, else ask for the
	// permission.
	private void setRingtoneWithPermission(final int type,
			final int positionOffset) {
		// Stores the request before anything asynchronous happens so the callbacks can finish it;
		// here type is a REQUEST_CODE_* value and positionOffset is the row. Without storage
		// permission the user may first see a rationale dialog, and the permission request carries
		// the code so onRequestPermissionsResult can map it back. With permission the work runs at
		// once and the pending pair is cleared; for example, type 2 on row 4 becomes
		// startSetRingtone(4, TYPE_NOTIFICATION).
		pendingRequestCode = type;
		pendingRingtoneType = positionOffset;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission. Check if we should explain why.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously. After the
				// user sees the explanation, request the permission.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio110185.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// We have permission.
			switch (type) {
			case REQUEST_CODE_RINGTONE:
				startSetRingtone(positionOffset,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				startSetRingtone(positionOffset,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM_SOUND:
				startSetRingtone(positionOffset,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}//

	/**
	 * Sends the user to the system write-settings screen for this package and waits for
	 * onActivityResult with REQUEST_CODE_MODIFY_SETTINGS. If the grant was given, that callback
	 * retries setRingtoneWithPermission with the stored pair. Declining or cancelling the
	 * explanation clears the pair.
	 */
	private void requestWriteSettingsPermission(final int type,
			final int positionOffset) {

		pendingRequestCode = type;
		pendingRingtoneType = positionOffset;

		// explain, ask
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// User approved: request permission.
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.NorveNia")); //$NON-NLS-1$
							startActivityForResult(intent,
									REQUEST_CODE_MODIFY_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// User denied: Skip permission request.
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}//

	/**
	 * The same listener handles both buttons and tells them apart by which. The cancel listener
	 * covers dismissal by the back key or by touching outside, so those exits also clear the
	 * pending request.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener buttonListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}//

	// Return true if the string differs from the last bad HTML string.
	private boolean isNewHtml(final String html) {
		// Null is never new. With lastBadHtml null, any non-null string counts as new; otherwise a
		// uri equal to the stored value returns false, and onPrepareDialog then skips the metadata
		// fetch.
		boolean isNew = html != null && html.equals(lastBadHtml) == false;
		return isNew;
	}//

	// Show the track info for item.
	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// May be called from a task callback, so the task fields are cleared at once while the
		// dialog work is posted to mainHandler. The progress dialog is removed and the track*
		// fields are filled before showDialog runs, because onPrepareDialog reads them. With
		// stream info, a track titled "Stream" whose description is "Tune" gets the title
		// "Stream", a blank line, then "Tune". The status block joins online state, current and
		// total listeners, peak and maximum listeners, and bitrate with line separators.
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Get rid of the progress dialog. We're done with it.
					removeDialog(DIALOG_GET_TRACK_INFO);

					String shoutcastText;
					// Comparing against StreamInfo.empty() by reference only works if empty()
					// returns a shared instance. Other results are treated as carrying stream
					// metadata.
					if (result != null && result != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
						String songTitle = result.getDescription();
						if (songTitle.length() > 0) {
							trackTitle = item.title + newLine
									+ newLine + result.getDescription();
						} else {
							trackTitle = item.title;
						}
						shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine
								+ getString(
										R.string.metadata_current_listeners,
										result.currentListeners, result.totalListeners)
								+ newLine
								+ getString(
										R.string.metadata_peak_listeners,
										result.peakListeners)
								+ newLine
								+ getString(
										R.string.metadata_max_listeners,
										result.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackTitle = item.title;
						shoutcastText = ""; //$NON-NLS-1$
					}
					trackShoutcast = shoutcastText;
					// Only stream data is known here, so artist, album and year are blanked and
					// onPrepareDialog hides those sections; the scroll resets so the dialog opens
					// at the top.
					trackArtist = ""; //$NON-NLS-1$
					trackAlbum = ""; //$NON-NLS-1$
					trackYear = ""; //$NON-NLS-1$
					trackDescription = item.description;
					trackScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}//

	// A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
	// a toast says so.
	static void onStreamInfoLoaded(Audio110185 activity, AudioItem item, StreamInfo result) {
		// Called by a listener, with the activity passed in. An empty result clears both lookup
		// fields before posting the error runnable, so a later request can start a fresh lookup;
		// any other result goes through showTrackInfo.
		if (result == StreamInfo.empty()) {
			activity.infoTask = null;
			activity.pendingItem = null;
			activity.mainHandler.post(new Audio110185_TrackInfoErrorRunnable(activity));
		} else {
			activity.showTrackInfo(item, result);
		}
	}//

	// The lookup has finished, so there is no task left to cancel.
	static void onTrackInfoRequestDone(Audio110185 activity) {
		activity.infoTask = null;
	}//

	// The dialog's views show the new info from the top.
	static void updateTrackInfoViews(Audio110185 activity) {
		activity.trackScrollY = 0;
	}//

	// No lookup is pending any more, so none is restored after a rotation.
	static void resetTrackInfoRequest(Audio110185 activity) {
		activity.pendingItem = null;
	}//

	// Check whether audio service is playing the current audio list.
	private boolean isPlayingPlaylist() {
		// Compares list content through isSameAs rather than playback state, so it is true while
		// the service is paused or stopped on this list. Most control updates depend on it, and
		// AudioServiceReceiver ignores every broadcast when it is false.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}//

	// Check whether a cached file exists for the given path.
	private boolean cachedFileExists(final String path) {
		// Reads cacheService into a local once, because CacheSyncTask calls this from a background
		// thread while onStop may clear the field; the null check and the getItemPath call then
		// use the same reference. Empty or null paths give false.
		AudioCacheService service = cacheService;
		return service != null && path != null && path.length() > 0
				&& new File(service.getItemPath(path)).exists();
	}//

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION for a row that is no longer bound,
		// are ignored.
		if ( position < 0 ) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}//

	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back. An invalid
	 * position adds nothing at all. A null item still gets the optional entries under a generic
	 * header, but no track info entry.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu,
			final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add ringtone settings menu for devices with a phone.
			if (ringtoneAllowed && isOnCellular()) {
				contextMenu.add(GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(GROUP_NOTIFICATION_SOUND, position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(GROUP_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}//

	// Build the share text: the title followed by artist, album and year in
	// parentheses, and the URL when it can be shared.
	private String describeTrack(AudioItem item) {
		// For title "Intro", artist "Band", an empty album and no year, the text is "Intro
		// (Band)"; with album "Live" as well it is "Intro (Band, Live)". A remote item adds a
		// space and its uri. An item without a title gives just its uri, remote or not, and the
		// result is always wrapped in the listening_to string.
		String description = ""; //$NON-NLS-1$
		if (item != null) {
			String trackTitleValue = item.title;
			if (trackTitleValue != null && trackTitleValue.length() > 0) {
				String trackArtistValue = item.artist;
				String trackAlbumValue = item.album;
				String trackYearValue = item.year;

				boolean haveArtist = (trackArtistValue != null && trackArtistValue
						.length() > 0);
				boolean haveAlbum = (trackAlbumValue != null && trackAlbumValue
						.length() > 0);
				boolean haveYear = (trackYearValue != null && trackYearValue
						.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					trackTitleValue += " ("; //$NON-NLS-1$
					if (haveArtist) {
						trackTitleValue += trackArtistValue;
						if (haveAlbum) {
							trackTitleValue += ", " + trackAlbumValue; //$NON-NLS-1$
						}
						if (haveYear) {
							trackTitleValue += ", " + trackYearValue; //$NON-NLS-1$
						}
					} else if (haveAlbum) {
						trackTitleValue += trackAlbumValue;
						if (haveYear) {
							trackTitleValue += ", " + trackYearValue; //$NON-NLS-1$
						}
					} else if (haveYear) {
						trackTitleValue += trackYearValue;
					}
					trackTitleValue += ")"; //$NON-NLS-1$
				}
				description = trackTitleValue;
				boolean canShare = item.isRemote();
				if (canShare) {
					// We have a valid shareable URL
					if (description.length() > 0) {
						description += " "; //$NON-NLS-1$
					}
					description += item.uri;
				}
			} else {
				String trackURL = item.uri;
				if (trackURL != null && trackURL.length() > 0) {
					// We have a valid shareable URL but no title
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}//

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The position comes from the item id set in onCreateItemContextMenu. An id of -1 marks an
		// entry that is not a row action, and it goes to the base class. Every handled group
		// returns true, even when its guard skips the work.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Only records the item and shows the progress dialog; onPrepareDialog
						// then starts the lookup from pendingItem.
						this.pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case GROUP_RINGTONE:
				if (ringtoneAllowed) {
					// Write-settings access is checked first, then storage permission inside
					// setRingtoneWithPermission. Each missing grant pauses the flow until its
					// callback resumes it.
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE,
								position);
					}
				}
				break;
			case GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								REQUEST_CODE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case GROUP_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND,
								position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_ALARM_SOUND, position);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareAllowed) {
					int messageId;
					String description;
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							description = describeTrack(audioItem);
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										ThemeColors
												.getThemeName(this, themeColor));
							}
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain"); //$NON-NLS-1$
							share.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG)
								.show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			case GROUP_CACHE_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& audioItem.type.isLiveStream() == false) {
						// Download the track and play it when done.
						int requestCode = IdGenerator.next();
						Playlist audioPlaylist = playlist;
						final String trackTitleValue = audioItem.title;

						Intent defaultIntent = new Intent(
								"com.NorveNia.audio.action.PLAY", null, this, //$NON-NLS-1$
								AudioService.class);
						defaultIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", position); //$NON-NLS-1$
						defaultIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
						if (audioPlaylist != null) {
							defaultIntent.putExtra(
									"com.NorveNia.extra.PLAYLIST_ID", //$NON-NLS-1$
									audioPlaylist.id);
						}
						// Also pass in the playlist prefix.
						defaultIntent
								.putExtra(
										"com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", //$NON-NLS-1$
										Audio110185_PlaylistManager
												.getActionPrefix());
						// Also pass in the track title so the user can
						// see what we are downloading.
						if (trackTitleValue != null
								&& trackTitleValue.isEmpty() == false) {
							defaultIntent.putExtra(
									"com.NorveNia.extra.TITLE", //$NON-NLS-1$
									trackTitleValue);
						}

						// Also pass in a pending intent for the service
						// to re-load the playlist if it needs to.
						Intent loadIntent = Audio110185_PlaylistManager.createLoadIntent(
								this,
								"Audio110185_playlist.json"); //$NON-NLS-1$
						defaultIntent
								.putExtra(
										"com.NorveNia.extra.PLAYLIST_LOAD_INTENT", //$NON-NLS-1$
										PendingIntent.getService(this, IdGenerator.next(),
												loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent
								.getService(this, requestCode,
										defaultIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service starts the download directly. Without a
							// binding, the same request goes out as a DOWNLOAD intent carrying
							// AUTOPLAY true and the PendingIntent built above.
							if (cacheService != null) {
								cacheService
										.startDownload(
												audioItem.uri,
												false,
												true,
												pendingIntent);
							} else {
								Intent download = new Intent(
										"com.NorveNia.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
										null, getApplicationContext(),
										AudioCacheService.class);
								download.putExtra(
										"com.NorveNia.extra.FROM_URI", //$NON-NLS-1$
										audioItem.uri);
								download.putExtra(
										"com.NorveNia.extra.AUTOPLAY", //$NON-NLS-1$
										true);
								download.putExtra(
										"com.NorveNia.extra.AUTOPLAY_INTENT", //$NON-NLS-1$
										pendingIntent);
								startService(download);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& audioItem.type.isLiveStream() == false) {
						// Uses the same two routes as the play case, but with AUTOPLAY false and
						// no PendingIntent; live streams and items that cannot be cached are
						// skipped.
						if (cacheService == null) {
							Intent download = new Intent(
									"com.NorveNia.AudioCache.action.DOWNLOAD", null, //$NON-NLS-1$
									getApplicationContext(),
									AudioCacheService.class);
							download.putExtra(
									"com.NorveNia.extra.FROM_URI", //$NON-NLS-1$
									audioItem.uri);
							download.putExtra(
									"com.NorveNia.extra.AUTOPLAY", //$NON-NLS-1$
									false);
							startService(download);
						} else {
							cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case GROUP_CACHE_CANCEL:
				// Cancelling needs the bound service; there is no intent route for it here.
				if (playlist != null && cacheService != null) {
					AudioItem audioFile = playlist.getItem(position);
					if (audioFile != null) {
						cacheService.cancelDownload(audioFile.uri);
					}
				}
				break;
			case GROUP_PLAY:
			case GROUP_PLAY_ALT:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_PAUSE:
				// Pause and stop act only on the row the service is currently on, and only if the
				// service holds this list; other rows are ignored.
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(
								audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.trackIndex = 0;
					audioService.prepare(false);
					startService(new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			case GROUP_STOP:
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(
								audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.trackIndex = 0;
					audioService.prepare(false);
					startService(new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case GROUP_RESET_POSITION:
				// For the current row of the list the service plays, the track restarts at 0 and
				// its cache limit is reset. For any other row only the cache limit is reset, which
				// needs the cache service. The rows redraw only when something was done.
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSameAs(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						// Restart the current track from the beginning.
						audioService.trackIndex = 0;
						audioService.prepare(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemLimit(playlist.getUri(position), 0);
						}
						handled = true;
					} else if (cacheService != null) {
						cacheService.setItemLimit(playlist.getUri(position), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioFile = playlist.getItem(position);
					if (audioFile != null) {
						if (cacheService == null) {
							Intent delete = new Intent(
									"com.NorveNia.AudioCache.action.DELETE", null, //$NON-NLS-1$
									getApplicationContext(),
									AudioCacheService.class);
							delete.putExtra(
									"com.NorveNia.extra.FROM_URI", //$NON-NLS-1$
									audioFile.uri);
							startService(delete);
						} else {
							cacheService.deleteItem(audioFile.uri);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen returns here. If the grant is now present and both
		// pending values are set, the ringtone request continues into the storage check; without
		// the grant the request is dropped.
		switch (requestCode) {
			case REQUEST_CODE_MODIFY_SETTINGS:
				if (canWriteSettings()) {
					// Writing settings is allowed now, continue the pending
					// request.
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						setRingtoneWithPermission(pendingRequestCode,
								pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the answers to the LOAD and EXPAND requests. A loaded or expanded list replaces
	 * playlist but keeps the saved modes. A missing saved list triggers expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.NorveNia.Audio110185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
				// currentPlaying is worked out before playlist is replaced, so it asks whether the
				// service had no list or the old one; only in that case is the service switched to
				// the new list below.
				boolean currentPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist audioPlaylist = Audio110185_PlaylistManager
						.getCurrentPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved again right away; the expanded case skips this
					// because expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (currentPlaying) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateProgressUi();

					// Initialize UI for state
					if (audioService != null && isPlayingPlaylist()
							&& audioService
									.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							// If paused start blinking time
							titleBlinker.start();
						}
					}
				}
			} else if ("com.NorveNia.Audio110185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
				// Nothing saved to load, expand the playlist now.
				expandPlaylist();
			} else if ("com.NorveNia.Audio110185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
				boolean currentPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist audioPlaylist = Audio110185_PlaylistManager
						.getCurrentPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (currentPlaying) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The spinner stops even when the manager has no list to hand over.
				stopRefreshSpinner();
			} else if ("com.NorveNia.Audio110185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { //$NON-NLS-1$
				// Playlist saved.
			} else if ("com.NorveNia.Audio110185.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
				String status = intent
						.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
				if (status != null) {
					// valueOf throws IllegalArgumentException if the status string names no
					// PlaylistStatus. Only ERROR_EXPANDING changes anything: it stops the spinner
					// started by expandPlaylist.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
	 * Every broadcast is ignored unless the service holds this list, so a service playing another
	 * list cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingPlaylist() == false) {
				return;
			}
			if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
				String state = intent.getStringExtra("com.NorveNia.extra.STATE"); //$NON-NLS-1$
				intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
				// A missing state extra makes valueOf fail, and an unknown name throws
				// IllegalArgumentException. Preparing shows the pause button and a fresh 0:00;
				// Stopped clears the title unless it already shows no_track; Playing rebuilds the
				// progress UI; Paused starts the blinker. The rows redraw after any state.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00"); //$NON-NLS-1$
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showCurrentTime();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle(""); //$NON-NLS-1$
						}
						break;
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							// If paused start blinking
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing, which moves the bar to
					// the start.
					int position = intent.getIntExtra(
							"com.NorveNia.extra.SEEK_POSITION", 0); //$NON-NLS-1$
					// Set seek position
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
				String message = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
				// Switch out blank text for No Track message.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						// When stopped, blank the title unless it already
						// shows the No Track message.
						if (statusText != null
								&& statusText.equals(getString(R.string.no_track)) == false) {
							message = ""; //$NON-NLS-1$
						}
					}
				}
				setTrackTitle(message);
			} else if ("com.NorveNia.broadcast.TRACK_CHANGED" //$NON-NLS-1$
					.equals(action)) {
				// Nothing to do.
			} else if ("com.NorveNia.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
				String message = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE"); //$NON-NLS-1$
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings each row's cache entry in line with the files on disk and with the player, off the
	 * main thread, and returns whether any entry changed so that onPostExecute can redraw the
	 * rows. It reads the owner's fields directly, so it must be cancelled before they are cleared;
	 * onStop does that, and the loops check isCancelled to stop early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio110185 owner;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			AudioCacheService cache = owner.cacheService;
			if (owner.playlist != null && cache != null) {
				boolean canUseCache = CachePrefs.isCacheEnabled();
				boolean canDownload = CachePrefs.isAutoDownloadEnabled();
				// With a player bound, the current track gets the player's state and stale PLAYING
				// or STREAMING entries of other tracks become STOPPED; without a player, only the
				// cached flags are checked.
				if (owner.audioService != null) {
					boolean usingAudioService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = usingAudioService ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = owner.playlist.size();
					for (int position = 0; position < playlistSize && isCancelled() == false; position++) {
						AudioItem item = owner.playlist.getItem(position);
						if (item != null) {
							String key = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							// Flag repair: a cached entry whose file is gone, or whose cache is
							// disabled, loses its flag. A DOWNLOADED entry not yet flagged gains
							// the flag if the file exists, and otherwise drops back to NONE. For
							// example, a row marked cached whose file was deleted gets
							// setItemFlag(key, false), and changed becomes true.
							if (cache.containsItem(key)) {
								CacheItem file = cache.getItem(key);
								if (file.cached) {
									if ((canUseCache && owner.cachedFileExists(file.fileName)) == false) {
										// Local file is gone.
										cache.setItemFlag(key, false);
										changed = true;
									}
								} else if (file.state == CacheItem.CacheState.DOWNLOADED) {
									if (canUseCache && owner.cachedFileExists(file.fileName)) {
										cache.setItemFlag(key, true);
									} else {
										// Drop local file from cache database.
										cache.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState downloadState = file.state;
								// Queued entries are downloaded only when auto-download is enabled
								// and the item is a cacheable track that is not a live stream.
								if (canDownload && downloadState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && item.type.isLiveStream() == false) {
										// Download it if we have a valid online item
										cache.download(item.uri);
									}
								} else if ((downloadState == CacheItem.CacheState.PLAYING
										|| downloadState == CacheItem.CacheState.STREAMING)
										&& (usingAudioService == false || currentTrack == false)) {
									cache.setItemStatus(key,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. When the player is neither,
							// continue leaves the row untouched.
							if (usingAudioService && currentTrack) {
								CacheItem.CacheState playerState;
								AudioCacheService currService;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										currService = cache;
										playerState = CacheItem.CacheState.STREAMING;
									} else {
										currService = cache;
										playerState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (owner.audioService.isPaused() == false) {
										continue;
									}
									currService = cache;
									playerState = CacheItem.CacheState.PAUSED;
								}
								currService.setItemStatus(key, playerState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the flags are repaired. Entries already in the right
					// state hit continue, and every other existing cached or DOWNLOADED entry
					// counts as a change.
					int playlistSize = owner.playlist.size();
					for (int position = 0; position < playlistSize && isCancelled() == false; position++) {
						AudioItem item = owner.playlist.getItem(position);
						if (item != null) {
							String key = item.uri;
							if (cache.containsItem(key)) {
								CacheItem file = cache.getItem(key);
								if (file.cached) {
									if (canUseCache && owner.cachedFileExists(file.fileName)) {
										continue;
									}
									cache.setItemFlag(key, false);
								} else {
									if (file.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canUseCache && owner.cachedFileExists(file.fileName)) {
										cache.setItemFlag(key, true);
									} else {
										cache.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast and unboxing hold. Nothing
			// redraws if the task was cancelled or nothing changed.
			Boolean changed = (Boolean) result;
			if (isCancelled() == false && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	// Hand the playlist to the service, keeping the service's current track
	// if it plays the same list.
	private void syncPlaylistWithService(Playlist listToSet) {
		// A service without a list simply receives listToSet. Otherwise resetCurrentPlaylist runs.
		// If the service's list does not match the activity's playlist field, listToSet is adopted
		// only when its content is the same; if not, the method returns and the service keeps its
		// list. When adopting, the current index is carried over: the service list's own index if
		// its item is the one playing, else the position of the playing item in listToSet, found
		// by item and then by uri. For example, if the service list has index -1 and plays item X,
		// which listToSet holds at 2, listToSet's index becomes 2.
		if (audioService != null && listToSet != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetCurrentPlaylist();
				if (servicePlaylist.matches((Object) playlist) == false) {
					if (servicePlaylist.isSameAs(listToSet) == false) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = listToSet.indexOf(currentItem);
							if (index == -1) {
								index = listToSet.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (listToSet.isValidIndex(index)) {
						listToSet.setCurrentIndex(index);
					}
				}
				// The playback state is copied onto the list whenever the service already had a
				// list, including the matching case.
				listToSet.state = audioService.getState();
			}
			audioService.setPlaylist(listToSet);
			audioService.trackIndex = 0;
		}
	}//

	// Launch expand intent using the playlist manager and show spinner.
	private void expandPlaylist() {
		// The shell list placed with setCurrentPlaylist carries the name, expand mode, saved modes
		// and owner class; the track data comes from the four resource arrays, passed as ids. The
		// manager is asked to save after expanding. Its answer comes back as PLAYLIST_EXPANDED, or
		// as an ERROR whose ERROR_EXPANDING status stops the spinner started here.
		Intent expandIntent = new Intent(
				"com.NorveNia.Audio110185.PlaylistManager.action.EXPAND", null, getApplicationContext(), //$NON-NLS-1$
				Audio110185_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.name = "Audio110185/playlist_5"; //$NON-NLS-1$
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio110185_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", //$NON-NLS-1$
				R.array.Audio110185_track_files);
		expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", //$NON-NLS-1$
				R.array.Audio110185_track_titles);
		expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", //$NON-NLS-1$
				R.array.Audio110185_track_descriptions);
		expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", //$NON-NLS-1$
				R.array.Audio110185_track_types);
		expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", //$NON-NLS-1$
				"Audio110185_playlist.json"); //$NON-NLS-1$
		expandIntent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$
		startService(expandIntent);
		startRefreshSpinner();
	}//

	// Create the adapter, or pass in the playlist and refresh it.
	protected RecyclerView recyclerView;
	/**
	 * Set in onCreate; restoreListPosition and saveListPosition act only when layoutManager is
	 * non-null.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The adapter is created once, with this activity as its click and context menu listener, and
	 * later calls only swap the list in. Auto-play then fires only with a bound service that is
	 * stopped, or paused on another list, so a track already playing here is not restarted.
	 * autoPlayTrack wins over autoPlayPending and is consumed even when nothing plays. With
	 * neither set, the method returns before clearing autoPlayPending.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio110185));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& currentPlaying == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean currentPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& currentPlaying == false)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String titleForAnalytics = getString(R.string.Audio110185_activity_title);
		return titleForAnalytics;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String typeForAnalytics = "Audio"; //$NON-NLS-1$
		return typeForAnalytics;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
	}

	// Start the spinner's animation if a menu item's been created, else wait
	// until then.
	private void startRefreshSpinner() {
		// If the menu item does not exist yet, refreshSpinning stays true and onCreateOptionsMenu
		// calls this again once the item exists; the flag is cleared once the action view is
		// expanded.
		refreshSpinning = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
	}

	// Stop the animated spinner if it's showing.
	private void stopRefreshSpinner() {
		// Clears refreshSpinning even with no menu item, so a later onCreateOptionsMenu does not
		// start a spinner for a refresh that has finished.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	@Override
	public void onDelayedAdLoad() {
		// After the base class's delayed work, AdManager fills contentAdLayout again, as onCreate
		// did.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(Audio110185.this,
				contentAdLayout);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			Intent intent;
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this list to the service and starts it at the list's current index,
				// or at 0 without a list. Stop and pause send their actions whatever list the
				// service holds. Previous and next go to the service only if it holds this list;
				// otherwise the local current index moves and the rows redraw without touching
				// playback.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					int startIndex = 0;
					if (playlist != null) {
						startIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.NorveNia.extra.TRACK_INDEX", startIndex); //$NON-NLS-1$
					intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes; any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// at each step.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}//

	// Set the colors of the player controls based on the configured color or
	// the toolbar theme.
	private void applyThemeColor(int configuredColor) {
		// Get configured or theme-based color
		if (configuredColor == -1) {
			// A configured color of -1 means the toolbar theme's primary color is used; with no
			// toolbar theme, activeColor keeps its previous value. inactiveColor is the theme's
			// secondary color derived from activeColor, or activeColor itself without a theme.
			// Buttons and texts take the active color and the two indicators take the inactive
			// one, which updateShuffleIcon and updateRepeatIcon may later retint by mode.
			int toolbarTheme = ThemeUtils.resolveThemeRes(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				configuredColor = ThemeUtils.getPrimaryColor(ThemeUtils
						.getThemeContext(this, toolbarTheme));
				activeColor = configuredColor;
			}
		} else {
			activeColor = configuredColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this,
					toolbarTheme), activeColor);
		}

		View v;
		ImageView iv;
		v = findViewById(R.id.play);
		if (v != null) {
			iv = (ImageView) v;
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.pause);
		if (v != null) {
			iv = (ImageView) v;
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		v = findViewById(R.id.track_title);
		if (v != null) {
			textView = (TextView) v;
			textView.setTextColor(activeColor);
		}

		v = findViewById(R.id.time_current);
		if (v != null) {
			textView = (TextView) v;
			textView.setTextColor(activeColor);
		}

		v = findViewById(R.id.prev);
		if (v != null) {
			iv = (ImageView) v;
			// Active for buttons
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.next);
		if (v != null) {
			iv = (ImageView) v;
			// Active for buttons
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.indicator_shuffle);
		if (v != null) {
			iv = (ImageView) v;
			// Inactive for indicator
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.indicator_repeat);
		if (v != null) {
			iv = (ImageView) v;
			// Inactive for indicator
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.time_total);
		if (v != null) {
			textView = (TextView) v;
			textView.setTextColor(activeColor);
		}

	}//

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor,
			final int controlColor) {
		// A toolbar color of -1 leaves the control strip's background alone. controlColor always
		// goes to applyThemeColor, where -1 falls back to the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(controlColor);
	}//

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// An empty grantResults, as when the request is interrupted, counts as denied. On a grant,
		// the stored pendingRingtoneType is the row, so the request code alone picks the ringtone
		// type. The pending pair is cleared after every result, including codes passed to the base
		// class.
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_NOTIFICATION_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_ALARM_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private MenuItem refreshMenuItem;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters here. The control strip stub is inflated before its buttons are looked up
		// and wired. recyclerView must exist before refreshList can fill it, and setHasFixedSize
		// is called on it without a null check.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio110185_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1, which is View.NO_ID, lets the inflated layout keep its own
			// root id.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null) {
				// If we couldn't inflate, hide the stub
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

		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeColor is looked up once; sharing falls back to the theme name derived from it.
		if (themeColor == -1) {
			themeColor = ThemeColors.getAccentColor(this);
		}

		boolean trackInfoShowing = false;
		// A pending lookup counts as showing track info, which also changes the maximum age passed
		// to loadPlaylist below.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState
					.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			showingTrackInfo = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			if (pendingItem != null) {
				trackInfoShowing = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needsRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A value of -1 means no track was requested; refreshList and onServiceConnected start
			// a requested track once both the list and the service are ready.
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1); //$NON-NLS-1$
			intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
		}

		// Make sure we don't keep auto-playing.
		autoPlayPending = false;

		// When the manager is idle, an expandable list is requested from the saved file. The
		// maximum age is AlarmManager.INTERVAL_DAY, 86,400,000 ms, or 0 while the track info
		// dialog is being restored, and the reply goes to PlaylistManagerReceiver. A list that
		// cannot be expanded is built here from the resource arrays and shown at once.
		if (Audio110185_PlaylistManager
				.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Audio110185_track_types,
							R.array.Audio110185_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; it gets expanded if none is
				// available.
				needsRefresh = true;
				if (!showingTrackInfo && !trackInfoShowing) {
					loadPlaylist(AlarmManager.INTERVAL_DAY);
				} else {
					loadPlaylist(0L);
				}
			} else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = "Audio110185/playlist_5"; //$NON-NLS-1$
				Playlist.PlaylistBuilder loaded = expander.fromResources(this,
						R.array.Audio110185_track_files,
						R.array.Audio110185_track_titles,
						R.array.Audio110185_track_descriptions,
						R.array.Audio110185_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// When the manager is still busy, no new request is made. A fresh start only
			// recomputes whether the refresh action is needed, and the spinner resumes if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Audio110185_track_types,
								R.array.Audio110185_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio110185_PlaylistManager
					.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// AdView section
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(Audio110185.this,
					contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors are first resolved from the theme by passing -1; onToolbarSwatchReady may apply a
		// configured color later.
		applyThemeColor(-1);
	}//

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager to read the saved list file, passing the maximum accepted age in
	 * milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the list and
	 * PLAYLIST_NOT_LOADED by expanding.
	 */
	private void loadPlaylist(long maxPlaylistAgeMS) {
		Intent loadPlaylistIntent = new Intent(
				"com.NorveNia.Audio110185.PlaylistManager.action.LOAD", null, this, //$NON-NLS-1$
				Audio110185_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", //$NON-NLS-1$
				"Audio110185_playlist.json"); //$NON-NLS-1$
		loadPlaylistIntent.putExtra(
				"com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMS); //$NON-NLS-1$
		startService(loadPlaylistIntent);
	}//

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused by later showDialog calls until
		// removeDialog drops them. Closing the info dialog either way clears showingTrackInfo, so
		// it is not reopened after rotation. Cancelling the progress dialog cancels the running
		// lookup, clears its fields and removes the dialog.
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. In the info dialog, each section's heading, divider and text
		// are shown only when its value is non-empty, and a missing title shows
		// track_has_no_title.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				View view = trackInfoView
						.findViewById(R.id.title_text);
				if (view != null) {
					TextView textView = (TextView) view;
					String title = ""; //$NON-NLS-1$
					if (trackTitle != null && trackTitle.length() > 0) {
						title = trackTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				View heading, line;

				// Artist section
				heading = trackInfoView
						.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistSectionText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackArtist == null || trackArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistSectionText != null) {
						artistSectionText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistSectionText != null) {
						artistSectionText.setText(trackArtist);
						artistSectionText.setVisibility(View.VISIBLE);
					}
				}

				// Album section
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumSectionText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumSectionText != null) {
						albumSectionText.setText(trackAlbum);
						albumSectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumSectionText != null) {
						albumSectionText.setVisibility(View.GONE);
					}
				}

				// Year section
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearSectionText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearSectionText != null) {
						yearSectionText.setText(trackYear);
						yearSectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearSectionText != null) {
						yearSectionText.setVisibility(View.GONE);
					}
				}

				// Shoutcast section
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastSectionText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastSectionText != null) {
						shoutcastSectionText.setText(trackShoutcast);
						shoutcastSectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastSectionText != null) {
						shoutcastSectionText.setVisibility(View.GONE);
					}
				}

				// Description section
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionSectionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionSectionText != null) {
						descriptionSectionText.setText(trackDescription);
						descriptionSectionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the description text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView
											.scrollTo(0,
													trackScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionSectionText != null) {
						descriptionSectionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			// For the progress dialog, the lookup depends on the item. A live stream fetches
			// metadata only when isNewHtml says its uri is new, and otherwise shows the dialog
			// with empty stream info. A packaged asset is read through a file descriptor, and
			// anything else goes through StreamInfoTask by uri. Each task is kept in infoTask so
			// that cancelling the dialog, or onDestroy, can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Only parse the stream metadata if the source has changed.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio110185_StreamInfoListener(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(new Audio110185_TrackInfoListener(this, item));
						infoTask = task;
						try {
							String fileName = item.uri;
							// With folder "audio" and uri "a.mp3", the asset path is
							// "audio/a.mp3"; a null or empty folder leaves "a.mp3". openFd throws
							// IOException for a missing or compressed asset, and
							// Audio110185_ItemInfoRunnable is then posted after the lookup fields
							// are cleared.
							String assetPath = playlist != null ? playlist.folder : null;
							String path = assetPath != null && "".equals(assetPath) == false //$NON-NLS-1$
									? assetPath + "/" + fileName : fileName; //$NON-NLS-1$
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (mainHandler != null) {
								mainHandler.post(new Audio110185_ItemInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(new Audio110185_TrackInfoListener(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item, for example a progress dialog restored without its item,
				// the dialog is removed in a posted runnable, after this preparation has returned.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Options menu section
	// //////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Share either stays as an always-shown action with its icon or is removed. The refresh
		// item is kept only when needsRefresh is set, and a spinner requested earlier starts now
		// that the item exists; otherwise refreshMenuItem stays null, so the spinner methods skip
		// it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show Share as an action, or remove it from the menu.
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Remove refresh menu entry if there's no need to update, and start
		// animating it if a refresh is running.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}//

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes before each display. Any shuffle
		// mode other than SEQUENTIAL checks the on entry, and repeat defaults to the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleMenu = null;
		MenuItem menuItem = null;
		if (shuffleItem != null) {
			shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = shuffleMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				menuItem = repeatMenu.findItem(repeatItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}//

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave result false also go to the base class; these include the two shuffle
		// entries and the repeat entries when there is no list.
		int itemId = item.getItemId();
		boolean result = false;
		switch (itemId) {
		case R.id.share:
			String toShare = ""; //$NON-NLS-1$
			// With a track in the service, the text is its now-playing title unless that is empty
			// or no_track, plus the uri for a remote item; otherwise the list's current item is
			// described. The theme name is the last fallback when nothing else produced text.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& title.equals(getString(R.string.no_track)) == false) {
					toShare = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (toShare.length() > 0) {
						toShare += " "; //$NON-NLS-1$
					}
					toShare += item2.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					toShare = describeTrack(playlist.getCurrentItem());
				}
			}
			if (toShare.length() == 0) {
				toShare = getString(
						R.string.listening_to,
						ThemeColors
								.getThemeName(this, themeColor));
			}
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain"); //$NON-NLS-1$
			share.putExtra(Intent.EXTRA_TEXT, toShare);
			startActivity(share);
			result = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding so that refreshList can restore it
			// when the expanded list arrives.
			saveListPosition();

			// Reload the playlist from resources and save it.
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent inte = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(inte);
			}
			result = true;
			break;
		default:
			break;
		}
		if (result == false) {
			// Call the superclass
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}//

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saved on every pause so that restoreListPosition in refreshList can return to the same
		// rows.
		super.onPause();

		// Save the list position of the player.
		saveListPosition();
		activityRetained = false;

	}//

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, only an expandable list is refreshed. If the manager's last status is
		// EXPANDED, the list is expanded again; if SAVED, it is reloaded from file with a maximum
		// age of one day. Any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio110185_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}//

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so it does not report into a destroyed activity;
		// audioService is dropped as well, though unbinding already happened in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}//

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The player is bound with START and player type 0, and bindRequested blocks a second bind
		// before onServiceConnected runs. The cache bind is repeated on each start until its
		// connection sets cacheBound.
		if (serviceBound == false) {
			if (bindRequested == false) {
				bindRequested = true;
				Intent startIntent = new Intent(
						"com.NorveNia.audio.action.START", null, //$NON-NLS-1$
						this, AudioService.class);
				startIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", //$NON-NLS-1$
						0);
				bindService(startIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		if (cacheBound == false) {
			bindService(new Intent("com.NorveNia.AudioCache.action.START", null, //$NON-NLS-1$
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered on LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.NorveNia.broadcast.STATE_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.NorveNia.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.NorveNia.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.NorveNia.broadcast.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
							intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.NorveNia.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
			intentFilter.addAction("com.NorveNia.SetRingtoneService.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager
						.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(
					"com.NorveNia.Audio110185.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
			playlistIntentFilter.addAction("com.NorveNia.Audio110185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
			playlistIntentFilter.addAction("com.NorveNia.Audio110185.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
			playlistIntentFilter.addAction("com.NorveNia.Audio110185.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
			playlistIntentFilter.addAction("com.NorveNia.Audio110185.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
			playlistIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager
						.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Usually runs before the service has connected, so the controls start in their idle state
		// until onServiceConnected calls this again.
		updateProgressUi();
	}//

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved only if it can be expanded and the manager is not already saving or
		// expanding.
		if (playlistExpandable
				&& Audio110185_PlaylistManager
						.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		// The task is cancelled before cacheService is cleared below, because doInBackground reads
		// the cache through owner.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager
					.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager
					.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the lazy lookups find fresh views after a restart.
		trackTitleView = null;
		seekBar = null;

		// Get rid of a spinning refresh action.
		stopRefreshSpinner();
		
	}//

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match the reads in onCreate. The scroll position is taken from the live view only
		// while the info dialog is showing; otherwise no scroll value is written, and onCreate
		// restores 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
		}
		outState.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$

		// Record whether we're showing the dialog.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$

		// Get track info scroll position so we can restore it after the fact.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView
					.findViewById(R.id.scrollview);
			if (view != null) {
				trackScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackScrollY); //$NON-NLS-1$
			}
		}

		// Store track info
		outState.putString("TrackInfoTitle", trackTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackDescription); //$NON-NLS-1$

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning); //$NON-NLS-1$
		outState.putBoolean("NeedRefreshAction", needsRefresh); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		outState.putString("StatusText", statusText); //$NON-NLS-1$
	}//

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// activityRetained is set here and cleared again in onPause.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}//

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}//

}
