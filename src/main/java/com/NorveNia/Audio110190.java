/*
 * Activity screen that lists a fixed or expanded audio playlist in a RecyclerView above a
 * music-controls bar with play, pause, previous, next, shuffle, repeat, a seek bar, times and a
 * title line. In onStart it binds to AudioService for playback and to AudioCacheService for
 * offline copies, and in onStop it unbinds both. When the playback connection arrives, the service
 * either takes the activity's playlist or the activity adopts the service's copy when isSameAs
 * reports the same list. Expandable playlists are loaded, expanded and saved by
 * Audio110190_PlaylistManager through started-service intents, and its answers come back as local
 * broadcasts that swap in the shared playlist. Playback broadcasts drive the controls, and a
 * per-row context menu offers track info, caching, sharing and ringtone setting behind
 * write-settings and storage permissions. Dialog, refresh and title state survive a configuration
 * change through the saved-instance Bundle.
 */
package com.NorveNia;

import android.Manifest;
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

import com.NorveNia.AudioService.PlaybackState;
import com.NorveNia.Playlist.AdvanceReason;
import com.NorveNia.Playlist.ExpandMode;
import com.NorveNia.Playlist.PlaylistBuilder;
import com.NorveNia.Playlist.RepeatMode;
import com.NorveNia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control clicks, row taps and row context menus, so the views and the
 * PlaylistAdapter all call back into this one instance.
 */
public class Audio110190 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/** The title to display in the activity title bar. */
	private static final int TITLE_NAME_RES_ID
			= R.string.Audio110190_activity_title;

	/**
	 * Bundle keys under which onSaveInstanceState stores the refresh-progress, refresh-action,
	 * expandable and status-title fields; onCreate reads them back with the same keys, so a rename
	 * must change both places.
	 */
	private static final String EXTRA_START_PROGRESS_WHEN_READY
			= "StartProgressWhenActionReady";
	private static final String EXTRA_NEED_REFRESH_ACTION
			= "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE
			= "PlaylistIsExpandable";
	private static final String EXTRA_STATUS_TEXT
			= "StatusText";

	/**
	 * Request code for the system write-settings screen started with startActivityForResult;
	 * onActivityResult matches it to resume or drop a pending ringtone request.
	 */
	private static final int CHECK_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/** Permission request codes for the ringtone types. */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * These three values are also passed to requestPermissions as request codes and matched in
	 * onRequestPermissionsResult, so they must stay distinct from 50 and from any code the
	 * superclass handles in the default branch.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 3;

	/** Maximum playlist age before reloading. */
	private static final long ONE_DAY = 86400000L;

	private static boolean initialized = true;

	/**
	 * One checker is shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The color of the toolbar that is the background of the music controls.
	 */
	private int toolbarColor;
	/** */
	private String statusText;
	/** */
	private AudioService audioService;
	/** */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true only once the cache service has connected and cleared on disconnect or in onStop;
	 * onStart binds again only while it is false.
	 */
	private boolean audioCacheBound;
	/**
	 * Null until the cache connection arrives and again after onStop, so every use checks it and
	 * most paths fall back to sending an intent to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	/** */
	private SetRingtoneReceiver setRingtoneReceiver;
	/** */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** */
	private LocalBroadcastManager localBroadcastManager;
	/** Cache background task */
	private CacheSyncTask cacheTask;

	// Dialogs
	/** Track info view, set in onCreateDialog(), use in onPrepareDialog(). */
	private View trackInfoView;
	/** Saved position of the scrollable track description. */
	int trackInfoScrollY;
	/** The track title. */
	String trackInfoTitle;
	/** The track album. */
	String trackInfoAlbum;
	/** The track artists. */
	String trackInfoArtist;
	/** The track year. */
	String trackInfoYear;
	/** Shoutcast metadata */
	String trackInfoShoutcast;
	/** The track description. */
	String trackInfoDescription;
	/** Item whose track info is being fetched. */
	AudioItem gettingTrackInfo;
	/** Task for getting track info. */
	TrackInfoTask trackInfoTask;
	/** Flag if track info dialog is currently being shown. */
	boolean showingTrackInfo;
	/** The last "bad" html string. */
	volatile String lastBadHtml;

	/**
	 * Whether a playlist is expandable - determines if we should refresh after
	 * onStart() or just expand.
	 */
	private boolean playlistExpandable;
	/** If auto play of the first track is pending. */
	private boolean autoPlayPending;
	/** True if retaining instance state. */
	private boolean retainingInstance;

	/**
	 * Assigned in onCreate; several methods call recyclerView.getAdapter() without a null check
	 * and so depend on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/** The Refresh menu item - so we don't have to find it every time. */
	private MenuItem refreshMenuItem;
	/** Start progress when action is ready - only if needRefreshAction. */
	private boolean progressRefreshPending;
	/** True if we need a Refresh action. */
	private boolean needRefreshAction;

	/** The current playlist. */
	private Playlist playlist;

	/** Released when the cache service disconnects. */
	private AdHolder adapterHolder;

	/**
	 * Seek bar for current time.
	 * @see #resetSeekBar()
	 */
	private SeekBar seekBar;
	/** Display for current time */
	/** @see #setCurrentTimeText(String)  */
	private TextView currentTimeView;
	/** Display for total time */
	/** @see #setTotalTimeText(String)  */
	private TextView totalTimeView;
	/** Display for track title */
	private TextView trackTitleView;
	/** Play button */
	private ImageButton playButton;
	/** Pause button */
	private ImageButton pauseButton;

	/** Default toolbar color. */
	int defaultToolbarColor = -1;
	/** Pending request code for permissions.   */
	private int pendingRequestCode = -1;
	/** Pending ringtone type for permissions.   */
	private int pendingRingtoneType = -1;

	/** The player type - stream or download. */
	private PlayerType playerType = PlayerType.STREAM;
	/** Last one we displayed for tracking and/or avoiding repeats. */
	private Toast toast = null;
	/** Primary color of the music controls. */
	private int primaryColor = -536870913;
	/** Secondary color of the shuffle and repeat indicators. */
	private int secondaryColor = -536870913;
	/** Service state. */
	private boolean serviceBound = false;
	/** Service state. */
	private boolean serviceBinding = false;
	/** Whether setting a ringtone is offered. */
	private boolean canSetRingtone = false;
	/** Whether setting a notification sound is offered. */
	private boolean canSetNotification = false;
	/** Whether setting an alarm sound is offered. */
	private boolean canSetAlarm = false;
	/** Whether sharing a track is offered. */
	private boolean canShareTrack = true;
	/** To show or not to show the share option. */
	private boolean showShareOption = true;

	/**
	 * Name of the shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; scroll position
	 * is kept apart in the activity-private getPreferences file.
	 */
	private final static String SETTINGS_NAME = "com.NorveNia.AudioActivity";

	/** @see #showTimeDisplay() */
	private boolean blinkVisible = false;

	/** Handler when posting back to UI Main Looper etc. */
	private final Handler handler = new Handler();

	/** Rotation of the display when created. */
	private int displayRotation = -1;
	/** Track index to auto play, -1 if none. */
	private int autoPlayTrack = -1;

	/** Service connection */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs on the main thread once bindService succeeds; it caches the service, refreshes the
		// controls, reconciles the two playlists and then performs any pending autoplay.
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// Get service reference
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			// Service bound
			serviceBound = true;

			// Update seek bar
			updateSeekBar();

			// Playing this playlist and paused?
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == PlaybackState.Paused) {
				// Scheduled paused display
				startBlinking();
			}

			// Playlist and service present?
			if (playlist != null && audioService != null) {
				// Get service playlist
				Playlist servicePlaylist
						= audioService.getPlaylist();
				// Service playlist present?
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays the same list, the activity adopts the
					// service's instance so both sides share one current index and state; a
					// different non-empty service playlist is left untouched.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Make sure we start with the first track
						audioService.trackIndex = 0;
						audioService.prepare(false);
						// Update playlist if adapter alive
						PlaylistAdapter adapter
								= (PlaylistAdapter) recyclerView.getAdapter();
						// The adapter can still be missing here when the playlist is being loaded
						// asynchronously and refreshList has not run yet.
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Assign our playlist to it
					audioService.setPlaylist(playlist);
					// A missing or empty service playlist is replaced by the activity's own list,
					// reset to index 0.
					audioService.trackIndex = 0;
					audioService.prepare(false);
				}

				// Auto track play set?
				if (autoPlayTrack >= 0) {
					// The "AutoPlayTrack" index from the launch intent wins over autoPlayPending;
					// both are cleared afterwards so a later reconnection does not start playback
					// again.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Play first track
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Initialize shortcuts
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so null
			// checks elsewhere still pass after a disconnect.
			serviceBound = false;
		}
	};

	/** Service connection */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// The service is pointed at its working file before entries for this screen are merged
			// in, and only then does CacheSyncTask reconcile each row's cache state with the files
			// on disk.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			audioCacheBound = true;
			// Initialize service file
			audioCacheService.changeCurrentFile("audio_cache.dat");
			// Merge pending deletions
			audioCacheService.mergeAndDelete("Audio110190_cache.dat");
			// The rows' cache states are brought in line with the cache now that it is bound.
			cacheTask = new CacheSyncTask();
			// The task reads the activity's fields directly from its background thread, so this
			// reference must be set before execute().
			cacheTask.activity = Audio110190.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// audioCacheService itself is not cleared here; onStop nulls it when it unbinds.
			audioCacheBound = false;
			adapterHolder = null;
		}
	};

	/**
	 * Blink every second.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// blinkVisible starts false, so the first tick hides the current time and sets the flag to
		// true, the next tick shows it again, and so on; showTimeDisplay stops the timer and
		// forces the view visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Determine draw state
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Toggle state
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Runnable that re-posts itself while playing. */
	private Runnable progressRunnable = new Runnable() {
		// Refreshes the seek bar and current-time text, then reposts itself after 1000 ms only
		// while the service reports isPlaying, so a pause or stop ends the chain after one last
		// update.
		@Override
		public final void run() {
			// Not prepared?
			if (audioService == null) {
				// Returning without reposting ends the update chain until updateSeekBar posts it
				// again.
				return;
			}
			if (seekBar == null) {
				return;
			}
			// Get current position
			int progress = audioService.getPosition();
			// Valid position?
			if (progress != -1) {
				// Update seek bar
				seekBar.setProgress(progress);
				// Set current time text
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else {
				// Reset position
				seekBar.setProgress(progress);
				// Set current time text
				setCurrentTimeText("0:00");
			}
			// Playing?
			if (audioService.isPlaying()) {
				// Schedule again
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/** Builds the "listening to" text for an item. */
	private String buildTrackLabel(AudioItem item) {
		// Example: title "Song", artist "A", album "B", empty year gives "Song (A, B)"; no artist,
		// album "B", year "1999" gives "Song (B, 1999)"; only a year gives "Song (1999)"; with no
		// title the uri alone is used.
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty; otherwise the bare title is kept.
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
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items also show their uri after a space, so a shared text points at the
				// stream; the title is non-empty on this branch.
				label = item.isRemote()
						? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}
		// The label is always wrapped in the listening_to format string, even when it stayed empty
		// because the item or its uri was missing.
		return getString(R.string.listening_to, label);
	}

	/** Setup adapter. */
	private void refreshList() {
		// Creates the adapter once and afterwards only swaps its playlist, restores the saved
		// scroll row, then starts any autoplay that waited for the list.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// Set adapter
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio110190));
		}
		else {
			PlaylistAdapter adapter
					= (PlaylistAdapter) recyclerView.getAdapter();
			// Update playlist if adapter alive
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll to last saved position
		restoreScrollPosition();

		// Valid playlist and service?
		if (playlist != null && audioService != null) {
			// Because && binds tighter than ||, playback starts when the service is stopped, or
			// when it is paused on some other playlist; a paused service on this playlist, or one
			// already playing, is left alone.
			if (autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist
						= playlist.isSameAs(audioService.getPlaylist());
				// Start the service if not already running?
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !isPlayingCurrentPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending autoplay there is nothing more to do, and autoPlayPending is
				// already false.
				if (!autoPlayPending) {
					return;
				}
				boolean isPlayingCurrentPlaylist
						= playlist.isSameAs(audioService.getPlaylist());
				// Start the service if not already running?
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !isPlayingCurrentPlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/** Saves last scroll position. */
	private void saveScrollPosition() {
		// Called from onPause and before a refresh expansion, so the list reopens at the same row.
		if (layoutManager != null) {
			// Save last list scroll position
			int pos
					= layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example while the list is
			// empty; row 0 is stored instead.
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			// Get preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.state.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					// commit() writes synchronously, so the values are on disk before the activity
					// pauses.
					editor.commit();
				}
			}
		}
	}

	/** Restores last scroll position. */
	private void restoreScrollPosition() {
		// Get preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Only listIndex is read back, defaulting to row 0 when nothing was saved.
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Row taps go straight to playTrackAt, which also binds the service when needed.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as an adapter's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		// Start the service if not already running.
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group ID selects the action in onContextItemSelected and its item ID carries
	 * the row position, so the handler knows which track was chosen.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 is track info and is offered only when the row has an item; the other
				// entries still appear for an empty row under the generic title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry is offered only on devices that hasTelephony reports as
			// phone-capable.
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShareTrack) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/** Name of the analytics event. */
	private static String getAnalyticsEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/** Start playing track at specified index. */
	private void playTrackAt(int playIndex) {
		// Set playlist position
		if (playlist != null) {
			// The playlist's current index is moved first, so the highlighted row and the index
			// sent to the service agree.
			playlist.setCurrentIndex(playIndex);
		}
		// The item is looked up through the adapter, so before refreshList has created one nothing
		// is played.
		PlaylistAdapter adapter
				= (PlaylistAdapter) recyclerView.getAdapter();
		// Get selected track
		AudioItem item
				= (adapter != null ? (AudioItem) adapter.getItem(playIndex) : null);
		// Valid item and service?
		if (item != null && audioService != null) {
			// Assign the service the current playlist
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.prepare(false);
			// Create any needed service intent
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.NorveNia.extra.TRACK_INDEX", playIndex);
			startService(intent);
			// Title view is looked up again
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and onServiceConnected later
			// refreshes the seek bar instead of the call below.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/** Load the playlist listing info. */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager to load the saved JSON; the answer arrives as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
		Intent intent = new Intent("com.NorveNia.Audio110190.PlaylistManager.action.LOAD",
				null, this, Audio110190_PlaylistManager.class);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME",
				"Audio110190_playlist.json");
		// Set how long to wait between updates - milliseconds
		intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		// onCreate passes one day normally and 0 when a track-info dialog was open before a
		// restart; onRestart passes one day for a saved playlist.
		startService(intent);
	}

	/** Fills the track info fields from the item and any stream metadata. */
	private void buildTrackInfo(AudioItem item, StreamInfo info) {
		// StreamInfo.empty() is a shared sentinel compared by identity, so only real stream
		// metadata produces the status block.
		String shoutcast;
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: title "Radio" with description "Jazz" becomes "Radio", a blank line, then
			// "Jazz", using the platform line separator.
			trackInfoTitle = info.getDescription().length() > 0
					? item.title + separator + separator + info.getDescription()
					: item.title;
			// Builds five lines: online or offline, current and total listeners, peak listeners,
			// maximum listeners and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.totalListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for items shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Shows the track info dialog for the item. */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Task references are cleared before the post so a rotation in between does not restart
		// the lookup.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			// The work is posted to the main thread because callers may be reporting from a
			// background task.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					buildTrackInfo(item, info);
					trackInfoScrollY = 0;
					// The flag must be set before showDialog(2), since onPrepareDialog fills the
					// views only while showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
	 * a toast says so.
	 */
	static void onStreamInfoLoaded(Audio110190 owner, AudioItem item, StreamInfo info) {
		// The empty sentinel marks a failed fetch; the task fields are cleared and an error
		// runnable is posted instead of the dialog.
		if (info == StreamInfo.empty()) {
			owner.trackInfoTask = null;
			owner.gettingTrackInfo = null;
			owner.handler.post(new Audio110190_TrackInfoErrorRunnable(owner));
		}
		else {
			owner.showTrackInfo(item, info);
		}
	}

	/** The lookup has finished, so there is no task left to cancel. */
	static void onTrackInfoRequestDone(Audio110190 owner) {
		owner.trackInfoTask = null;
	}

	/** The dialog's views show the new info from the top. */
	static void updateTrackInfoViews(Audio110190 owner) {
		// A scroll offset of 0 makes onPrepareDialog scroll the description back to the top.
		owner.trackInfoScrollY = 0;
	}

	/** No lookup is pending any more, so none is restored after a rotation. */
	static void resetTrackInfoRequest(Audio110190 owner) {
		owner.gettingTrackInfo = null;
	}

	/** Updates the shuffle indicator. */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// SEQUENTIAL shows the shuffle icon in the secondary color, SHUFFLE keeps the current
		// drawable in the primary color, and any other value is drawn like SEQUENTIAL.
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				// Only the tint changes for SHUFFLE; the drawable set earlier stays in place.
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Sets the shuffle mode and remembers it. */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// The activity's list is shuffled when switching to SHUFFLE; turning shuffle off only
		// changes the mode field.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		// The service's list is reshuffled only when matches() reports it differs from the
		// activity's list, and always when the activity has no playlist.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// The mode is saved as its enum name under PLAYLIST_MODE, which getSavedShuffleMode reads
		// back.
		SharedPreferences prefs = getSettings();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu callers pass null, so only the control-bar toggle shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Updates the repeat indicator. */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			// OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the repeat icon, both in the primary color; any other value is drawn like
			// OFF.
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Sets the repeat mode and remembers it. */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service is told first so the current playback follows the new mode, then the
		// playlist, the icon and the stored REPEAT_MODE value.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSettings();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Whether the cached file for the path exists. */
	private boolean isCachedFilePresent(String path) {
		// The field is copied into a local once because CacheSyncTask calls this from a background
		// thread while onStop may null the field; false is returned when unbound or when the path
		// is empty.
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/** Whether the uri differs from the last one that failed. */
	private boolean isDifferentFromLastBad(String uri) {
		// Returns false for a null uri and otherwise compares with lastBadHtml, which
		// onPrepareDialog uses to skip fetching a stream that already failed.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/** Shows a short message, reusing the last toast. */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid toggles replace the text instead of queuing several
			// messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Scan the playlist to generate shared objects. */
	private void expandPlaylist() {
		// Builds an empty shared playlist carrying the name, modes and owner class, publishes it
		// with setSharedPlaylist, then starts the manager with the resource arrays; the result
		// comes back as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.NorveNia.Audio110190.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio110190_PlaylistManager.class);
		// First create our to-be-shared playlist
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// This name must match the one used for the static playlist in onCreate: it names the
		// asset folder of the bundled tracks. isSameAs compares the owner class name set below.
		builder.name = "Audio110190/playlist_17";
		// Modes come from the saved preferences, so the expanded list keeps the user's shuffle and
		// repeat choices.
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio110190_PlaylistManager.setSharedPlaylist(
				builder.build());
		// The manager receives the resource IDs of the track file, title, description and type
		// arrays rather than their contents.
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio110190_track_files);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio110190_track_titles);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio110190_track_descriptions);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio110190_track_types);
		// Request playlist save
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME",
				"Audio110190_playlist.json");
		// With this flag the manager saves the result after expanding, which is why the EXPANDED
		// branch of the receiver does not call savePlaylist.
		intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Display refresh progress
		showRefreshAction();
	}

	/** Settings of the audio activities. */
	private SharedPreferences getSettings() {
		// Opens the shared settings file in private mode.
		return getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
	}

	/** Current repeat mode. */
	private RepeatMode getRepeatMode() {
		// getSavedRepeatMode returns null only when getSharedPreferences does, because getString
		// defaults to OFF; the playlist and service fallbacks apply only in that case.
		RepeatMode repeatMode = getSavedRepeatMode();
		// Fallback order is the activity's playlist, then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/** Current shuffle mode. */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
	 * constant.
	 */
	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getSettings();
		return prefs != null
				? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
				: null;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getSettings();
		return prefs != null
				? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/** Resets the seek bar and current time. */
	private void resetSeekBar() {
		// The seek bar is looked up again because onStop clears the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/** Starts blinking the current time. */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/** Updates the shuffle and repeat indicators. */
	private void updateModeIcons() {
		// Reads the saved or fallback modes and redraws both indicators.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(TITLE_NAME_RES_ID);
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
		return getResources().getStringArray(
				R.array.activity_000_classes);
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, permission is checked again; if granted the
		// stored ringtone request resumes, otherwise it is dropped.
		if (requestCode == CHECK_WRITE_SETTINGS_PERMISSION_REQUEST) {
			// Can write settings?
			if (canWriteSettings()) {
				// Last set pending?
				if (pendingRequestCode != -1
						&& pendingRingtoneType != -1) {
					// Handle pending audio ringtone
					handleRingtonePermission(
							pendingRequestCode,
							pendingRingtoneType);
				}
			}
			else {
				// Requested audio ringtone denied
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		// The superclass sees every result, including this request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play and pause only send intents to the service, while previous and next change playback
		// only when the service is on this playlist.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Valid service?
			if (audioService != null) {
				// Assign the service the current playlist
				audioService.setPlaylist(playlist);
				// Make sure we start from beginning
				audioService.trackIndex = 0;
				// Create any needed service intent
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// The service starts at the playlist's current index, or 0 when no playlist is
				// loaded yet.
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.NorveNia.extra.TRACK_INDEX", index);
				intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			// Valid service?
			if (audioService != null) {
				// Request pause
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			// Valid service?
			if (audioService != null) {
				// Request stop
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this playlist it moves to the previous track itself, and the
			// local playlist is not touched.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
				return;
			}
			// Previous track
			if (playlist != null) {
				// Otherwise only the local index moves and the rows are redrawn, so the selection
				// changes without any playback.
				playlist.previous();
				// Update list if there
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
				return;
			}
			// Next track
			if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				// Update list if there
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two states and shows a toast for the new state.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/** Context menu selected. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the row position stored when the menu was built; -1 means no row, so the
		// superclass handles it.
		int playIndex = item.getItemId();
		// Something to use?
		if (playIndex == -1) {
			return super.onContextItemSelected(item);
		}
		// Handle click
		switch (item.getGroupId()) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound; without write-settings
			// access the request is parked and the user is sent to the settings screen first.
			case 1:
				// Set ringtone
				if (canSetRingtone) {
					// canWriteSettings is always true below API 23, so older devices go straight
					// to the storage permission step.
					if (canWriteSettings()) {
						handleRingtonePermission(
								RINGTONE_TYPE_RINGTONE,
								playIndex);
					}
					else {
						handleWriteSettingsPermission(
								RINGTONE_TYPE_RINGTONE,
								playIndex);
					}
				}
				break;
			case 2:
				// Set Notification
				if (canSetNotification) {
					if (canWriteSettings()) {
						handleRingtonePermission(
								RINGTONE_TYPE_NOTIFICATION,
								playIndex);
					}
					else {
						handleWriteSettingsPermission(
								RINGTONE_TYPE_NOTIFICATION,
								playIndex);
					}
				}
				break;
			case 3:
				// Set Alarm
				if (canSetAlarm) {
					if (canWriteSettings()) {
						handleRingtonePermission(
								RINGTONE_TYPE_ALARM,
								playIndex);
					}
					else {
						handleWriteSettingsPermission(
								RINGTONE_TYPE_ALARM,
								playIndex);
					}
				}
				break;
			// Group 4 shares a text label for the row through any app that accepts ACTION_SEND
			// text.
			case 4:
				// Share track
				if (canShareTrack) {
					Intent intent = null;
					// Valid playlist?
					if (playlist != null) {
						AudioItem item2
								= playlist.getItem(playIndex);
						// Valid item?
						if (item2 != null) {
							String currentText
									= buildTrackLabel(item2);
							if (currentText.length() == 0) {
								currentText
										= getString(R.string.listening_to,
										ThemeColors.getThemeName(this,
												defaultToolbarColor));
							}
							// Create "share" type intent based on text
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, currentText);
						}
						else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					// Share request present?
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Group 6 sets gettingTrackInfo before showDialog(3) because onPrepareDialog for the
			// progress dialog reads it to start the lookup.
			case 6:     // Get track info
				// Valid playlist?
				if (playlist != null) {
					AudioItem item2
							= playlist.getItem(playIndex);
					// Valid item?
					if (item2 != null) {
						// Set current item and display progress
						gettingTrackInfo = item2;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads a non-live, cacheable track and plays it when the download
			// finishes, carried by a PendingIntent for the service.
			case 11:     // Cache and play
				// Valid playlist?
				if (playlist != null) {
					AudioItem item2
							= playlist.getItem(playIndex);
					// Item can be cached?
					if (item2 != null && item2.isCacheable()
							&& !item2.type.isLiveStream()) {
						// Generate an ID
						int requestCode = IdGenerator.next();
						Playlist playlist2 = playlist;
						String itemTitle = item2.title;
						// Build play service intent
						Intent playIntent = new Intent(
								"com.NorveNia.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX",
								playIndex);
						playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE",
								0);
						if (playlist2 != null) {
							playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID",
									playlist2.id);
						}
						// The manager prefix and the nested load intent let the service find and
						// reload this playlist when it autoplays.
						playIntent.putExtra(
								"com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX",
								Audio110190_PlaylistManager
										.getActionPrefix());
						if (itemTitle != null
								&& !itemTitle.isEmpty()) {
							playIntent.putExtra("com.NorveNia.extra.TITLE",
									itemTitle);
						}

						// Build load intent
						Intent loadIntent
								= Audio110190_PlaylistManager
								.newLoadIntent(this, "Audio110190_playlist.json");
						// Request load if we autoplay
						playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent, 0));

						// Generate pending intent
						PendingIntent pendingIntent
								= PendingIntent.getService(this, requestCode,
								playIntent, 0);
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with autoplay set.
						if (pendingIntent != null) {
							// Use cache service if present
							if (audioCacheService != null) {
								// A null pending intent skips the download and shows an error
								// instead.
								audioCacheService.startDownload(item2.uri,
										false, true, pendingIntent);
							}
							else {
								// Build service intent with item and play intent
								Intent downloadIntent = new Intent(
										"com.NorveNia.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.NorveNia.extra.FROM_URI",
										item2.uri);
								downloadIntent.putExtra(
										"com.NorveNia.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.NorveNia.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12:     // Cache start
				// Valid playlist?
				if (playlist != null) {
					AudioItem item2
							= playlist.getItem(playIndex);
					// Item can be cached?
					if (item2 != null && item2.isCacheable()
							&& !item2.type.isLiveStream()) {
						// Use cache service if present
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri);
						}
						else {
							Intent intent
									= new Intent(
									"com.NorveNia.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.NorveNia.extra.FROM_URI",
									item2.uri);
							intent.putExtra(
									"com.NorveNia.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; with none, nothing happens.
			case 13:     // Cache Stop
				if (playlist != null
						&& audioCacheService != null) {
					AudioItem item2
							= playlist.getItem(playIndex);
					// Valid item?
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			// Groups 14 and 15 both just play the row.
			case 14:
			case 15:
				playTrackAt(playIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this playlist and the row is its
			// current track.
			case 16:     // Pause
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(
						audioService.getPlaylist())
						&& playlist.isCurrentIndex(
						playIndex)) {
					audioService.trackIndex = 0;
					audioService.prepare(false);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:     // Stop
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(
						audioService.getPlaylist())
						&& playlist.isCurrentIndex(
						playIndex)) {
					audioService.trackIndex = 0;
					audioService.prepare(false);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track the service seeks to 0 and the cached limit resets to 0; for
			// any other row only the limit resets, and only when the cache service is bound.
			case 18:     // Rewind to the start
				boolean mustUpdate = false;
				if (audioService != null
						&& playlist != null) {
					if (playlist.isSameAs(
							audioService.getPlaylist())
							&& playlist.isCurrentIndex(
							playIndex)) {
						audioService.trackIndex = 0;
						audioService.prepare(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemLimit(
									playlist.getUri(playIndex),
									0);
						}
						mustUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemLimit(
								playlist.getUri(playIndex), 0);
						mustUpdate = true;
					}
					// Need update?
					if (mustUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:     // Cache Delete local file
				if (playlist != null) {
					AudioItem item2
							= playlist.getItem(playIndex);
					// Valid item?
					if (item2 != null) {
						// Use cache service if present
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item2.uri);
						}
						else {
							Intent intent
									= new Intent(
									"com.NorveNia.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.NorveNia.extra.FROM_URI",
									item2.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/** Whether we can write settings or not. */
	private boolean canWriteSettings() {
		// API level 23?
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.M) {
			// From API 23 writing system settings needs a grant the user gives on a system screen;
			// earlier releases grant it at install time, so true is returned.
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/** Whether the device has a phone. */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager
				= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as phone-capable; only an explicit PHONE_TYPE_NONE
		// counts as no phone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Whether external storage is mounted. */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Handle write settings permission. */
	private void handleWriteSettingsPermission(
			int requestCode, int playIndex) {
		// Set pending details
		this.pendingRequestCode = requestCode;
		// pendingRequestCode receives the ringtone type and pendingRingtoneType the row index, and
		// onActivityResult passes them back in that order.
		this.pendingRingtoneType = playIndex;
		// Warn about permission requirement
		String text = getString(
				R.string.write_settings_permission_request);
		showPermissionDialog(text,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// OK opens the system write-settings page for this package, and the
							// answer returns to onActivityResult with request code 50.
							case DialogInterface.BUTTON_POSITIVE:
								// Open the write settings page for this app
								Intent intent
										= new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.NorveNia"));
								startActivityForResult(intent,
										CHECK_WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							// The same listener serves the Cancel button, so any non-positive
							// button drops the parked request.
							default:
								// Requested audio ringtone denied
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Requested audio ringtone denied
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/** Handle ringtone permission. */
	private void handleRingtonePermission(
			int requestCode, int playIndex) {
		// Set pending details
		this.pendingRequestCode = requestCode;
		// The parked values let onRequestPermissionsResult, which gets only the request code, find
		// the row to use.
		this.pendingRingtoneType = playIndex;
		// Already granted?
		if (PackageManager.PERMISSION_GRANTED
				!= ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Warn about permission requirement
				String text = getString(
						R.string.file_save_permission_request);
				// When the platform says an explanation is due, the permission is requested only
				// after the user accepts the dialog.
				showPermissionDialog(text,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio110190.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										// Requested audio ringtone denied
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Requested audio ringtone denied
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
				return;
			}
			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			// The callback handles the pending request code and type
			return;
		}
		// Set the ringtone
		switch (requestCode) {
			// With storage permission already granted, the type maps to its RingtoneManager
			// constant and the ringtone is set right away.
			case RINGTONE_TYPE_RINGTONE:
				setAsRingtone(playIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				setAsRingtone(playIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RINGTONE_TYPE_ALARM:
				setAsRingtone(playIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared afterwards so a later result cannot reuse a finished request.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: views and listeners are set up before saved state is read, and the
		// playlist is loaded or built last so refreshList finds the RecyclerView ready.
		super.onCreate(savedInstanceState);

		// Get local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio110190_activity_title);

		// Ensure there is a stub for minimal music controls
		ViewStub stub = findViewById(R.id.music_controls);
		// Found?
		if (stub != null) {
			// Set layout
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the ID from their own layout instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			// Inflate, become part of view hierarchy
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play button
		if (playButton == null) {
			// Buttons are kept in fields because updatePlayPauseButtons toggles their visibility
			// later.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Make Prev button listen for clicks
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		// Make Next button listen for clicks
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Make Shuffle indicator listen for clicks
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		// Make Repeat indicator listen for clicks
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Setup list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The size of the RecyclerView will not change
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Default initial toolbar color
		if (defaultToolbarColor == -1) {
			// -1 marks the color as not yet chosen.
			defaultToolbarColor = ThemeColors.getAccentColor(this);
		}

		boolean wasShowingTrackInfo;
		// Dialog fields are restored before any playlist work so a reopened track-info dialog can
		// be refilled.
		if (savedInstanceState != null) {
			// Retrieve any saved dialog state
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			// The key must match the one used in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo
					= (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was in flight counts as a showing dialog, which makes the load below
			// use a max age of 0.
			if (gettingTrackInfo != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Retrieve any saved state fields
			progressRefreshPending
					= savedInstanceState.getBoolean(
					EXTRA_START_PROGRESS_WHEN_READY);
			needRefreshAction
					= savedInstanceState.getBoolean(
					EXTRA_NEED_REFRESH_ACTION);
			playlistExpandable
					= savedInstanceState.getBoolean(
					EXTRA_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			wasShowingTrackInfo = false;
		}

		// The intent that launched us
		Intent intent = getIntent();
		// Valid launch intent?
		if (intent != null) {
			// Extracts track index we need to auto play
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// PlaylistManager task is not loading or expanding?
		if (!Audio110190_PlaylistManager.isLoadingOrExpanding(this)) {
			// See if playlist is expandable so we can respond
			// to "Refresh" menu option
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio110190_track_types,
					R.array.Audio110190_track_files);

			// Expandable lists are loaded from the saved file and arrive later by broadcast;
			// static lists are built here from the resource arrays and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load expanded playlist, expiring if shown before
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? ONE_DAY : 0L);
			}
			else {
				// The name must match the one in expandPlaylist.
				PlaylistBuilder builder
						= new PlaylistBuilder(this);
				builder.name = "Audio110190/playlist_17";
				// Generate playlist from static arrays
				PlaylistBuilder tracksBuilder = builder.fromResources(this,
						R.array.Audio110190_track_files,
						R.array.Audio110190_track_titles,
						R.array.Audio110190_track_descriptions,
						R.array.Audio110190_track_types);
				tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
				// Preset with any shuffle mode
				tracksBuilder.shuffleMode = getShuffleMode();
				// Preset with any repeat mode
				tracksBuilder.repeatMode = getRepeatMode();
				// For the manager
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();

				// Update the playlist view
				refreshList();
			}
		}
		else {
			// The receiver updates the activity when the playlist arrives
			if (savedInstanceState == null) {
				// When the manager is busy and there is no saved state, the flags are recomputed
				// from the resources; otherwise the Bundle values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio110190_track_types,
						R.array.Audio110190_track_files);
			}

			// If task is active then we need the action present
			if (Audio110190_PlaylistManager.isExpanding(this)) {
				// Display refresh progress
				showRefreshAction();
			}
		}

		// Volume control stream is music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load Ad
		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display
				= ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		// Valid display?
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so the primary color comes from the theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The info view is inflated without a parent and kept in trackInfoView so
			// onPrepareDialog and onSaveInstanceState can reach its children.
			case 2:     // View track info
				// Get view independent from activity
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				// Create the dialog
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int whichButton) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			// Dialog 3 is the indeterminate progress shown while a lookup task runs.
			case 3: {
				// Get progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and removes the dialog, so the next
				// showDialog(3) creates it again.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Cancel task
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									// Remove references
									trackInfoTask = null;
									gettingTrackInfo = null;
									// Remove progress
									removeDialog(3);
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

	/** Set up the menu actions. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Hide share option if disabled
		if (showShareOption) {
			// The share entry is forced into the action bar with its own icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove share option
			menu.removeItem(R.id.share);
		}
		// Setup refresh menu item
		if (needRefreshAction) {
			// The item is cached for showRefreshAction, and a spinner requested before the menu
			// existed is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Restore state
			if (progressRefreshPending) {
				showRefreshAction();
			}
		}
		else {
			// Reset
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes false to the superclass overload that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load Ad
		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Cancels any track info task and releases the service. */
	@Override
	public void onDestroy() {
		// Cancel any active task
		if (trackInfoTask != null) {
			// The task is cancelled with interruption so a late result cannot reach this finishing
			// activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		// Release the service
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			// The scroll position is saved first, since the expanded list replaces the adapter
			// contents.
			case R.id.refresh:
				// Save scroll position
				saveScrollPosition();
				// Scan playlist
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Repeat items need a playlist; without one they go to the superclass.
			case R.id.repeat_mode_all:  // Repeat all tracks
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:  // Repeat off
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:   // Repeat current track
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			// Share
			case R.id.share:
				// Prefers the service's now-playing text, appending the uri for remote items;
				// otherwise builds the label from the playlist's current item, and finally falls
				// back to the theme name.
				String shareString = "";
				// Get the current track
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle
							= audioService.getNowPlayingText();
					// With a valid title?
					if (currentTitle != null
							&& currentTitle.length() > 0
							&& !currentTitle.equals(
							getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, currentTitle);
					}
					// The uri is added only for remote items, after a space when text is already
					// present.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
							&& currentItem.isRemote()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += currentItem.uri;
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					// Generate from playlist
					shareString = buildTrackLabel(playlist.getCurrentItem());
				}
				// Nothing at all?
				if (shareString.length() == 0) {
					shareString
							= getString(R.string.listening_to,
							ThemeColors.getThemeName(this,
									defaultToolbarColor));
				}
				// Create "share" type intent based on text
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);
				break;
			// handled stays false for shuffle items, so the superclass also receives them.
			case R.id.shuffle_mode_off: // Shuffle off
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:  // Shuffle on
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				// Valid service?
				if (audioService != null) {
					// Request stop
					Intent intent
							= new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position each time the screen goes to the background.
		saveScrollPosition();

		// Reset flag
		retainingInstance = false;
	}

	/** Callback that things are about to go into view. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 fills each section from the trackInfo fields, hiding the heading, line and text
		// whenever a value is empty.
		if (id == 2) {
			// Show dialog if flagged
			if (showingTrackInfo
					&& trackInfoView != null) {
				// Find and set title text
				TextView text
						= (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (text != null) {
					String message;
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						message = trackInfoTitle;
					}
					else {
						message = getString(R.string.track_has_no_title);
					}
					text.setText(message);
				}
				// Show/hide artist UI
				View artistHeader
						= trackInfoView.findViewById(R.id.artist_heading);
				// The same pattern repeats for artist, album, year, stream status and description.
				View artist2
						= trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artist2 != null) {
						artist2.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artist2 != null) {
						artist2.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				// Show/hide album UI
				View stationHeader
						= trackInfoView.findViewById(R.id.album_heading);
				View station
						= trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (stationHeader != null) {
						stationHeader.setVisibility(View.VISIBLE);
					}
					if (station != null) {
						station.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (stationHeader != null) {
						stationHeader.setVisibility(View.GONE);
					}
					if (station != null) {
						station.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				// Show/hide year UI
				View yearHeader
						= trackInfoView.findViewById(R.id.year_heading);
				View year
						= trackInfoView.findViewById(R.id.year_line);
				text
						= (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				// Show/hide Shoutcast UI
				View shoutcastHeader
						= trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast
						= trackInfoView.findViewById(R.id.shoutcast_line);
				text
						= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				// Show/hide description UI
				View descHeader
						= trackInfoView.findViewById(R.id.description_heading);
				View desc
						= trackInfoView.findViewById(R.id.description_line);
				text
						= (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descHeader != null) {
						descHeader.setVisibility(View.VISIBLE);
					}
					if (desc != null) {
						desc.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Restore scroll position
						final ScrollView scrollView
								= (ScrollView) trackInfoView.
								findViewById(R.id.scrollview);
						// The scroll is posted because the dialog has not been laid out yet, and
						// scrolling earlier would be lost.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descHeader != null) {
						descHeader.setVisibility(View.GONE);
					}
					if (desc != null) {
						desc.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the lookup for gettingTrackInfo, choosing the task by item kind.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live streams fetch stream metadata unless the uri equals lastBadHtml, in which
				// case the dialog opens at once with the empty sentinel and no status block.
				if (item.type.isLiveStream()) {
					// Not the last failed URL?
					if (isDifferentFromLastBad(item.uri)) {
						gettingTrackInfo = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(
								new Audio110190_StreamInfoListener(this, item));
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
						return;
					}
					// The empty sentinel shows the item's own title and description without a
					// fetch.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				gettingTrackInfo = item;
				// Bundled items are read through an asset file descriptor so the task can parse
				// the file's tags.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(new Audio110190_TrackInfoListener(this, item));
					trackInfoTask = task;
					try {
						// Build file name
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses "a.mp3" alone.
						String path = folder != null && !"".equals(folder)
								? folder + "/" + fileName : fileName;
						// Execute with asset file descriptor
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// A missing asset clears the task fields and posts the item-info runnable
						// instead.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Audio110190_ItemInfoRunnable(this, item));
						}
						return;
					}
				}
				// Any other item is read from its uri by StreamInfoTask.
				StreamInfoTask streamTask = new StreamInfoTask(new Audio110190_TrackInfoListener(this, item));
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// Just remove the progress dialog
			if (handler != null) {
				// With no item there is nothing to fetch; the removal is posted so it runs after
				// the current show call finishes.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/** Set up the menu actions. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Match shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the current shuffle mode.
		if (item != null) {
			SubMenu popup = item.getSubMenu();
			if (popup != null) {
				MenuItem modeItem = popup.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				// Select the menu item if found
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		// Match repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu popup = item.getSubMenu();
			if (popup != null) {
				RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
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
				MenuItem modeItem = popup.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type, and pendingRingtoneType holds the row; an empty
		// grantResults array means the request was cancelled and nothing is set.
		switch (requestCode) {
			case RINGTONE_TYPE_RINGTONE:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RINGTONE_TYPE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset pending parameters
		pendingRequestCode = -1;
		// Reset for every code, including those passed to the superclass.
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are rechecked: EXPANDED triggers a new expansion, SAVED reloads
		// with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus expandingStatus
					= Audio110190_PlaylistManager.getStatus(this);
			if (expandingStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (expandingStatus == PlaylistStatus.SAVED) {
				// Load the playlist with remote check
				loadPlaylist(ONE_DAY);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Add any current dialog state
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					gettingTrackInfo);
		}
		// The key matches the misspelled-looking one onCreate reads, so the two must change
		// together.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is stored and onCreate restores 0.
		if (showingTrackInfo
				&& trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		// All dialog text is saved even when empty so a reopened dialog needs no new lookup.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Add any required field to the supplied state
		savedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY,
				progressRefreshPending);
		savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION,
				needRefreshAction);
		savedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(EXTRA_STATUS_TEXT,
				statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set the current player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind service
		if (!serviceBound && !serviceBinding) {
			// serviceBinding blocks a second bind while the first is pending; onStop clears it
			// together with serviceBound.
			serviceBinding = true;
			// PLAYER_TYPE 0 is sent with the start intent, as in the other play requests here.
			Intent intent = new Intent("com.NorveNia.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Bind the cache service
		if (!audioCacheBound) {
			// The cache service is bound with its own connection, whose callback starts
			// CacheSyncTask.
			bindService(new Intent("com.NorveNia.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// (Re)Create the local broadcast receiver only if we don't have one
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only when null, and onStop unregisters and
			// nulls it, so registrations stay paired with start and stop.
			IntentFilter iFilter = new IntentFilter(
					"com.NorveNia.broadcast.STATE_CHANGED");
			iFilter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.NorveNia.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, iFilter);
			}
		}
		// (Re)Create the set ringtone local broadcast receiver if necessary
		if (setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.NorveNia.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.NorveNia.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, iFilter);
			}
		}
		// (Re)Create the manager local broadcast receiver only if we don't have one
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.NorveNia.Audio110190.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.NorveNia.Audio110190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.NorveNia.Audio110190.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.NorveNia.Audio110190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.NorveNia.Audio110190.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, iFilter);
			}
		}

		// Get latest seek bar display
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save an expandable playlist unless the manager is busy with it
		if (playlistExpandable
				&& !Audio110190_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding.
			savePlaylist();
		}

		// The sync task is cancelled before unbinding because it reads audioCacheService from its
		// background thread.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbind from the cache service
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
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

		// Invalidate references so they can be re-established
		trackTitleView = null;
		// Views are nulled so they are looked up again after the next start.
		seekBar = null;

		// Stop any refresh animation
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(
			int toolbarColor, int menuIconsColor) {
		// -1 means no swatch; otherwise the controls bar background takes the toolbar color.
		if (toolbarColor != -1) {
			// Retain color
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)
					findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(menuIconsColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Update colors of the music controls. */
	private void applyThemeColors(int menuIconsColor) {
		// The primary color comes from the given icon color, or from the toolbar theme when -1 is
		// passed; if the theme attribute is missing, it keeps its previous value.
		if (menuIconsColor == -1) {
			int attrResId = ThemeUtils.resolveThemeRes(
					this, R.attr.toolbar_theme);
			if (attrResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemeContext(this, attrResId));
			}
		}
		else {
			primaryColor = menuIconsColor;
		}
		// Initialize it as the same color
		secondaryColor = primaryColor;
		// The secondary color is derived from the primary through the toolbar theme when
		// available, otherwise equals it.
		int attrResId = ThemeUtils.resolveThemeRes(
				this, R.attr.toolbar_theme);
		if (attrResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemeContext(this, attrResId), primaryColor);
		}

		// Play button
		ImageView stub = findViewById(R.id.play);
		// Play, pause, previous, next and both times use the primary color; shuffle and repeat use
		// the secondary, which updateModeIcons later overrides for active modes.
		if (stub != null) {
			stub.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		stub = findViewById(R.id.pause);
		if (stub != null) {
			stub.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)
				findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		stub = findViewById(R.id.prev);
		if (stub != null) {
			stub.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		stub = findViewById(R.id.next);
		if (stub != null) {
			stub.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		stub = findViewById(R.id.indicator_shuffle);
		if (stub != null) {
			stub.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		stub = findViewById(R.id.indicator_repeat);
		if (stub != null) {
			stub.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView stub2 = (TextView)
				findViewById(R.id.time_total);
		if (stub2 != null) {
			stub2.setTextColor(primaryColor);
		}
	}

	/** A broadcast receiver for playlist manager events. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Swaps in the playlist the manager publishes and keeps the service and controls in step
		 * with it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// replacePlaylist is true when the service is bound and has no playlist, or one
			// isSameAs the current list; it is computed before the swap so it compares against the
			// old list.
			if ("com.NorveNia.Audio110190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the service free or playing the previous playlist?
				boolean replacePlaylist
						= !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));
				// Save state
				RepeatMode repeatMode = getRepeatMode();
				// Modes are read before the swap and copied onto the loaded list, so the file's
				// stored modes do not override the user's settings.
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist
						= Audio110190_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist already refers to newPlaylist here, so restorePlaylist compares the
					// service's list with the new one.
					restorePlaylist(playlist);

					// Update the list UI adapter
					refreshList();
					updateModeIcons();
					// A loaded list is saved back at once, with the modes just applied.
					savePlaylist();
					// A true replacePlaylist guarantees audioService is non-null.
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					// Update seek bar
					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.NorveNia.Audio110190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Static playlist - expand it
				expandPlaylist();
			}
			else if ("com.NorveNia.Audio110190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the service free or playing the previous playlist?
				boolean replacePlaylist
						= !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist
						= Audio110190_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylist(playlist);

					refreshList();
					updateModeIcons();

					// The same handover as above; no save is needed because the manager was asked
					// to save after expanding.
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// Hide the refresh icon
				hideRefreshAction();
			}
			else if ("com.NorveNia.Audio110190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.NorveNia.Audio110190.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status must name a PlaylistStatus constant, otherwise valueOf throws; only
				// ERROR_EXPANDING stops the refresh spinner.
				String playlistStatus
						= intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

	/**
	 * Restore state after load new playlist.
	 */
	private void restorePlaylist(Playlist newPlaylist) {
		// Carries the service's position and state onto a freshly loaded list, then hands that
		// list to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist
					= audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the lists are compared.
				Playlist.resetCurrentPlaylist();
				// Callers have already set playlist to newPlaylist, so this asks whether the
				// service's list matches the new one; a different, unrelated list returns early
				// and keeps its own playback.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the item actually
					// playing; otherwise the item is searched in the new list, first as an item,
					// then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// Try just URI
								index = newPlaylist.indexOf(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// Example: the service plays item "b" but its index is stale; indexOf finds
					// "b" at 2 in the new list, which becomes current. -1 leaves the index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The list takes the service's playback state so rows show playing or paused
				// correctly.
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/** Will set the ringtone of the track at the selected index */
	private void setAsRingtone(int currentIndex, int ringtoneType) {
		// Do we have storage?
		if (isExternalStorageMounted()) {
			// Checks run in order: storage, playlist, item, live stream, then telephony for the
			// ringtone type; each failure shows a toast and stops.
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(currentIndex)
						? playlist.getItem(currentIndex) : null;
				if (item != null) {
					// A live stream has no file to use as a sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getMediaTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService gets the item, the playlist folder for resolving asset
					// paths, and the RingtoneManager type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getMediaTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/** Gets the singular media type label. */
	private String getMediaTypeLabel(int ringtoneType) {
		int resId;
		// Maps a RingtoneManager type to its label; any other value throws, and setAsRingtone
		// passes only the three types handled here.
		switch (ringtoneType) {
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

	/** Shows a permission explanation dialog. */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onButtonClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; back or
		// outside taps go to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, onButtonClickListener).
				setNegativeButton(android.R.string.cancel, onButtonClickListener).
				setOnCancelListener(onCancelListener).
				create().
				show();
	}

	/** Shows the play or pause button. */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible; pause shows only while playing and the
		// service is on this playlist.
		boolean isPlayingCurrent = (isPlaying
				&& isPlayingCurrentPlaylist());
		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrent) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Return true if this activity is playing the same playlist
	 * as the current service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds the same list, whether it is playing, paused or stopped.
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/** Whether settings may be written. */
	private void showRefreshAction() {
		// Expands the refresh item's action view as progress; before the menu exists it only marks
		// the request pending.
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			// Shown once the menu is created
			pending = true;
		}
		// onCreateOptionsMenu replays a pending request and onSaveInstanceState keeps it across
		// rotation.
		progressRefreshPending = pending;
	}

	/** Stops the refresh progress. */
	private void hideRefreshAction() {
		// Also clears the pending flag so a menu created later does not show the spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRefreshPending = false;
	}

	/** Update the seek bar button states. */
	private void updateSeekBar() {
		// Looked up on each call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// When not playing this playlist the bar is disabled and zeroed, the title shows no track,
		// any blink stops and the rows are redrawn.
		if (audioService == null
				|| !isPlayingCurrentPlaylist()) {
			// Disable progress bar
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTimeDisplay();
			// Update the list UI adapter
			RecyclerView.Adapter adapter
					= recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		// The seek bar range is the track duration, so progress values are positions in the same
		// unit.
		seekBar.setEnabled(true);
		// Is there a track?
		if (audioService.hasTrack()) {
			// The title is refreshed when the view was reset or still shows no title or the
			// no-track text.
			seekBar.setMax(audioService.getDuration());
			// There is no title?
			if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			// Get current position
			int position = audioService.getPosition();
			String timeText;
			if (position != -1) {
				seekBar.setProgress(position);
				timeText = TimeFormatter.format(position);
			}
			else {
				seekBar.setProgress(0);
				timeText = "0:00";
			}
			setCurrentTimeText(timeText);
			// Get the duration
			int duration = audioService.getDuration();
			setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

			// Playing?
			if (audioService.isPlaying()) {
				// Starts the once-a-second update chain of progressRunnable.
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
		else {
			seekBar.setProgress(0);
		}
		// Set seek bar drag listener after track info is reflected in seek bar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Only user drags seek, and only when the service plays this playlist; the time
				// text still follows the thumb.
				if (fromTouch && audioService != null) {
					// Only seek same playlist as service
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The buttons are set last, after the bar reflects the track.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/** Save the current playlist. */
	private void savePlaylist() {
		// Saves through the manager to the same JSON file that loadPlaylist reads.
		Intent updateIntent
				= new Intent("com.NorveNia.Audio110190.PlaylistManager.action.SAVE", null, this,
				Audio110190_PlaylistManager.class);
		updateIntent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME",
				"Audio110190_playlist.json");
		// The playlist is published with setSharedPlaylist before the service starts, the same
		// handoff expandPlaylist uses.
		Audio110190_PlaylistManager.setSharedPlaylist(
				playlist);
		startService(updateIntent);
	}

	/** Set total time text. */
	private void setTotalTimeText(String timeText) {
		// Looked up lazily; unlike the title view this field is not reset in onStop.
		if (totalTimeView == null) {
			totalTimeView = (TextView)
					findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/** Set current time text. */
	private void setCurrentTimeText(String timeText) {
		// Looked up lazily and kept, so the blink timer can toggle the same view.
		if (currentTimeView == null) {
			currentTimeView
					= (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/** Set the track title. */
	private void setTrackTitle(String title) {
		// statusText is stored even without a view, so onSaveInstanceState keeps the title across
		// rotation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView
					= (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Stops blinking and shows the current time. */
	private void showTimeDisplay() {
		// Forces the time visible after stopping the timer, so a pause blink never leaves it
		// hidden; nothing happens before the view is found.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** A broadcast receiver for set ringtone events. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.NorveNia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** A broadcast receiver for audio cache service messages. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** A broadcast receiver for audio service events. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles playback broadcasts from AudioService and updates the controls.
			String action = intent.getAction();
			// Showing our current playlist?
			if (!isPlayingCurrentPlaylist()) {
				// Events are ignored unless the service holds this screen's playlist.
				return;
			}
			// The state extra must name a PlaybackState constant, otherwise valueOf throws.
			if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
				String state
						= intent.getStringExtra("com.NorveNia.extra.STATE");
				intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
				// Preparing resets the time and shows the pause button; Playing refreshes the
				// whole bar; Paused switches to the play button and blinks the time.
				switch (PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeDisplay();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopping clears the title unless it already shows the no-track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showTimeDisplay();
						if (statusText != null
								&& !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						showTimeDisplay();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Update the list UI adapter
				RecyclerView.Adapter adapter
						= recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.NorveNia.extra.NOW_PLAYING_TEXT");
				// An empty text means nothing is playing; a stopped service blanks the title
				// unless it already shows no track.
				if (text == null || text.length() == 0) {
					// Show that nothing is playing
					text = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(
						getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.NorveNia.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.NorveNia.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the title line.
				String error = intent.getStringExtra(
						"com.NorveNia.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/** Brings the cache states of the playlist items up to date. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs off the main thread, walking the playlist to bring each cache entry's flag and
		 * state in line with the files on disk and with the service.
		 */
		Audio110190 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Fields are read straight from the activity, which must be set before execute().
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null) {
				// When caching is disabled every cached flag is cleared, because the file checks
				// below need storageAvailable.
				boolean storageAvailable = CachePrefs.isCacheEnabled();
				boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// With a bound service the loop also updates play states; without one only the
					// cached flags are checked.
					boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrent
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A cached entry whose file is gone, or whose caching is off,
								// loses its flag.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry that is not flagged gets the flag when
									// its file exists, or drops back to NONE.
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setItemFlag(uri, true);
									}
									else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the item is cacheable and not live.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!playingCurrent || !isCurrent)) {
									// PLAYING or STREAMING left on a row that is not the service's
									// current track becomes STOPPED.
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row is set to STREAMING, PLAYING or PAUSED; a stopped
							// current row is skipped.
							if (playingCurrent && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the cached flags are reconciled, by the same rules as
					// above.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A flagged entry with its file present needs no change.
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									cacheService.setItemFlag(uri, false);
								}
								else {
									// Only DOWNLOADED entries need checking when not flagged.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setItemFlag(uri, true);
									}
									else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn on the main thread only when something changed and the task was
			// not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
