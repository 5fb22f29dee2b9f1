/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService holds per-track download state. The playlist is either built at once from
 * resource arrays or, when expandable, obtained from a separate playlist-manager service that
 * loads, expands and saves it and answers with local broadcasts handled by
 * PlaylistManagerReceiver. Both services are bound from onStart and released in onStop, where the
 * three registered receivers are unregistered too. Service callbacks, the receivers and two timers
 * all write to the same playback views. Shuffle and repeat modes live in shared preferences and
 * are copied onto both the activity's and the service's playlists. Context-menu selections are
 * routed by group id to track info (dialog 3, then dialog 2), ringtone, notification or alarm
 * sound, sharing, and cache or playback commands.
 */
package com.NorveNia;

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
 * Serves as the click listener for its own control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter rows.
 */
public class Audio110193 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Variables
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	int themeIndex = -1;
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	/**
	 * bindPending keeps onStart from issuing a second playback bind, autoPlayPending asks
	 * updateAdapter or onServiceConnected to start track 0 once, and refreshPending remembers a
	 * progress request made before the refresh menu item existed.
	 */
	private boolean cacheBound, serviceBound, bindPending, playlistExpandable, autoPlayPending, activityRetained, startProgressWhenActionReady, needRefreshAction, ringtoneAllowed, notificationAllowed, alarmAllowed, shareAllowed, shareInMenu;
	private PlayerType playerType;
	/**
	 * Hold the menu group (1, 2 or 3) and the row of a sound request while a permission prompt or
	 * the settings screen is outstanding; -1 means nothing is pending.
	 */
	private int pendingRingtoneType, pendingTrackIndex;
	private final Handler handler;
	/**
	 * autoPlayTrack is the row to start once both the playlist and the playback service are ready,
	 * taken from the AutoPlayTrack intent extra; -1 means no request.
	 */
	private int displayRotation, autoPlayTrack;
	private ServiceConnection playbackConnection, cacheConnection;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton, pauseButton;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private SeekBar seekBar;
	private BlinkTimer blinkTimer;
	private boolean timeBlinkVisible = false;
	private Runnable progressUpdater;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Toast toast;
	private int accentColor, secondaryColor;
	private LocalBroadcastManager broadcastManager;
	private AdHolder pendingRequest;
	private CacheSyncTask cacheTask;
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * These fields feed dialog 2 and survive recreation through onSaveInstanceState. A non-null
	 * gettingTrackInfoItem marks a lookup that onPrepareDialog starts for dialog 3.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the lookup listener's error callback and compared by isNewUrl, so a live-stream
	 * URL that produced an error is not fetched again.
	 */
	volatile String lastCheckedUrl;
	boolean showingTrackInfo;

	// Methods
	public Audio110193() {
		super();
		// A value of -1 in the pending and autoplay fields means no request. Both colours start
		// equal and are replaced by applyToolbarColor, which onCreate calls.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		handler = new Handler();
		playerType = PlayerType.STREAM;
		displayRotation = -1;
		autoPlayTrack = -1;
		toast = null;
		accentColor = secondaryColor = -536870913;
		bindPending = serviceBound = false;
		ringtoneAllowed = notificationAllowed = alarmAllowed = false;
		shareAllowed = true;
		shareInMenu = true;
		// Each tick flips the current-time label between visible and invisible, so the time of a
		// paused track blinks. stopTimeBlink ends the blinking and leaves the label visible.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});
		// Reschedules itself every 1000 ms only while the service reports playing, so the chain
		// ends by itself on pause or stop. A position of -1 is shown as 0:00.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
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
		playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				updatePlaybackUi();
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
				// A non-empty service playlist that isSameAs this one replaces the local instance,
				// so the activity, the adapter and the service share one object. A differing
				// non-empty service playlist is left alone, and an empty or missing one is
				// replaced by this activity's playlist.
				if (playlist != null && audioService != null) {
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist != null && newPlaylist.size() != 0) {
						if (playlist.isSameAs(newPlaylist)) {
							playlist = newPlaylist;
							audioService.trackIndex = 0;
							audioService.prepare(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(newPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						audioService.prepare(false);
					}
					// Autoplay waits for this point because playTrack needs the service. A
					// specific row wins over the track-0 request, and both are cleared so each
					// runs only once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				updateModeIcons();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheBound = true;
				// Both file calls finish before the sync task starts, so CacheSyncTask reads the
				// cache after they have run.
				cacheService.changeCurrentFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio110193_cache.dat");
				// The rows' cache states are brought in line with the cache now that it is bound.
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio110193.this;
				cacheTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag and pendingRequest are reset here; cacheService itself is cleared
				// in onStop.
				cacheBound = false;
				pendingRequest = null;
			}
		};
	}

	/**
	 * Looks the view up once and keeps it; without a time_current view the call does nothing.
	 * setTotalTime and resetSeekBar follow the same pattern.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Forcing the label to VISIBLE matters because the blink may have stopped during its invisible
	 * phase.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Reuses one Toast object and only updates its text, instead of creating a toast per message;
	 * null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Progress is shown by expanding the refresh item's action view. When onCreateOptionsMenu has
	 * not yet found the item, refreshPending records the request, and onCreateOptionsMenu applies
	 * it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the title survives recreation and the
	 * no_track comparisons elsewhere see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	static private String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Negative positions are ignored before playTrack is called.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id selects the action in onContextItemSelected, and its item id carries
	 * the row position. Group 6 is track info and 1 is ringtone, offered only on devices with a
	 * phone radio. Groups 2 and 3 are notification and alarm sound, and 4 is share, each added
	 * only when allowed.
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
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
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
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Wires up the controls, restores saved state and chooses where the playlist comes from; the
	 * services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingOldTrackInfo;
		ViewStub stub;
		Display display;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio110193_activity_title);

		// With the inflated id set to View.NO_ID, the inflated root keeps whatever id its own
		// layout gives it. The control buttons are looked up only after inflation.
		stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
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
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Unlike the buttons, the list is used without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = ThemeColors.getAccentColor(this);
		}
		// Restores the state written by onSaveInstanceState. A pending lookup counts as an open
		// track-info dialog, which makes loadPlaylist below receive a maximum age of 0 instead of
		// one day.
		if (savedInstanceState != null) {
			showingOldTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOldTrackInfo;
			lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showingOldTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			// Some keys differ from field names: StartProgressWhenActionReady holds
			// refreshPending, and onSaveInstanceState writes the same keys.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingOldTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A row requested by the launching intent is played later, once the playlist and the
			// service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is idle, an expandable playlist is requested from it, and the reply
		// arrives in PlaylistManagerReceiver. Otherwise the playlist is built here from resource
		// arrays. If the manager is busy, its broadcast delivers the playlist, and only the flags
		// and the progress indicator are set here.
		if (!Audio110193_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio110193_track_types, R.array.Audio110193_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60000 ms is 86,400,000 ms, one day, and is sent as the maximum age. 0
				// is sent when a track-info dialog was showing or pending before recreation.
				loadPlaylist(!showingTrackInfo && !showingOldTrackInfo ? 24 * 60 * 60000L : 0L);
			} else {
				// Load playlist from internal resources.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = "Audio110193/playlist_23";
				expander = expander.fromResources(this, R.array.Audio110193_track_files, R.array.Audio110193_track_titles, R.array.Audio110193_track_descriptions, R.array.Audio110193_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getEffectiveShuffleMode();
				expander.repeatMode = getEffectiveRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		} else {
			// After recreation the expandable flags come from the saved state, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio110193_track_types, R.array.Audio110193_track_files);
			}
			if (Audio110193_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing -1 makes applyToolbarColor take the accent from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is
	 * fetched. This class closes dialog 3 with removeDialog, so each showDialog(3) builds it again
	 * and runs onPrepareDialog, which is where the lookup starts.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Clearing the flag stops onSaveInstanceState from recording the dialog as
						// open or saving its scroll position.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case 3:
				// Progress dialog while track info is being fetched
				ProgressDialog trackInfoDialog;
				trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup and forgets
						// its item, so it is not restored after recreation. With no task running,
						// the cancel itself is the only thing that closes the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							Audio110193.this.removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		MenuItem shareItem;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Show the share action in the toolbar.
		if (shareInMenu) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable playlists. Keeping refreshMenuItem lets
		// the progress helpers toggle its action view, and a request made before the menu existed
		// is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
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

	/**
	 * Cancels an outstanding track-info lookup and forgets its item; the service bindings
	 * themselves are released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		StringBuilder trackInfo;
		String trackText;
		AudioItem currentItem;
		String shareText;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll row is saved first, so updateAdapter can restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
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
			// Prefers the service's now-playing text, skipping the no_track placeholder, followed
			// by the URI of a remote item. Without a loaded track it describes this playlist's
			// current item. With nothing to say, it shares listening_to filled with the theme
			// name.
			case R.id.share:
				trackInfo = new StringBuilder();
				if (audioService != null && audioService.hasTrack()) {
					trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
						trackInfo.append(getString(R.string.listening_to, trackText));
					}
					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackInfo.length() > 0) {
							trackInfo.append(' ');
						}
						trackInfo.append(currentItem.uri);
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo.append(formatTrackText(playlist.getCurrentItem()));
				}
				trackText = trackInfo.toString();
				if (trackText.length() == 0) {
					shareText = getString(R.string.listening_to, ThemeColors.getThemeName(this, themeIndex));
				} else {
					shareText = trackText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			// Both shuffle entries apply the mode and then return false, so the superclass also
			// sees the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Stop is sent as an intent carrying the action name the service provides, not as a
			// direct method call.
			case R.id.stop:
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
	 * Saves the list scroll position and the playlist position each time the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		activityRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView titleText;
		TextView artistText;
		TextView albumText;
		TextView yearText;
		TextView shoutcastText;
		TextView descriptionText;
		View labelView;
		View lineView;

		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Nothing is filled unless showingTrackInfo is set. Each field's heading, divider
				// line and text are shown together when the value is non-empty and hidden together
				// otherwise, so an empty field leaves no blank row.
				if (showingTrackInfo && trackInfoView != null) {
					titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					labelView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog lays out its text.
							// The offset is the one saved in onSaveInstanceState, or 0 after
							// updateTrackInfoViews, and it is applied only when a description is
							// present.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// Starts the lookup that suits the item: a metadata fetch for live streams, an
				// asset task on an opened file descriptor for assets, and a stream info task for
				// other items. Each result comes back through a listener or callback that holds
				// this activity and the item.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live url that failed before, and is stored in lastCheckedUrl, is not
						// fetched again. Its info is shown at once without stream stats.
						if (isNewUrl(item.uri)) {
							gettingTrackInfoItem = item;
							MetadataFetchTask statusTask = new MetadataFetchTask(new TrackInfoLoadListener(this, item));
							trackInfoTask = statusTask;
							statusTask.execute(new String[]{item.uri});
						} else if (handler != null) {
							handler.post(new ClearTrackInfoRunnable(this, item));
						}
					} else {
						gettingTrackInfoItem = item;
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(new AudioItemTrackInfoCallback(this, item));
							trackInfoTask = assetTask;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens the uri as it is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								// openFd fails for assets stored compressed, and the catch below
								// handles it. The dialog swap is posted because this code runs
								// while the dialog is still being prepared.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new ClearTrackInfoRunnable(this, item));
								}
							}
						} else {
							StreamInfoTask tagTask = new StreamInfoTask(new AudioItemTrackInfoCallback(this, item));
							trackInfoTask = tagTask;
							tagTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item there is nothing to fetch, so the dialog is removed again
					// through the handler.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Item ids carry the row position set in onCreateItemContextMenu, and group ids pick the
	 * action. Every known group returns true, while unknown groups and items with id -1 go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId;
		boolean changed;
		int groupId;
		AudioItem currentItem;
		Intent intent;
		Intent cacheIntent;
		String trackInfo;
		String shareText;
		Intent shareIntent;

		itemId = item.getItemId();
		if (itemId != -1) {
			groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 need WRITE_SETTINGS. With it granted the sound is set at once;
				// otherwise the user is asked first, and the type and row wait in the pending
				// fields.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setTrackAsSound(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setTrackAsSound(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setTrackAsSound(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						shareIntent = null;
						if (playlist != null) {
							currentItem = playlist.getItem(itemId);
							if (currentItem != null) {
								trackInfo = formatTrackText(currentItem);
								if (trackInfo.length() == 0) {
									shareText = getString(R.string.listening_to, ThemeColors.getThemeName(this, themeIndex));
								} else {
									shareText = trackInfo;
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Remembering the item and showing dialog 3 is enough, because onPrepareDialog
				// starts the lookup.
				case 6:
					if (playlist != null) {
						currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							gettingTrackInfoItem = currentItem;
							showDialog(3);
						}
					}
					break;
				// Download-then-play for a cacheable, non-live track. A play PendingIntent carries
				// the row, the playlist id, the manager prefix, the title if it has one, and a
				// second PendingIntent that loads the saved playlist JSON. It is passed to the
				// cache service as the autoplay intent, by a direct call when the cache is bound
				// or by a DOWNLOAD intent otherwise.
				case 11:
					if (playlist != null) {
						currentItem = playlist.getItem(itemId);
						if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
							// The system treats PendingIntents that differ only in extras as the
							// same, so the request codes from IdGenerator.next() are what keep
							// them apart.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = currentItem.title;
							intent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.NorveNia.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.NorveNia.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", Audio110193_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.NorveNia.extra.TITLE", title);
							}
							Intent loadIntent = Audio110193_PlaylistManager.createLoadIntent(this, "Audio110193_playlist.json");
							intent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (playIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(currentItem.uri, false, true, playIntent);
								} else {
									cacheIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.NorveNia.extra.FROM_URI", currentItem.uri);
									cacheIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", playIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only, with AUTOPLAY false when the request goes through an intent.
				case 12:
					if (playlist != null) {
						currentItem = playlist.getItem(itemId);
						if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(currentItem.uri);
							} else {
								cacheIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.NorveNia.extra.FROM_URI", currentItem.uri);
								cacheIntent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the selection is consumed
				// and nothing happens.
				case 13:
					if (playlist != null && cacheService != null) {
						currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							cacheService.cancelDownload(currentItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case 16:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.trackIndex = 0;
						audioService.prepare(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.trackIndex = 0;
						audioService.prepare(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// When the row is the current track of the service's playlist, playback seeks to
				// 0. The row's cache item limit is set to 0 whenever the cache is bound, and the
				// list is redrawn only if one of these happened.
				case 18:
					if (audioService != null && playlist != null) {
						changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.trackIndex = 0;
							audioService.prepare(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemLimit(playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemLimit(playlist.getUri(itemId), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deleting works through a direct call when the cache is bound and through a
				// DELETE intent otherwise.
				case 19:
					if (playlist != null) {
						currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(currentItem.uri);
							} else {
								cacheIntent = new Intent("com.NorveNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.NorveNia.extra.FROM_URI", currentItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Each time the menu opens, the submenu entry matching the effective mode is checked, and the
	 * saved preference comes first.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		int id;
		MenuItem menuItem;
		Playlist.RepeatMode repeatMode;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu groups passed by setTrackAsSound. Groups 1, 2 and 3 map to sound
	 * types 1, 2 and 4, the same mapping as the direct path. The pending fields are cleared
	 * whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, 4);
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
	 * For expandable playlists this reads the manager's stored status. EXPANDED leads to a new
	 * expansion and SAVED to a load with the one-day maximum age, while any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		PlaylistStatus status;

		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			status = Audio110193_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60000L);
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
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		View scrollView;

		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastCheckedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while dialog 2 is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the receivers, and is undone step by step in onStop.
	 */
	@Override
	public void onStart() {
		IntentFilter stateFilter;
		IntentFilter setRingtoneFilter;
		IntentFilter managerFilter;

		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending stays true from the bind request until onStop releases a connected service,
		// so onStart does not request a second bind in between.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcast manager only if its field is null.
		// onStop unregisters it and clears the field, so the next onStart registers it again.
		if (audioReceiver == null) {
			stateFilter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.NorveNia.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, stateFilter);
			}
		}
		if (ringtoneReceiver == null) {
			setRingtoneFilter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.NorveNia.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			managerFilter = new IntentFilter("com.NorveNia.Audio110193.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.NorveNia.Audio110193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.NorveNia.Audio110193.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.NorveNia.Audio110193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.NorveNia.Audio110193.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, managerFilter);
			}
		}
		// Refreshes the controls now; onServiceConnected refreshes them again once the service is
		// bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio110193_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync task reads cacheService, which is cleared below, so the task is cancelled
		// first.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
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
		// The cached views are dropped so that later updates look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A title colour other than -1 becomes the background of the controls bar. The accent goes to
	 * applyToolbarColor, where -1 means the colour is taken from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int title, int accent) {
		LinearLayout controls;

		if (title != -1) {
			toolbarColor = title;
			controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v) {
		int id;

		if (v != null) {
			id = v.getId();
			// Play hands this playlist to the service and, through a service intent, starts it at
			// the playlist's current row, or row 0 without a playlist.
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
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local current row moves and the list is redrawn, and with no
				// playlist a toast is shown.
				if (isPlayingThisPlaylist()) {
					String action = audioService.getPreviousAction();
					Class<?> clazz = audioService.getClass();
					Intent intent = new Intent(action, null, this, clazz);
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					String action = audioService.getNextAction();
					Class<?> clazz = audioService.getClass();
					Intent intent = new Intent(action, null, this, clazz);
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				String message;
				switch (repeatMode) {
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds share text from the title, followed by the non-empty artist, album and year in
	 * parentheses, then the URI for remote items; with no title, only the URI is used. Example:
	 * title "Song", artist "Band", empty album and year "1999" give "Song (Band, 1999)", which is
	 * then placed in the listening_to string.
	 */
	private String formatTrackText(AudioItem item) {
		StringBuilder trackInfo;
		String text;
		String title, artist, album, year;
		boolean notBlankArtist, notBlankAlbum, notBlankYear;

		trackInfo = new StringBuilder();
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;
				notBlankArtist = artist != null && artist.length() > 0;
				notBlankAlbum = album != null && album.length() > 0;
				notBlankYear = year != null && year.length() > 0;
				trackInfo.append(title);
				if (notBlankArtist || notBlankAlbum || notBlankYear) {
					trackInfo.append(" (");
					if (notBlankArtist) {
						trackInfo.append(artist);
						if (notBlankAlbum) {
							trackInfo.append(", ").append(album);
						}
						if (notBlankYear) {
							trackInfo.append(", ").append(year);
						}
					} else if (notBlankAlbum) {
						trackInfo.append(album);
						if (notBlankYear) {
							trackInfo.append(", ").append(year);
						}
					} else if (notBlankYear) {
						trackInfo.append(year);
					}
					trackInfo.append(")");
				}
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo.append(' ');
					}
					trackInfo.append(item.uri);
				}
			} else {
				text = item.uri;
				if (text != null && text.length() > 0) {
					trackInfo.append(item.uri);
				}
			}
		}
		text = trackInfo.toString();
		return getString(R.string.listening_to, text);
	}

	/**
	 * Example: title "Radio" with description "Jazz" becomes "Radio", two line separators, then
	 * "Jazz"; an empty description leaves only "Radio". The stats block has one line each for
	 * status, current and total listeners, peak, maximum and bitrate. Artist, album and year are
	 * emptied so dialog 2 hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo result) {
		String separator = System.getProperty("line.separator");
		trackInfoTitle = result.getDescription().length() > 0 ? item.title + separator + separator + result.getDescription() : item.title;
		trackInfoShoutcast = new StringBuilder()
				.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.totalListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A live stream's status arrived: the info dialog shows it. The shared empty result, compared
	 * by identity, means the status could not be fetched, and a toast says so instead.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// The task and pending item are cleared first, so onSaveInstanceState no longer records a
		// lookup in progress.
		resetTrackInfo();
		prepareTrackInfo();
		if (handler != null) {
			if (result == null || result == StreamInfo.empty()) {
				handler.post(new TrackInfoErrorRunnable(this));
				return;
			}
			// The fields and showingTrackInfo are set before showDialog(2), because
			// onPrepareDialog fills the views only when that flag is true.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio110193.this.removeDialog(3);
					fillTrackInfo(item, result);
					updateTrackInfoViews();
					showingTrackInfo = true;
					Audio110193.this.showDialog(2);
				}
			});
		}
	}

	/** The lookup has finished, so there is no task left to cancel. */
	void resetTrackInfo() {
		trackInfoTask = null;
	}

	/** No lookup is pending any more, so none is restored after a rotation. */
	void prepareTrackInfo() {
		gettingTrackInfoItem = null;
	}

	/** The dialog's views show the new info from the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * A null URL counts as not new, so such a live item skips the fetch.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastCheckedUrl);
	}

	/**
	 * Setting a sound also needs external-storage write permission. When that permission is
	 * missing, the menu group becomes the request code, so onRequestPermissionsResult can finish
	 * the job. A rationale dialog is shown first when the system asks for one.
	 */
	private void setTrackAsSound(int type, int index) {
		String requestMessage;

		// Save info for permission request result
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				requestMessage = getString(R.string.file_save_permission_request);
				showChoiceDialog(requestMessage, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio110193.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Menu groups 1, 2 and 3 map to ringtone, notification and alarm types
			switch (type) {
				case 1:
					startSetRingtone(index, 1);
					break;
				case 2:
					startSetRingtone(index, 2);
					break;
				case 3:
					startSetRingtone(index, 4);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener handles both OK and Cancel and tells them apart by its which argument.
	 * Dismissing the dialog another way reaches the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Takes sound types 1, 2 and 4, not menu groups; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId;

		switch (type) {
			case 1:
				resourceId = R.string.ringtone;
				break;
			case 2:
				resourceId = R.string.notification_sound;
				break;
			case 4:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the row is
	 * valid, that the item is not a live stream and, for a ringtone (type 1), that a phone radio
	 * exists. A failed check shows a long toast; otherwise SetRingtoneService is started with the
	 * item, the playlist folder and the type.
	 */
	private void startSetRingtone(int index, int type) {
		String message;

		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						boolean hasPhoneService = hasPhoneService();
						if (!hasPhoneService && type == 1) {
							message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						String typeName = getRingtoneTypeName(type);
						message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads through the adapter rather than the playlist, and playTrack does nothing when this
	 * returns null.
	 */
	private AudioItem getItemByPos(int position) {
		AudioItem item;
		PlaylistAdapter adapter;

		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		} else {
			item = null;
		}
		return item;
	}

	private static boolean isStorageMounted() {
		String state;

		state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * A named preferences file. The scroll state in saveListState instead uses getPreferences,
	 * which is private to this activity class.
	 */
	private SharedPreferences getSettingsPreferences() {
		return getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * SHUFFLE keeps the current image and tints it with the accent colour; SEQUENTIAL resets the
	 * image and uses the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button;
		int color;

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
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
	 * Applies the mode to both the local and the service playlist and saves it with a synchronous
	 * commit. A toast is shown only for a non-empty message, so menu selections pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		Playlist currentPlaylist;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist is shuffled separately only when it does not match the local one,
		// so a shared playlist is not shuffled twice.
		currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !currentPlaylist.matches(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		prefs = getSettingsPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * With no stored value, SEQUENTIAL is returned. Enum.valueOf throws IllegalArgumentException
	 * if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs;
		Playlist.ShuffleMode shuffleMode;

		prefs = getSettingsPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		return shuffleMode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		prefs = getSettingsPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs;
		Playlist.RepeatMode repeatMode;

		prefs = getSettingsPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		return repeatMode;
	}

	/**
	 * The saved preference wins. The playlist and the service are consulted only when no
	 * preferences object is available, and SEQUENTIAL is the last fallback. getEffectiveRepeatMode
	 * works the same way with OFF.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		shuffleMode = loadSavedShuffleMode();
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

	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode;
		repeatMode = loadSavedRepeatMode();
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
	 * ONE_TRACK switches to the repeat-one image. OFF is tinted with the secondary colour, and
	 * both repeat modes with the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button;
		int color;

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot before SAVE
	 * starts. expandPlaylist uses the same slot, and PlaylistManagerReceiver reads it back.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.NorveNia.Audio110193.PlaylistManager.action.SAVE", null, this, Audio110193_PlaylistManager.class);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110193_playlist.json");
		Audio110193_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True when the service's playlist isSameAs this one, whatever the playback state.
	 * AudioServiceReceiver ignores broadcasts otherwise, and several controls act only in this
	 * case.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Pause is shown only when playing and the service's playlist is this one; play is shown in
	 * every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean thisPlaying;

		thisPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Copies duration and position from the service into the seek bar and time labels. When the
	 * service is unbound or on another playlist, the controls are reset to no_track with a
	 * disabled bar, no blinking and a redrawn list.
	 */
	private void updatePlaybackUi() {
		String text;
		int duration, position;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when none is shown yet or the
					// title is the no_track placeholder, so text set earlier, such as an error
					// message, is kept.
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
					setCurrentTime(text);
					duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					} else {
						text = "0:00";
					}
					setTotalTime(text);
					// Restarts the once-a-second progress chain, which stops itself when playback
					// ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A drag by the user seeks the service only while it plays this playlist; the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The receiver handles the reply: PLAYLIST_LOADED installs the playlist, and
	 * PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent;

		intent = new Intent("com.NorveNia.Audio110193.PlaylistManager.action.LOAD", null, this, Audio110193_PlaylistManager.class);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110193_playlist.json");
		intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * A builder given no tracks, only this activity's name, modes and owner, becomes the manager's
	 * current playlist. The resource array ids and the JSON file name are sent with the request,
	 * and SAVE_AFTER_EXPANDING is set. Progress stays visible until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistBuilder expander;

		intent = new Intent("com.NorveNia.Audio110193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio110193_PlaylistManager.class);
		expander = new Playlist.PlaylistBuilder(this);
		expander.name = "Audio110193/playlist_23";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio110193_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110193_track_files);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110193_track_titles);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110193_track_descriptions);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110193_track_types);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110193_playlist.json");
		intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Installs a newly delivered playlist in the service. A service playlist unrelated to the new
	 * one is left untouched, and when the service had none, the new one is installed without
	 * copying its state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		Playlist oldPlaylist;
		int trackIndex;

		if (audioService != null && newPlaylist != null) {
			oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.resetCurrentPlaylist();
				// Both callers assign newPlaylist to the playlist field before calling, so this
				// check compares the service's playlist with the new one. A match means a plain
				// replacement.
				if (!oldPlaylist.matches((Object)playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					trackIndex = oldPlaylist.getCurrentIndex();
					// When the old index no longer points at the playing item, the row is found in
					// the new playlist by item, then by URI. Example: old index 3 but the playing
					// item sits at 5 in the new list, so the new current row is 5; if nothing is
					// found, the row is left unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							trackIndex = newPlaylist.indexOf(playingItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(playingItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row.
	 */
	private void updateAdapter() {
		PlaylistAdapter adapter;

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio110193));
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		// An autoplay request starts only if the service is stopped, or paused on a different
		// playlist, so a paused track of this playlist is not restarted. Without a service or
		// playlist, the request is kept for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Marks the row as current in the local playlist even without a service. With a service and an
	 * adapter row, it installs this playlist in the service, prepares it and sends a play intent
	 * carrying the row.
	 */
	private void playTrack(int ipos) {
		AudioItem item;
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(ipos);
		}
		item = getItemByPos(ipos);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.prepare(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.NorveNia.extra.TRACK_INDEX", ipos);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound, a bind with the same intent is requested and the UI
			// refresh waits for onServiceConnected.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs;
		int index;

		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * When no row is fully visible (NO_POSITION), row 0 is stored. The player state and current
	 * row are written alongside it when a playlist exists.
	 */
	private void saveListState() {
		int firstPos;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (layoutManager != null) {
			firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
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
	 * Before API 23 there is no runtime check for WRITE_SETTINGS, so permission counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;

		if (Build.VERSION.SDK_INT < 23) {
			canWrite = true;
		} else {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * OK opens the system write-settings screen for the package with request code 50, and
	 * onActivityResult picks up from there. Cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		String requestMessage;

		pendingRingtoneType = type;
		pendingTrackIndex = index;
		requestMessage = getString(R.string.write_settings_permission_request);
		showChoiceDialog(requestMessage, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.NorveNia");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Only request 50 is handled here. With permission now granted and a request pending, the
	 * sound flow restarts and may still ask for storage permission; otherwise the pending request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setTrackAsSound(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having phone service, and only PHONE_TYPE_NONE means
	 * none. That case hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager phoneManager;

		phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Given -1, the accent becomes the toolbar theme's primary colour, and it is left unchanged
	 * when the theme attribute is missing. The secondary colour is the theme's secondary for that
	 * accent, or the accent itself. The play, pause, previous and next icons and the title and
	 * time labels take the accent; shuffle and repeat take the secondary colour until
	 * updateModeIcons retints them.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, theme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		this.secondaryColor = accentColor;
		int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, theme), accentColor);
		}
		ImageView playIndicator = findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevIndicator = findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIndicator = findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio110193_activity_title);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.NorveNia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Acts on the manager's replies: installs a loaded or expanded playlist, expands when loading
	 * failed, and ends refresh progress on expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action, status;
			boolean syncTrackPosition;
			Playlist newPlaylist;
			PlaylistStatus playlistStatus;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			action = intent.getAction();
			if ("com.NorveNia.Audio110193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service exists and either has no playlist or one that isSameAs the
				// current one, checked before the field is replaced. In that case the service is
				// pointed at the new playlist once more after syncing.
				syncTrackPosition = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// The saved modes replace whatever modes the delivered playlist carried.
				repeatMode = getEffectiveRepeatMode();
				shuffleMode = getEffectiveShuffleMode();
				newPlaylist = Audio110193_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateModeIcons();
					// A loaded playlist is saved back here. The expanded branch skips this because
					// the expansion was asked to save.
					savePlaylist();
					if (syncTrackPosition) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.NorveNia.Audio110193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.NorveNia.Audio110193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncTrackPosition = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				repeatMode = getEffectiveRepeatMode();
				shuffleMode = getEffectiveShuffleMode();
				newPlaylist = Audio110193_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateModeIcons();
					if (syncTrackPosition) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.NorveNia.Audio110193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.NorveNia.Audio110193.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, which is to end the refresh progress.
				// PlaylistStatus.valueOf throws on an unknown status name.
				status = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
				if (status != null) {
					playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action, result;
			AudioService.PlaybackState playbackState;
			int position;
			String error;

			action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so these controls
			// follow only this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
				result = intent.getStringExtra("com.NorveNia.extra.STATE");
				intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				playbackState = AudioService.PlaybackState.valueOf(result);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list, so the rows' play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					position = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While stopped, an incoming text is replaced by an
				// empty title, unless the title currently shown is the no_track placeholder.
				result = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
				if (result == null || result.length() == 0) {
					result = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						result = "";
					}
				}
				setTrackTitle(result);
			} else if ("com.NorveNia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.NorveNia.broadcast.ERROR".equals(action)) {
				error = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and reconciles each row's cache entry with the files on disk and with
	 * what the service is playing. It reads the activity's playlist, cache and service once at the
	 * start, and returns whether anything changed so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio110193 activity;

		@Override
		protected Boolean doInBackground(Void[] params) {
			boolean changed;
			boolean mayHaveStoredTracks;
			boolean canDownload;
			String url;
			CacheItem.CacheState state;
			CacheItem cacheItem;
			boolean matchedTrack;
			boolean sameAsPlaying;
			AudioItem currentItem;
			int size, i;

			changed = false;
			Playlist syncPlaylist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService service = activity.audioService;
			if (syncPlaylist != null && cache != null) {
				// When caching is off, rows marked cached are unmarked and DOWNLOADED rows fall
				// back to NONE. With caching on, only entries whose file is missing are changed
				// that way.
				mayHaveStoredTracks = CachePrefs.isCacheEnabled();
				canDownload = CachePrefs.isAutoDownloadEnabled();
				if (service != null) {
					sameAsPlaying = syncPlaylist.isSameAs(service.getPlaylist());
					// When another playlist is playing, sameAsPlaying is false, so no row is
					// treated as the current track below.
					currentItem = sameAsPlaying ? service.getCurrentItem() : AudioItem.empty();
					size = syncPlaylist.size();
					// isCancelled is checked for every row, so the cancel in onStop ends the loop
					// early.
					for (i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							url = item.uri;
							matchedTrack = item.isSameAs(currentItem);
							if (cache.containsItem(url)) {
								cacheItem = cache.getItem(url);
								if (cacheItem.cached) {
									if (!(mayHaveStoredTracks && fileExists(cache, cacheItem.fileName))) {
										cache.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (mayHaveStoredTracks && fileExists(cache, cacheItem.fileName)) {
										cache.setItemFlag(url, true);
									} else {
										cache.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								state = cacheItem.state;
								// Queued rows start downloading when auto-download is on. Rows
								// still marked PLAYING or STREAMING that are not the service's
								// current track become STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsPlaying || !matchedTrack)) {
									cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; in any other state it is left as it
							// is.
							if (sameAsPlaying && matchedTrack) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										cache.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (service.isPaused()) {
									cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only file presence is reconciled, and play states
					// are left unchanged.
					size = syncPlaylist.size();
					for (i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							url = item.uri;
							if (cache.containsItem(url)) {
								cacheItem = cache.getItem(url);
								if (cacheItem.cached) {
									if (mayHaveStoredTracks && fileExists(cache, cacheItem.fileName)) {
										continue;
									}
									cache.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (mayHaveStoredTracks && fileExists(cache, cacheItem.fileName)) {
										cache.setItemFlag(url, true);
									} else {
										cache.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (syncPlaylist != null) {
				AudioCacheService acs = cache;
			}
			return Boolean.valueOf(changed);
		}

		private boolean fileExists(AudioCacheService cache, String fileName) {
			return fileName != null && fileName.length() > 0 && new File(cache.getItemPath(fileName)).exists();
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			RecyclerView.Adapter adapter;

			// Results of a cancelled task are discarded. changed is not null because
			// doInBackground returns Boolean.valueOf.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Passes a loaded result on for display. Errors in categories -1 and -3 record the URL on
	 * the activity and show nothing.
	 */
	static final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
		final Audio110193 activity;
		final AudioItem item;

		TrackInfoLoadListener(Audio110193 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(StreamInfo result) {
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String urlLower, int errorCategory) {
			if (errorCategory == -3 
				|| errorCategory == -1) {
				activity.lastCheckedUrl = urlLower;
			}
		}
	}

	/**
	 * showTrackInfo posts this when no stream info came back; it closes the progress dialog and
	 * shows a long toast.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio110193 activity;

		TrackInfoErrorRunnable(Audio110193 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
