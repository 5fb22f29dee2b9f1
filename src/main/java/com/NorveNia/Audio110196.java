/*
 * Drives a screen that lists audio tracks and plays them through a bound AudioService, with play,
 * pause, previous, next, shuffle, repeat and a seek bar. The track list arrives in one of two
 * ways: onCreate builds it straight from resource arrays, or the Audio110196_PlaylistManager
 * service loads or expands it. That service answers with local broadcasts to
 * PlaylistManagerReceiver and hands the list over through its static current playlist. onStart
 * binds the audio and cache services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so service calls here are guarded for a null or unbound service. Playback changes
 * come back as broadcasts to AudioServiceReceiver, while shuffle and repeat modes live in a named
 * preferences file and are copied onto both the shown and the service's playlist.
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
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control views, and as row-click and row-context-menu
 * listener for the PlaylistAdapter it creates in refreshList.
 */
public class Audio110196 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Evaluates to the lowercased prefix plus the suffix; getEventName returns it.
	 */
	private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";
	private static boolean new_app_event = true;

	/**
	 * Passed to the playlist manager on every LOAD, EXPAND and SAVE request, and to
	 * createLoadIntent, so all of them work on the same stored playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio110196_playlist.json";
	/**
	 * Used as the builder name for every Playlist built in this activity, whether from resources
	 * or for expansion.
	 */
	private static final String PLAYLIST_KEY = "Audio110196/playlist_27";
	/**
	 * On cache-service connect the service is switched to CACHE_FILENAME and then given
	 * OLD_CACHE_FILENAME through mergeAndDelete, in that order.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String OLD_CACHE_FILENAME = "Audio110196_cache.dat";

	/**
	 * Intent extra keys shared with the audio, cache and playlist-manager services; the receiving
	 * services read them under these exact strings.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.NorveNia.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.NorveNia.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.NorveNia.extra.FROM_URI";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";

	/**
	 * Bundle keys for the onSaveInstanceState and onCreate round trip; the key names do not always
	 * match the fields, for example SAVED_PENDING_REFRESH stores refreshSpinning and
	 * SAVED_REQUIRE_REFRESH_ACTION stores needRefresh.
	 */
	private static final String SAVED_LAST_BAD_M3U_PATH = "LastBad7Html";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_PENDING_REFRESH = "StartProgressWhenActionReady";
	private static final String SAVED_REQUIRE_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Holds pendingItem as a Parcelable, so a track-info lookup that was running at rotation is
	 * started again in the new instance.
	 */
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * Keys in the activity's own getPreferences(0) file; saveListPosition writes all three, while
	 * restoreListPosition reads back only the list index.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_SAVED_PLAYER_STATE = "playerState";
	private static final String PREF_SAVED_CURRENT_TRACK = "currentTrack";

	/**
	 * Name of the separate preferences file that stores shuffle and repeat modes as enum names,
	 * read back with valueOf.
	 */
	private static final String APP_PREFS_NAME = "com.NorveNia.AudioActivity";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Managed dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The first three codes serve both as permission request codes and as the value kept in
	 * pendingRequestCode; the last one is the activity-result code of the system write-settings
	 * screen.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_SYSTEM_SETTINGS_IF_NEEDED = 50;

	// Context menu group ids
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * Group ids of row context-menu entries; the item id of each entry carries the playlist row
	 * index, and onContextItemSelected switches on the group to pick the action.
	 */
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * One checker shared by every instance; isParentReachable asks it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Mirrors the text last given to setTitleText, even when the title view was not found;
	 * compared with the no_track string to decide whether the title may be overwritten, and saved
	 * across rotation.
	 */
	private String statusText;

	/**
	 * Null until onServiceConnected and again after onDestroy; every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started on cache-service connect and cancelled in onStop before the cache service is
	 * unbound.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The inflated content of the track-info dialog, kept so onPrepareDialog and
	 * onSaveInstanceState can reach its child views.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog; showTrackInfo fills them, onPrepareDialog shows them, and
	 * onSaveInstanceState and onCreate carry them over rotation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item whose info is being fetched; non-null means a lookup is pending, which
	 * onPrepareDialog starts and which a rotation restarts.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask infoLoader;
	/**
	 * Compared with a live stream's uri in hasNewStatus; when equal, the stream's status is not
	 * fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist must come from the playlist manager instead of straight from
	 * resources; gates saving in onStop and reloading in onRestart.
	 */
	private boolean expandable;
	/**
	 * When true, track 0 is played as soon as both a playlist and the service exist; each place
	 * that acts on it clears it.
	 */
	private boolean pendingRefresh;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it then.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog should be showing; cleared by the dialog's OK button and by
	 * cancel.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdHolder pendingLoad;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int appTitleRes = -1;
	/**
	 * Both fields are -1 when no sound assignment is pending; pendingSoundType holds the playlist
	 * row index, not a RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors as soon as onCreate runs; controlColor is derived from it
	 * there.
	 */
	private int accentColor = 0xdfffffff;
	private int controlColor = 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Set when a bind to the audio service has been asked for, so onStart does not bind a second
	 * time before onServiceConnected sets serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * Gate both the context-menu entries and the matching handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;
	/**
	 * Toggled on each titleBlinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean receiverBlinkOn = false;

	/**
	 * Created with the activity, so it posts to the looper of the thread that builds the activity;
	 * used to run track-info dialog work.
	 */
	final private Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Row to play once playlist and service are both ready, taken from the starting intent's
	 * AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binds the UI to the audio service: reads it from the binder, refreshes the controls, and
	 * reconciles the two playlists.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceRef, whose get() can yield null, which
			// is why the code below checks audioService again.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Run before the playlist work so the seek bar, buttons and title reflect the
			// service's current state right away.
			updateSeekBar();
			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// Service is paused on this playlist, so resume blinking the time.
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			// If the service's non-empty playlist is the same as ours, the UI adopts the service's
			// object; if the service has none or an empty one, it gets ours; a different non-empty
			// service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSameAs(p)) {
						// Use the service's playlist object from now on.
						playlist = p;
						audioService.trackIndex = 0;
						audioService.prepare(false);
						PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (itemAdapter != null) {
							itemAdapter.setPlaylist(p);
						}
					}
				} else {
					// Service has no playlist yet: hand it ours and rewind.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.prepare(false);
				}
				// A requested autoplay row wins over pendingRefresh, and each is consumed here so
				// it runs only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// The stored modes may differ from what the icons showed before the service connected.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Binds the cache service, points it at the current cache file, folds in the old file, then
	 * starts CacheSyncTask to align cache records with this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.changeCurrentFile(CACHE_FILENAME);
			cacheService.mergeAndDelete(OLD_CACHE_FILENAME);
			// The rows' cache states are brought in line with the cache now that it is bound.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio110196.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Both cache references become stale once the service disconnects.
			pendingLoad = null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible, making the time blink
	 * while paused; stopTitleBlink stops it and leaves the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (receiverBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				receiverBlinkOn = !receiverBlinkOn;
			}
		}
	});
	/**
	 * Refreshes seek position and current time, then reposts itself after 1000 ms only while the
	 * service is still playing, so the loop ends on its own when playback stops or pauses.
	 */
	private Runnable seekRunnable = new Runnable () {
		@Override 
		public void run() {
			if (audioService != null) {
				SeekBar s = seekBar;
				if (s != null) {
					int index = audioService.getPosition();
					// A position of -1 means the service has no position; the time then reads
					// 0:00.
					if (index != -1) {
						s.setProgress(index);
						String currentTime = TimeFormatter.format(index);
						setCurrentTimeText(currentTime);
					} else {
						s.setProgress(index);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						s.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a row, for example title Song, artist A, no album, year 1999 gives
	 * Song (A, 1999); a remote item then gets a space and its uri appended, and an item with no
	 * title falls back to its uri alone.
	 */
	private String formatNowPlaying(AudioItem item) {
		String trackName = "";
		String s;

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";
					if (hasArtist) {
						s = s + artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasAlbum) {
						s = s + album;
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasYear) {
						s = s + year;
					}
					title = s + ")";
				}
				trackName = title;
				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		// Even an empty track name is wrapped in the listening_to string.
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Stores the pending request and row first, because the permission dialog and
	 * onRequestPermissionsResult finish the work later; when storage permission is already held,
	 * it sets the sound at once and clears the pending values.
	 */
	private void setSoundWithPermission(int requestCode, int item) {
		pendingRequestCode = requestCode;
		pendingSoundType = item;
		// Check if we have write permission
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
									message,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													// Reads pendingRequestCode rather than the
													// parameter, since the listener runs after the
													// dialog closes.
													ActivityCompat.requestPermissions(Audio110196.this,
																						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																						pendingRequestCode);
												break;

												// Cancel and any other button both clear the pending
												// request so no stale row is used later.
												case DialogInterface.BUTTON_NEGATIVE:
												default:
													pendingRequestCode = -1;
													pendingSoundType = -1;
												break;
											}
										}
									},
									new DialogInterface.OnCancelListener () {
										@Override
										public void onCancel(DialogInterface dialog) {
											pendingRequestCode = -1;
											pendingSoundType = -1;
										}
									}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													requestCode);
			}
		} else {
			// Permission is already granted
			switch (requestCode) {
				// Maps the request code onto the RingtoneManager sound type; an unknown code sets
				// nothing but still clears the pending values below.
				case REQUEST_SET_RINGTONE:
					setAsSound(item, RingtoneManager.TYPE_RINGTONE);
				break;

				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
				break;

				case REQUEST_SET_ALARM_SOUND:
					setAsSound(item, RingtoneManager.TYPE_ALARM);
				break;

			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}


	/**
	 * Asks the playlist manager service to load the stored playlist with the given age limit in
	 * milliseconds; the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.NorveNia.Audio110196.PlaylistManager.action.LOAD", null, this,
			Audio110196_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * Fills the dialog fields from the item and the optional stream status, then shows the dialog;
	 * the work is posted to handler so the dialog calls run on its looper.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Both null and the shared empty StreamInfo, compared by identity, mean no
					// status: only the title is shown.
					if (info != null && info != StreamInfo.empty()) {
						String sep = System.getProperty("line.separator");
						if (info.getDescription().length() > 0) {
							// With a description, the title gets two line separators and the
							// description appended, for example Radio, blank line, Live talk.
							infoTitle = item.title + sep + sep + info.getDescription();
						}
						else {
							infoTitle = item.title;
						}
						int code;
						code = info.online;
						// One line per status value, each from a format string: online or offline,
						// current and total listeners, peak, maximum and bitrate.
						infoShoutcast = getString((code != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							sep +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) +
							sep +
							getString(R.string.metadata_peak_listeners, info.peakListeners) +
							sep +
							getString(R.string.metadata_max_listeners, info.maxListeners) +
							sep +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = item.title;
						infoShoutcast = "";
					}
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					// Set before showDialog so onPrepareDialog fills the views instead of skipping
					// them.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
	 * a toast says so.
	 */
	static void handleStreamInfo(Audio110196 outer, AudioItem item, StreamInfo info) {
		// Identity check against the shared empty instance; on failure the loader and pending item
		// are dropped and the error message is posted instead of the dialog.
		if (info == StreamInfo.empty()) {
			outer.infoLoader = null;
			outer.pendingItem = null;
			outer.handler.post(new Audio110196_TrackInfoErrorRunnable(outer));
		} else {
			outer.showTrackInfo(item, info);
		}
	}

	// The lookup has finished, so there is no loader left to cancel.
	static void onTrackInfoFinished(Audio110196 outer) {
		outer.infoLoader = null;
	}

	// The dialog's views show the new info from the top.
	static void updateTrackInfoViews(Audio110196 outer) {
		outer.infoScrollY = 0;
	}

	// No lookup is pending any more, so none is restored after a rotation.
	static void resetTrackInfoRequest(Audio110196 outer) {
		outer.pendingItem = null;
	}

	/**
	 * SEQUENTIAL restores the plain shuffle drawable with the control color; SHUFFLE keeps the
	 * current drawable and tints it with the accent color; any other value gets the plain drawable
	 * with the control color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			Resources res = getResources();
			int color;
			switch (mode) {
				case SEQUENTIAL:
					icon.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = controlColor;
					break;
				case SHUFFLE:
					// Icon is filled with color when shuffle is on
					color = accentColor;
					break;
				default:
					icon.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the shown playlist, then to the service's playlist, updates the icon,
	 * stores the mode and optionally toasts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist l = playlist;
		if (l != null) {
			l.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
			// changes the mode field here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				l.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// Only shuffle service's playlist if it is different from the UI list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (!(l != null) || !p.matches(l))) {
				p.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences p2 = getPrefs();
		if (p2 != null) {
			SharedPreferences.Editor e = p2.edit();
			if (e != null) {
				// Stored as the enum name so loadShuffleMode can rebuild it with valueOf; commit
				// writes synchronously before returning.
				e.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat drawable in the control color, ONE_TRACK the repeat-one drawable
	 * in the accent color, and ALL_TRACKS the plain drawable in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			Resources res = getResources();
			int color;
			switch (mode) {
				case OFF:
					icon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = controlColor;
					break;
				case ONE_TRACK:
					icon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					// Icon is filled with color when repeat mode is on
					color = accentColor;
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					// This primary-color filter is replaced by the accent filter applied after the
					// switch.
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					icon.setColorFilter(color);
					// Icon is filled with color when repeat mode is on
					color = accentColor;
					break;
				default:
					icon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the shown playlist, the icon and the stored preference, in
	 * that order, and toasts only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences p = getPrefs();
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(PREF_REPEAT_MODE, repeatMode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back and outside touches that press no button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener returnListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, returnListener)
					.setNegativeButton(android.R.string.cancel, returnListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
	}
	/**
	 * Exactly one of play and pause is visible; pause shows only while playing and the service is
	 * on this activity's playlist, so playback of another list shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Update play/pause buttons
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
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
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file it maps to
	 * exists on disk.
	 */
	private boolean isCacheFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * False for a null path and for the path recorded in lastBadHtml; onPrepareDialog skips the
	 * status fetch for a live stream when this is false.
	 */
	private boolean hasNewStatus(String path) {
		return path != null && !path.equals(lastBadHtml);
	}

	/**
	 * Keeps the same pending fields as setSoundWithPermission; OK opens the system write-settings
	 * screen for this package, and onActivityResult resumes with code
	 * REQUEST_SYSTEM_SETTINGS_IF_NEEDED.
	 */
	private void requestWriteSettings(int requestCode, int item) {
		pendingRequestCode = requestCode;
		pendingSoundType = item;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent;
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											intent.setData(Uri.parse("package:com.NorveNia"));
											startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_IF_NEEDED);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
										default:
											pendingRequestCode = -1;
											pendingSoundType = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener () {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									pendingSoundType = -1;
								}
							}
		);
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist p) {
		// Does nothing without a service or playlist; when the service has no playlist yet, p is
		// handed over directly.
		if (audioService != null && p != null) {
			Playlist s = audioService.getPlaylist();
			if (s != null) {
				Playlist.resetCurrentPlaylist();
				// If the service plays other content that is still the same as p, the current row
				// is carried over: the service's own index when it still points at its current
				// item, otherwise a lookup of that item in p by item and then by uri.
				if (!s.matches(playlist)) {
					if (!s.isSameAs(p)) {
						// A service playlist that is neither matching nor the same as p is left
						// untouched.
						return;
					}
					int index = s.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(s.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = p.indexOf(item);
							if (index == -1) {
								index = p.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves p's current row as it was.
					if (p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto p before p replaces the service's
				// playlist, so the rows show it.
				p.state = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Reuses one Toast and only replaces its text, rather than creating a new toast each time;
	 * empty and null messages are ignored.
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
	 * A swatch of -1 means none was found, so the accent comes from the toolbar theme's primary
	 * color; controlColor is then derived from the accent through the theme's secondary color.
	 */
	private void applyThemeColors(int swatch) {
		if (swatch == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context ctx = ThemeUtils.getThemeContext(this, toolbarTheme);
				accentColor = ThemeUtils.getPrimaryColor(ctx);
			}
		} else {
			accentColor = swatch;
		}
		controlColor = accentColor;
		int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			Context ctx = ThemeUtils.getThemeContext(this, themeRes);
			controlColor = ThemeUtils.getSecondaryColor(ctx, accentColor);
		}
		// Play, pause, previous, next and the time and title texts take the accent color, while
		// shuffle and repeat take the control color.
		ImageView icon = findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(accentColor);
		}
		t = findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(accentColor);
		}
		icon = findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		t = findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(accentColor);
		}
	}
	/**
	 * Checks in order: mounted storage, a playlist, a valid row, not a live stream, and a phone
	 * for ringtones; only then hands the item, folder and type to SetRingtoneService, whose result
	 * comes back as a broadcast.
	 */
	private void setAsSound(int item, int type) {
		if (isStorageMounted()) {
			Playlist l = playlist;
			if (l != null) {
				AudioItem a = null;
				if (l.isValidIndex(item)) {
					a = l.getItem(item);
				}
				if (a != null) {
					if (a.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", a);
					intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", l.folder);
					intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and caches it; does nothing when the layout has no such view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the row current, then hands the playlist to the service, rewinds it and starts the
	 * play action for that row; without an adapter item or a service only the playlist's current
	 * row changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter r = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (r != null) {
			item = (AudioItem) r.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Important to rewind - otherwise triggers error downloading start of file
			audioService.trackIndex = 0;
			audioService.prepare(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// A null titleView makes updateSeekBar replace the title with the service's
			// now-playing text on its next run.
			titleView = null;
			// Binding with the play intent covers a service that is not bound yet; when bound, the
			// seek bar is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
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

	private static String getEventName() {
		return (EVENT_NAME);
	}
	/**
	 * Only the ringtone, notification and alarm types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundLabel(int type) {
		int result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = R.string.ringtone;
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = R.string.notification_sound;
			break;

			case RingtoneManager.TYPE_ALARM:
				result = R.string.alarm_sound;
			break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(result);
	}

	/**
	 * Records statusText even when no title view exists, so the text survives until the view is
	 * found.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	/**
	 * Publishes an empty playlist carrying the current modes as the manager's current playlist,
	 * then asks the manager to expand the four resource arrays and save the result; the reply
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.NorveNia.Audio110196.PlaylistManager.action.EXPAND", null,
			getApplicationContext(),  Audio110196_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.name = PLAYLIST_KEY;
		b.expandMode = Playlist.ExpandMode.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.ownerClassName = getClass().getName();
		Audio110196_PlaylistManager.setCurrentPlaylist(b.build());
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110196_track_files);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110196_track_titles);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110196_track_descriptions);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110196_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is stopped by the EXPANDED broadcast or by an ERROR_EXPANDING status.
		startRefreshSpin();
	}

	/**
	 * Creates the adapter on the first call and only swaps the playlist on later calls, restores
	 * the scroll position, then handles a pending autoplay row or pendingRefresh.
	 */
	private void refreshList() {
		RecyclerView r = recyclerView;
		if (r == null) {
			return;
		}
		RecyclerView.Adapter ar = r.getAdapter();
		if (ar == null) {
			// Make a new adapter instance and assign it to the view
			PlaylistAdapter itemAdapter = new PlaylistAdapter(
																this,
																this,
																this,
																playlist,
																R.layout.audio_list_row_audio110196);
			recyclerView.setAdapter(itemAdapter);
		} else {
			PlaylistAdapter p = (PlaylistAdapter) recyclerView.getAdapter();
			if (p != null) {
				p.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// If service is already paused and listening to the same playlist, don't restart it.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// If service is already paused and listening to the same playlist, don't restart it.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrackAt(0);
				}
			} else {
				// Neither request is pending, so there is nothing to clear.
				return;
			}
			pendingRefresh = false;
		}
	}
	/**
	 * A named file separate from the getPreferences(0) file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode always wins; the playlist, the service and OFF are consulted only when
	 * loadRepeatMode returns null, which needs getPrefs to return null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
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
		Playlist.ShuffleMode mode = loadShuffleMode();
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
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences p = getPrefs();
		if (p != null) {
			// A missing entry reads as OFF; valueOf throws if the stored name is not a RepeatMode
			// constant.
			String name = p.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences p = getPrefs();
		if (p != null) {
			// A missing entry reads as SEQUENTIAL; valueOf throws if the stored name is not a
			// ShuffleMode constant.
			String name = p.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}
	private void restoreListPosition() {
		// Mode 0 is the private per-activity file; a missing index scrolls to row 0.
		SharedPreferences p = getPreferences(0);
		if (p != null) {
			int listIndex = p.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		int listIndex;
		LinearLayoutManager lm = layoutManager;
		if (lm != null) {
			// -1 means no row is completely visible, such as in an empty list, and is stored as 0.
			listIndex = lm.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences p = getPreferences(0);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						// Playback state and current row are written along with the position, but
						// only when a playlist exists.
						e.putString(PREF_SAVED_PLAYER_STATE, playlist.state.name());
						e.putInt(PREF_SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * Gates UI updates from the service: its playlist must be the same as this activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 no special permission is needed, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks ringtone
		// entries and ringtone assignment.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present the action view is expanded now; without it, the request is
	 * remembered in refreshSpinning for onCreateOptionsMenu and saved across rotation.
	 */
	private void startRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Looks the seek bar up again each call, then either resets everything to a no-track state or
	 * copies duration, position, title and buttons from the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Also resets the controls when the service plays another playlist, and redraws the
			// rows so none shows as active.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter r = recyclerView.getAdapter();
				if (r != null) {
					r.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when there is none yet or
				// it reads no_track, so an error or status line is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getNowPlayingText());
				}
				String currentTime;
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);
				int duration = audioService.getDuration();
				String totalTime = "0:00";
				// A duration of -1 means unknown and shows 0:00.
				if (duration != -1) {
					totalTime = TimeFormatter.format(duration);
				}
				setTotalTimeText(totalTime);
				if (audioService.isPlaying()) {
					// Starts the once-per-second refresh loop in seekRunnable.
					seekBar.postDelayed(seekRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser filters out the setProgress calls made by this class; a drag seeks
					// only when the service is on this playlist, though the time text follows the
					// drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						String currentTime = TimeFormatter.format(progress);
						setCurrentTimeText(currentTime);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels through the manager's static current playlist, not the intent, so it
	 * must be set before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.NorveNia.Audio110196.PlaylistManager.action.SAVE", null, this,
			Audio110196_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio110196_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The blinker is stopped only when the time view is known, and the view is left visible.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative row index is ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Receives the audio service's local broadcasts and ignores all of them unless the service is
	 * on this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Updating UI when it's based on a different playlist is confusing!
				return;
			}

			if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.NorveNia.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf needs the state extra to name a PlaybackState constant; after any state
				// change the rows are redrawn.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing shows pause and zero progress at once, before playback really
					// begins.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Finds the seek bar if it was dropped in onStop; a title other than no_track
					// is blanked.
					case Stopped:
						SeekBar s = seekBar;
						if (s == null) {
							s = findViewById(R.id.seekbar);
							seekBar = s;
						}
						if (s != null) {
							s.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						String title = statusText;
						if (title != null && !title.equals(getString(R.string.no_track))) {
							title = "";
							setTitleText(title);
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused shows play and starts the time blinking; Playing and Preparing stop
					// the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter r = recyclerView.getAdapter();
				if (r != null) {
					r.notifyDataSetChanged();
				}
			} else if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
				SeekBar s = seekBar;
				if (s != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
					s.setProgress(position);
					String currentTime = TimeFormatter.format(position);
					setCurrentTimeText(currentTime);
				}
			} else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; once the service is stopped and the
				// title is not no_track, status updates blank it instead.
				if (text != null && text.length() != 0) {
					// Service keeps updating status while it winds down; keep the line clear once stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTitleText(text);
			} else if ("com.NorveNia.broadcast.TRACK_CHANGED".equals(action)) {
				// No action needed
			} else if ("com.NorveNia.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title; a null one leaves it.
				String message = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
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
	 * Registered in onStart for both actions; neither changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action needed
			} else if ("com.NorveNia.SetRingtoneService.ERROR".equals(action)) {
				// No action needed
			}
		}
	}
	/**
	 * Receives the playlist manager's local broadcasts and installs loaded or expanded playlists
	 * as the shown playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean useLast = true;
				// Decided before the playlist is replaced: false when there is no service, or when
				// the service holds a playlist that is not the same as the one shown so far.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					useLast = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list travels through the manager's static current playlist; the
				// stored repeat and shuffle modes override its own.
				Playlist loaded = Audio110196_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back at once; PLAYLIST_SAVED needs no handling.
					savePlaylist();
					if (useLast) {
						// Important to rewind - otherwise triggers error downloading start of file
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					// A service paused on this playlist resumes the time blinking.
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored to load, so the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean useLast = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					useLast = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio110196_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (useLast) {
						// Important to rewind - otherwise triggers error downloading start of file
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshSpin();
			} else if ("com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.NorveNia.Audio110196.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
				if (result != null) {
					// valueOf needs the status extra to name a PlaylistStatus; only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		Playlist l = playlist;
		if (l != null && l.isValidIndex(index)) {
			AudioItem item = l.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhone()) {
				contextMenu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_SYSTEM_SETTINGS_IF_NEEDED:
				// Returning here doesn't confirm the permission was granted, so check again.
				if (canWriteSettings()) {
					// Continues the assignment that waited for write-settings, which then still
					// needs storage permission.
					if (pendingRequestCode != -1 && pendingSoundType != -1) {
						setSoundWithPermission(pendingRequestCode, pendingSoundType);
					}
				} else {
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// All clicks from music_controls layout converge on this method.
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId;
			viewId = view.getId();
			Intent intent;
			// Hands the shown playlist to the service, rewinds it, and plays the playlist's
			// current row, or row 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// Important to rewind - otherwise triggers error downloading start of file
					audioService.trackIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list it steps; otherwise only the shown list's
				// current row moves and the rows are redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Step through the app's list without a playing service.
					playlist.previous();
					RecyclerView.Adapter r = recyclerView.getAdapter();
					if (r != null) {
						r.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Step through the app's list without a playing service.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter r = recyclerView.getAdapter();
					if (r != null) {
						r.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast each way.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 carries no row, so the menu item is left to super.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int category = item.getGroupId();
		Intent intent;
		switch (category) {
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// lookup.
			case MENU_GROUP_TRACK_INFO: {
				Playlist l = playlist;
				if (l != null) {
					AudioItem trackItem = l.getItem(index);
					if (trackItem != null) {
						pendingItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Assignment goes write-settings first, then storage permission, then setAsSound; each
			// step may stop to ask the user.
			case MENU_GROUP_SET_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_SET_RINGTONE, index);
					} else {
						requestWriteSettings(REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			}
			case MENU_GROUP_SET_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;
			}
			case MENU_GROUP_SET_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
					} else {
						requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
					}
				}
				break;
			}
			// Builds share text for the row with formatNowPlaying and falls back to a listening_to
			// line naming the app when that text is empty.
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					intent = null;
					String textContent;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							textContent = formatNowPlaying(selectedItem);
							if (textContent.length() == 0) {
								String appName = ThemeColors.getThemeName(this, appTitleRes);
								textContent = getString(R.string.listening_to, appName);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, textContent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Downloads a cacheable, non-live row and plays it when done: the play intent carries
			// the row, playlist id, manager prefix, title and a PendingIntent that reloads the
			// playlist file.
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// A fresh request code per PendingIntent keeps separate downloads from
						// sharing one PendingIntent, since equal intents with the same code would
						// be reused.
						int requestCode = IdGenerator.next();
						Playlist l = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, index);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (l != null) {
							playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", l.id);
						}
						playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX",
							Audio110196_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.NorveNia.extra.TITLE", title);
						}
						Intent loadIntent = Audio110196_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise an equivalent
							// DOWNLOAD intent starts the service.
							if (cacheService != null) {
								cacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
								intent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
								intent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// Same two routes as download-and-play, but without autoplay.
						if (cacheService == null) {
							intent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
							intent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.download(trackItem.uri);
						}
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache service; there is no intent route.
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_NOW: {
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_PAUSE: {
				// Acts only when the row is the service's current track on this playlist.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.trackIndex = 0;
					audioService.prepare(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.trackIndex = 0;
					audioService.prepare(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_RESTART: {
				// The current track is rewound to 0 and its cache limit reset; another row only
				// has its cache limit reset, which needs the cache service; the rows are redrawn
				// when anything changed.
				boolean cacheChanged = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.prepare(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemLimit(playlist.getUri(index), 0);
						}
						cacheChanged = true;
					} else if (cacheService != null) {
						cacheService.setItemLimit(playlist.getUri(index), 0);
						cacheChanged = true;
					}
					if (cacheChanged) {
						RecyclerView.Adapter r = recyclerView.getAdapter();
						if (r != null) {
							r.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the row's cached copy, directly or through a DELETE intent to the cache
			// service.
			case MENU_GROUP_DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.NorveNia.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(trackItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio110196_activity_title);
		// Inflates the music controls stub; an inflated id of NO_ID keeps the id the layout gives
		// its root.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null)  {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up once and kept, and every control sends its clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton i = findViewById(R.id.prev);
		if (i != null) {
			i.setOnClickListener(this);
		}
		i = findViewById(R.id.next);
		if (i != null) {
			i.setOnClickListener(this);
		}
		i = findViewById(R.id.indicator_shuffle);
		if (i != null) {
			i.setOnClickListener(this);
		}
		i = findViewById(R.id.indicator_repeat);
		if (i != null) {
			i.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Improves performance when you know changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// Create a LinearLayoutManager to manage laying out the list items.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appTitleRes == -1) {
			appTitleRes = ThemeColors.getAccentColor(this);
		}
		boolean showingInfo = false;
		// showingInfo also becomes true when a lookup was pending, so the playlist reload below
		// uses a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = showingInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_M3U_PATH);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				showingInfo = true;
			}
			infoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(SAVED_PENDING_REFRESH);
			needRefresh = savedInstanceState.getBoolean(SAVED_REQUIRE_REFRESH_ACTION);
			expandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// When the manager is idle, an expandable list is loaded from its stored file, while any
		// other list is built from the resource arrays and shown at once.
		if (!Audio110196_PlaylistManager.isLoadingOrExpanding(this)) {
			expandable = Playlist.isExpandable(this, R.array.Audio110196_track_types, R.array.Audio110196_track_files);
			if (expandable) {
				needRefresh = true;

				// One day by default, 0 while the info dialog or a lookup is being restored.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || showingInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.name = PLAYLIST_KEY;
				Playlist.PlaylistBuilder loaded = b.fromResources(this, R.array.Audio110196_track_files,
					R.array.Audio110196_track_titles, R.array.Audio110196_track_descriptions,
					R.array.Audio110196_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// The manager is busy, so this instance waits for its broadcast, restoring only the
			// refresh flags on a fresh start and the spinner if an expansion is running.
			if (savedInstanceState == null) {
				expandable = Playlist.isExpandable(this, R.array.Audio110196_track_types, R.array.Audio110196_track_files);
				needRefresh = expandable;
			}
			if (Audio110196_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is recorded once at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater i = LayoutInflater.from(this);
				trackInfoView = i.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				dialog = b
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
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
					})
					.create();
			break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup and clears the pending
				// item so a rotation does not restart it.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (infoLoader != null) {
							infoLoader.cancel(true);
							infoLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater i = getMenuInflater();
		i.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInToolbar) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				// Resume the spinner requested before the menu existed.
				startRefreshSpin();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(i, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Stores the scroll position before the list is rebuilt so it can be restored
				// afterwards.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				// Without a playlist the repeat items stay unhandled and go to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				// Prefers the service's now-playing text plus the uri of a remote item, then the
				// shown list's current row, then a listening_to line naming the app.
				String textContent = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, trackName);
						textContent += trackName;
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (textContent.length() > 0) {
							textContent += " ";
						}
						textContent += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					textContent = formatNowPlaying(playlist.getCurrentItem());
				}
				if (textContent.length() == 0) {
					String appName = ThemeColors.getThemeName(this, appTitleRes);
					textContent = getString(R.string.listening_to, appName);
				}
				Intent dataIntent = new Intent(android.content.Intent.ACTION_SEND);
				dataIntent.setType("text/plain");
				dataIntent.putExtra(android.content.Intent.EXTRA_TEXT, textContent);
				startActivity(dataIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// handled stays false here, so the shuffle items also reach
				// super.onOptionsItemSelected.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so the position survives leaving the screen.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;
					tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
					}
					View title = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, line and text are shown only when its text is
					// non-empty and hidden otherwise; the same pattern repeats for each section
					// below.
					if (infoArtist != null && infoArtist.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					title = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					title = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					title = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					title = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so the scroll applies after the ScrollView has laid out
								// the new text.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = pendingItem;
				if (item != null) {
					// Non-live items get an asset or stream lookup; a live stream gets a status
					// fetch unless its uri matches lastBadHtml, in which case the dialog shows
					// without status.
					if (!item.type.isLiveStream()) {
						pendingItem = item;
						Audio110196_TrackInfoListener l = new Audio110196_TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(l);
							infoLoader = assetTask;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets may live in a per-playlist folder.
								if (folder != null && !"".equals(folder)) {
									// For example, folder music and uri a.mp3 open the asset
									// music/a.mp3.
									path = folder + "/" + path;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException ex) {
								ex.printStackTrace();
								infoLoader = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio110196_ItemInfoRunnable(this, item));
								}
							}
						}
						else {
							StreamInfoTask streamTask = new StreamInfoTask(l);
							infoLoader = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					} else {
						if (hasNewStatus(item.uri)) {
							pendingItem = item;
							Audio110196_StreamInfoListener l = new Audio110196_StreamInfoListener(this, item);
							MetadataFetchTask fetchTask = new MetadataFetchTask(l);
							infoLoader = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
				}
				else {
					// No pending item, for example after the lookup was cancelled, so the error
					// runnable is posted.
					if (handler != null) {
						handler.post(new Audio110196_TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu sub;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				int itemId;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
					break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
					break;
				}
				item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (expandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio110196_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Set when the instance is kept across a configuration change; onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		AudioItem item = pendingItem;
		if (item != null) {
			savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, item);
		}
		savedInstanceState.putString(SAVED_LAST_BAD_M3U_PATH, lastBadHtml);
		savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				infoScrollY= scroller.getScrollY();
				savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, infoTitle);
		savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, infoAlbum);
		savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, infoArtist);
		savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, infoYear);
		savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, infoShoutcast);
		savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, infoDescription);
		savedInstanceState.putBoolean(SAVED_PENDING_REFRESH, refreshSpinning);
		savedInstanceState.putBoolean(SAVED_REQUIRE_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, expandable);
		savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
			filter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
			filter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
			filter.addAction("com.NorveNia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.NorveNia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.NorveNia.Audio110196.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}
	@Override
	public void onStop() {
		super.onStop();
		if (expandable) {
			boolean expanding = Audio110196_PlaylistManager.isSavingOrExpanding(this);
			if (!expanding) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Cleared so the next onStart binds again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		stopRefreshSpin();
	}

	@Override
	protected void onToolbarSwatchReady(int mainSwatch, int visibleSwatch) {
		if (mainSwatch != -1) {
			toolbarColor = mainSwatch;
			LinearLayout v = findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(visibleSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio110196_activity_title);
	}

	/**
	 * Runs in the background to bring the cache records for each row in line with the files on
	 * disk and the service's playback, returning true when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio110196 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;
			final AudioCacheService cache = activity.cacheService;
			if (activity.playlist != null && cache != null) {
				boolean allowCache = CachePrefs.isCacheEnabled();
				boolean allowDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() stands in for
					// the current item, so no row of this list counts as currently playing.
					AudioItem s = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentlyPlaying = item.isSameAs(s);
							// A kept item is unflagged when caching is off or its file is gone; a
							// downloaded but unflagged item is flagged when the file exists and
							// caching is on, and reset to NONE otherwise.
							if (cache.containsItem(uri)) {
								CacheItem c = cache.getItem(uri);
								if (c.cached) {
									// Unflag kept items whose file is gone or caching is off.
									if (!(allowCache && isFilePresent(cache, c.fileName))) {
										cache.setItemFlag(uri, false);
										result = true;
									}
								} else if (c.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCache && isFilePresent(cache, c.fileName)) {
										cache.setItemFlag(uri, true);
									} else {
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState p = c.state;
								// Queued rows start downloading when auto-download is on; PLAYING
								// or STREAMING rows that are not the service's current track are
								// set to STOPPED.
								if (allowDownload && p == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								} else if ((p == CacheItem.CacheState.PLAYING || p == CacheItem.CacheState.STREAMING)
									&& (!sameList || !currentlyPlaying)) {
									// Only the track the service is actually playing may stay active.
									cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current row's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged in any other
							// state.
							if (sameList && currentlyPlaying) {
								CacheItem.CacheState c;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										c = CacheItem.CacheState.STREAMING;
									} else {
										c = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									c = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								cache.setItemStatus(uri, c);
								result = true;
							}
						}
					}
				} else {
					// Without a service only the cached flags and downloaded states are checked;
					// play states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cache.containsItem(uri)) {
								CacheItem e = cache.getItem(uri);
								if (e.cached) {
									if (allowCache && isFilePresent(cache, e.fileName)) {
										continue;
									}
									cache.setItemFlag(uri, false);
								} else {
									if (e.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCache && isFilePresent(cache, e.fileName)) {
										cache.setItemFlag(uri, true);
									} else {
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		private boolean isFilePresent(AudioCacheService cache, String path) {
			// Empty and null names count as absent; otherwise the cache service maps the name to a
			// path.
			return path != null && path.length() > 0 && new File(cache.getItemPath(path)).exists();
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Rows are redrawn only when the task was not cancelled and some record changed.
			Boolean b = (Boolean) result;
			if (!isCancelled() && b && activity.recyclerView != null) {
				RecyclerView.Adapter r = activity.recyclerView.getAdapter();
				if (r != null) {
					r.notifyDataSetChanged();
				}
			}
		}
	}
}
