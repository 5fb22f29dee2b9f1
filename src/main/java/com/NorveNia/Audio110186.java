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
 * Activity that shows an audio playlist together with the player controls.
 */
public class Audio110186 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean initialLoad = true;		

	/** The color applied to the toolbar. */
	private int toolbarColor;

	/** The text that appears in the track title field. */
	private String statusText;

	/** The local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** The <code>AudioService</code> binder. */
	private AudioService audioService;

	/** The <code>AudioService</code> broadcast receiver. */
	private AudioServiceReceiver audioServiceReceiver;

	/** The <code>AudioCacheService</code> binder. */
	private AudioCacheService audioCacheService;

	/** <code>true</code> if bound to the <code>AudioCacheService</code>. */
	private boolean cacheBound;

	/** The <code>SetRingtoneService</code> broadcast receiver. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** The <code>PlaylistManager</code> broadcast receiver. */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/** <code>true</code> if we're in the process of binding the <code>AudioService</code>. */
	private boolean serviceBinding;

	/** The <code>CacheSyncTask</code> that works to sync the cache information with the audio service and the playlist. */
	private CacheSyncTask cacheSyncTask;

	/** The track information view. */
	private View trackInfoView;
	
	private static final int PERM_RING = 1;
	private static final int PERM_NOTIFICATION = 2;
	private static final int PERM_ALARM = 3;
	private static final int SETTINGS_WRITE = 50;

	/** The permission request in progress. */
	private int pendingPermissionRequest = -1;
	
	/** The track index for the permission request in progress. */
	private int pendingTrackIndex = -1;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_INFO = 3;
	
	/** The scroll position of the track info dialog. */
	int trackInfoScrollY;

	/** The title for the track info dialog. */
	String trackInfoTitle;
	
	/** The album for the track info dialog. */
	String trackInfoAlbum;
	
	/** The artist for the track info dialog. */
	String trackInfoArtist;
	
	/** The year for the track info dialog. */
	String trackInfoYear;
	
	/** The Shoutcast information for the track info dialog. */
	String trackInfoShoutcast;
	
	/** The description for the track info dialog. */
	String trackInfoDescription;
	
	/** The track we are getting information about, kept so the dialog can be recreated while still getting information. */
	AudioItem pendingItem;

	/** The task that gets the track information. */
	TrackInfoTask infoTask;
	
	/** The last stream address that caused an error. */
	volatile String lastBadHtml;

	/** <code>true</code> if the playlist can be expanded. */
	private boolean playlistExpandable;

	/** <code>true</code> to play the first track once the playlist and the service are ready. */
	private boolean refreshPending;

	/** <code>true</code> if retaining the activity instance. */
	private boolean retainingInstance;
	
	/** <code>True</code> if showing the track information dialog. */
	boolean showingTrackInfo;

	/** The list of tracks. */
	protected RecyclerView recyclerView;
	
	/** The <code>RecyclerView.LayoutManager</code>. */
	protected LinearLayoutManager layoutManager;

	/** The station ID to use in share text. */
	int stationId = -1;

	/** The refresh menu item. */
	private MenuItem refreshMenuItem;

	/** <code>true</code> to start the refresh animation when the menu is created. */
	private boolean startProgressWhenReady;

	/** <code>true</code> if the refresh action is shown in the menu. */
	private boolean needRefreshAction;

	/** The playlist currently on display. */
	private Playlist playlist;

	/** The pending cache request. */
	private AdHolder cacheRequest;

	/** The <code>SeekBar</code> that displays audio position within the current track. */
	private SeekBar seekBar;
	
	/** The text field for the current time in a track. */
	private TextView currentTimeText;
	
	/** The text field for the total time in a track. */
	private TextView totalTimeText;
	
	/** The text field for the current track title. */
	private TextView trackTitleText;

	/** The play and pause buttons. */
	private ImageButton playButton, pauseButton;

	/** The type of the player, read from the podcast preferences. */
	private PlayerType playerType = PlayerType.STREAM;

	/** The current toast. */ 
	private Toast toast = null;

	/** The accent color. */
	private int accentColor = -536870913;

	/** The secondary color. */
	private int secondaryColor = -536870913;
	
	/** The <code>AudioService</code> connection state. */
	private boolean serviceBound = false;

	/** <code>true</code> if the files can be used as ringtones. */
	private boolean ringtoneEnabled = false;
	
	/** <code>true</code> if the files can be used as notification sounds. */
	private boolean notificationEnabled = false;
	
	/** <code>true</code> if the files can be used as alarm sounds. */
	private boolean alarmEnabled = false;

	/** <code>true</code> if the context menu share item is enabled. */
	private boolean shareEnabled = true;

	/** <code>true</code> if the share toolbar action is enabled. */
	private boolean shareActionEnabled = true;

	/** <code>true</code> if the blinking time field is shown on the next tick. */
	private boolean titleVisible = false;

	/** The main queue. */
	private final Handler handler = new Handler();

	/** The current display rotation. */
	private int displayRotation = -1;

	/** A specific track to play on startup, or <code>-1</code>. */
	private int autoPlayTrack = -1;

	/** The <code>AudioService</code> connection. */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// bring the UI in line with the current service state even if there are no broadcasts
			updatePlayerControls();

			// The service may already be paused when we bind, and no state broadcast will arrive
			// for that, so the blink must be started here.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			
			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with ours; a matching one is
				// adopted instead, so the service and the list keep sharing one instance and its
				// current index.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.prepare(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// The service's instance replaces the local one so both observe the same
					// current index and state; the adapter must then be pointed at it too.
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.prepare(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				
				// A track requested by the launching intent wins over a pending refresh; both
				// flags are cleared so neither plays again on a later reconnect.
				if (autoPlayTrack >= 0) {
					// start playing a specific track at start up
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			serviceBound = false;
		}
	};

	/** The <code>AudioCacheService</code> connection. */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The current cache file is chosen before merging so the merged entries land in it.
			audioCacheService.changeCurrentFile("audio_cache.dat");
			
			// merge in cache information from another source
			audioCacheService.mergeAndDelete("Audio110186_cache.dat");
			// The rows' cache states are brought in line with the cache now that it is bound.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio110186.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			// A pending cache request cannot complete once the service is gone, so it is dropped.
			cacheRequest = null;
		}
	};

	/** The timer that makes the current time field blink when paused. */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (titleVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after applying it, so each tick alternates between hiding
				// and showing the time field.
				titleVisible = !titleVisible;
			}
		}
	});
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio110186_activity_title);
	}
	

	/**
	 * Get the event prefix.
	 * @return the event prefix.
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio110186_activity_title);

		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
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
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		final ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = ThemeColors.getAccentColor(this);
		}
		
		boolean playlistLoading = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key here must stay identical to the one written in onSaveInstanceState, or the
			// last bad address is lost across recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// reattach to the task to get track info, if running
			if (null != (pendingItem = savedInstanceState.getParcelable("GettingTrackInfo"))) {
				playlistLoading = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// restore the status text, if we have a saved text
			if (null != (statusText = savedInstanceState.getString("StatusText"))) {
				setTrackTitle(statusText);
			}

			// reattach to the refresh spinner, if it was running
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// reattach to the refresh item
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// get whether the playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// While the manager is already loading or expanding, no new load is requested; its
		// broadcast will deliver the playlist.
		if (Audio110186_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio110186_track_types, R.array.Audio110186_track_files);
				needRefreshAction = playlistExpandable;
			}
			// display the refresh spinner
			if (Audio110186_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio110186_track_types, R.array.Audio110186_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// load without an age limit while the track info dialog is involved
				requestPlaylistLoad((showingTrackInfo || playlistLoading) ? 0 : (1000 * 60 * 60 * 24));
			}
			else {
				// A non-expandable playlist is built straight from the resource arrays, with no
				// manager service involved.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio110186/playlist_7";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio110186_track_files, R.array.Audio110186_track_titles, R.array.Audio110186_track_descriptions, R.array.Audio110186_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = resolveShuffleMode();
				resourceBuilder.repeatMode = resolveRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		applyToolbarColor(-1);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// get the new player type immediately in case it changed
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind to the service only once; onServiceConnected() is invoked when the service connects
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent service = new Intent("com.NorveNia.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.NorveNia.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// register audio service receiver
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.NorveNia.broadcast.STATE_CHANGED");
			filter.addAction("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.NorveNia.broadcast.POSITION_CHANGED");
			filter.addAction("com.NorveNia.broadcast.TRACK_CHANGED");
			filter.addAction("com.NorveNia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// register set ringtone broadcast receiver
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.NorveNia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.NorveNia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// register playlist manager broadcast receiver
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.NorveNia.Audio110186.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.NorveNia.Audio110186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.NorveNia.Audio110186.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.NorveNia.Audio110186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.NorveNia.Audio110186.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlayerControls();
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, to avoid two writes of the
		// same file.
		if (playlistExpandable && !Audio110186_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        
		// unbind from the audio service
		if (serviceBound) {
			// Binding flags are reset together so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		
		// unregister audio service receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// unregister set ringtone broadcast receiver
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// unregister playlist manager broadcast receiver
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cleared so the views are looked up again after the activity restarts.
		trackTitleText = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// destroy the task, if running
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		// release the reference to the audio service
		audioService = null;
		
		super.onDestroy();
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// save our loading task
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// save track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// save track info dialog scroll position
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		// store whether to restart the spinner after screen rotation
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		// store whether to recreate the action item
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		// store whether the playlist can be expanded when restoring the playlist
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// save the status text
		outState.putString("StatusText", statusText);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		
		retainingInstance = false;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(final int position) {
		if (position >= 0) {
			// item title clicked
			playTrack(position);
			
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	

	/**
	 * Save the list position and the playlist state.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, e.g. an empty list; 0 is stored instead.
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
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
	
	
	/**
	 * Restore the list position.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	
	/**
	 * Get the playlist repeat mode stored in the player preferences.
	 * @return the repeat mode, or <code>null</code> if the preferences are not available.
	 */
	private Playlist.RepeatMode readStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// Throws IllegalArgumentException if the stored string is not a RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	
	
	/**
	 * Get the repeat mode.
	 * @return the repeat mode.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode repeatMode = readStoredRepeatMode();
		
		// if no mode stored in preferences, use the playlist, fall back to service mode
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	

	/**
	 * Get the playlist shuffle mode stored in the player preferences.
	 * @return the shuffle mode, or <code>null</code> if the preferences are not available.
	 */
	private Playlist.ShuffleMode readStoredShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// Throws IllegalArgumentException if the stored string is not a ShuffleMode name.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	

	/**
	 * Get the shuffle mode.
	 * @return the shuffle mode.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
		
		// if no mode stored in preferences, use the playlist, fall back to service mode
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	
	/**
	 * Animate the refresh action item, or remember to do so once the menu item exists.
	 */
	private void startRefreshSpinner() {
		// Before the options menu exists there is no item to animate, so the request is remembered
		// and replayed in onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	

	/**
	 * Stop the refresh action item animation and set <code>startProgressWhenReady</code> to <code>false</code>.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	

	/**
	 * Update the player controls.
	 */
	private void updatePlayerControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The service title is taken only when no title is shown yet, so an error or
					// custom status text is not overwritten.
					if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time;
					// -1 from the service means no position is known; the bar and time are reset
					// to zero.
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int totalTime = audioService.getDuration();
					time = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTime(time);
					
					if (audioService.isPlaying()) {
						// Starts the once-a-second polling of the position; progressUpdater
						// reposts itself only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek; progress set by code also fires this callback.
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	/**
	 * Show either the play or the pause button.
	 * @param playing <code>true</code> if playing.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// The pause button shows only when this playlist is the one playing, even if the service
		// reports playing.
		final boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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
	 * Check if the player is currently playing this playlist.
	 * @return <code>true</code> if playing this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist matches the one on display; every broadcast and
		// control update is gated on this, so a service playing another playlist leaves this
		// screen idle.
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	
	/**
	 * Update the shuffle icon.
	 * @param shuffleMode the current shuffle mode.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
					
				case SHUFFLE:
					// The shuffle icon keeps its current drawable here; only the tint changes to
					// the accent color.
					color = accentColor;
					break;
					
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	
	/**
	 * Update the repeat icon.
	 * @param repeatMode the repeat mode.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
					
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
					
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This tint is replaced right after the switch by the accent color.
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
					
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Set the shuffle mode and show the appropriate toast.
	 * @param shuffleMode the new shuffle mode.
	 * @param toast the optional toast to show.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// shuffle the service playlist too, unless it is the same as the one on display
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When both are the same playlist it was already shuffled above; shuffling twice
				// would reorder it again.
				if (playlist != null ? !servicePlaylist.matches(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		// also update the icon in the UI, and save the mode in the preferences
		updateShuffleIcon(shuffleMode);
		final SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
       	    }
		}

		// show the toast, if present
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}


	/**
	 * Set the repeat mode.
	 * @param repeatMode the new repeat mode.
	 * @param toast the optional toast to show.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// also update the icon in the UI, and save the mode in the preferences
		updateRepeatIcon(repeatMode);
		final SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
       	    }
		}
		
		// show the toast, if present
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}


	/**
	 * Get the preferences object.
	 * @return the preferences.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.NorveNia.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(final View view) {
		int position;
		
		if (view == null) {
			return;
		}
		
		switch (view.getId()) {
			
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the service is asked to start at index 0.
					position = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", position);
					startIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
				break;
	
			case R.id.pause:
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				// When another playlist is playing, prev and next only move the local selection
				// without touching playback.
				if (isPlayingThisPlaylist()) {
					final Intent previousTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousTrackIntent);
				}	 
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					final Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextTrackIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
		
			case R.id.indicator_shuffle:
				updateShuffleSetting();
				break;
									
			case R.id.indicator_repeat:
				updateRepeatSetting();
				break;
		}
	}
	
	
	/**
	 * Toggle the shuffle setting and show a toast.
	 * @return the new shuffle mode;
	 */
	private Playlist.ShuffleMode updateShuffleSetting() {
		Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
		String toast;
		
		// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			toast = getString(R.string.audio_shuffle_is_on);
		}
		else {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			toast = getString(R.string.audio_shuffle_is_off);
		}
		setShuffleMode(shuffleMode, toast);
		
		return shuffleMode;
	}
	
	
	/**
	 * Advance the repeat setting and show a toast.
	 */
	private void updateRepeatSetting() {
		final Playlist.RepeatMode repeatMode = resolveRepeatMode();
		// The cycle is OFF, ONE_TRACK, ALL_TRACKS, OFF; other values are left unchanged.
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
	
	
	/**
	 * Set the title of the currently playing song.
	 * @param title the title.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}
	

	/**
	 * Stop the blinking if set.
	 */
	private void stopTitleBlink() {
		// stop the blink timer and show the time field again
		if ((titleBlinker != null) && (currentTimeText != null)) {
			titleBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Set the time of the currently playing song.
	 * @param time the time.
	 */
	private void setCurrentTime(final String time) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}


	/**
	 * Set the total time of the currently playing song.
	 * @param time the total time.
	 */
	private void setTotalTime(final String time) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/** The runnable that updates the position in the seek bar while playing. */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						// Here position is -1, which the seek bar receives as progress.
						seekBar.setProgress(position);
						time = "0:00";
					}
					setCurrentTime(time);
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int fontColor) {
		// -1 means no swatch color; the controls keep their background but the accent is still
		// reapplied from the theme.
		if (color != -1) {
			toolbarColor = color;
			final LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(fontColor);
	}
		
	/**
	 * Attach the playlist to the list and start any pending playback.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		final RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
		if (currentAdapter == null) {
			// The adapter is created once; later playlists are handed to the same adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio110186));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				final Playlist currentServicePlaylist = audioService.getPlaylist();
				final boolean newPlaylist = playlist.isSameAs(currentServicePlaylist);
				
				// Playback starts only when the service is stopped, or paused on another playlist;
				// a matching paused playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (refreshPending) {
				final Playlist currentServicePlaylist = audioService.getPlaylist();
				final boolean newPlaylist = playlist.isSameAs(currentServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// With nothing pending, refreshPending is left as it is.
				return;
			}
			refreshPending = false;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem item;
		if (shareActionEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			item = menu.findItem(R.id.refresh);
			refreshMenuItem = item;
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The false argument is passed to the base menu setup; its meaning is defined there.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				final int groupId = resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(groupId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				
				int subitemId;
				switch (repeatMode) {
					case ONE_TRACK:
						subitemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						subitemId = R.id.repeat_mode_all;
						break;
						
					default:
						subitemId = R.id.repeat_mode_off;
						break;
				}

				item = submenu.findItem(subitemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * Check if the app may modify the system settings.
	 * @return <code>true</code> if the app can write the system settings.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		// Before API 23 there is no separate grant to modify system settings, so writing is
		// assumed allowed.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			canWrite = true;
		}
		else {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	

	/**
	 * Ask the user to allow modifying the system settings.
	 * @param permNum the permission number to use in the request callback.
	 * @param trackIndex the track index.
	 */
	private void requestWriteSettings(final int permNum, final int trackIndex) {
		// save the permission request being processed
		pendingPermissionRequest = permNum;
		pendingTrackIndex = trackIndex;
		
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.NorveNia"));
						startActivityForResult(intent, SETTINGS_WRITE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// clear the pending request info
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// clear the pending request info
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}


	/**
	 * Set the media as a ringtone, notification sound, or alarm sound, requesting the storage permission first if needed.
	 * @param permNum the permission number.
	 * @param trackIndex the track index in the adapter.
	 */
	private void requestSetAs(final int permNum, final int trackIndex) {
		// save the permission request being processed
		pendingPermissionRequest = permNum;
		pendingTrackIndex = trackIndex;
		
		// if we don't have permission, request it
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request number is used as the request code so the
								// result maps back to ringtone, notification or alarm.
								ActivityCompat.requestPermissions(Audio110186.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// clear the pending request info
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(final DialogInterface dialog) {
						// clear the pending request info
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// no explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permNum);
				// callback method is onRequestPermissionsResult()
			}
		} else {
			// permission has been granted
			switch (permNum) {
				case PERM_RING:
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case PERM_NOTIFICATION:
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case PERM_ALARM:
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// clear the pending request info
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Show an alert dialog to explain to the user the request for additional permissions.
	 * @param message the message.
	 * @param listener the listener for the positive and negative buttons.
	 * @param cancelListener the listener for cancelling the dialog.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	
	/**
	 * Determine if the device is not Wi-Fi only.
	 * @return <code>true</code> if the device is phone-capable or the telephony service is not available; <code>false</code> if it is Wi-Fi only.
	 */
	private boolean isPhoneCapable() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone-capable, so only PHONE_TYPE_NONE disables
		// ringtone options.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == SETTINGS_WRITE) {
			// if granted, handle the request that spawned this callback
			if (canWriteSettings()) {
				// Both values must still be set; a cancelled rationale clears them and nothing
				// runs.
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
					requestSetAs(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else {
				// no permission granted; clear the pending request info
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Check if the external storage is mounted.
	 * @return <code>true</code> if the external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	

	/**
	 * Get the name of a ringtone type.
	 * @param type the type: {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM}.
	 * @return the ringtone type.
	 * @throws IllegalArgumentException if the type argument is invalid.
	 */
	private String getTypeLabel(final int type) {
		int id;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
				
			default:
				// Callers pass only the three RingtoneManager types; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(id);
	}
	

	/**
	 * Set the audio file as a ringtone, notification sound, or alarm sound.  This requires the <code>WRITE_EXTERNAL_STORAGE</code> permission.
	 * @param trackIndex the index in the adapter.
	 * @param type the type of sound: {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION}, or
	 * {@link RingtoneManager#TYPE_ALARM}.
	 */
	private void setTrackAs(final int trackIndex, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioFile = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioFile = playlist.getItem(trackIndex);
				}
				if (audioFile != null) {
					// Live streams have no file to set, so they are refused before the service is
					// started.
					if (audioFile.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(Audio110186.this, SetRingtoneService.class);
						intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", audioFile);
						intent.putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent;

		final int position = item.getItemId();
		// The item id carries the track position; -1 marks items that are not rows.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// The group ids match those added in onCreateRowContextMenu; the others come from rows
		// built by the adapter.
		switch (item.getGroupId()) {
			case 1:
				// set as ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetAs(PERM_RING, position);
					}
					else {
						requestWriteSettings(PERM_RING, position);
					}
				}
				break;	
								
			case 2:
				// set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetAs(PERM_NOTIFICATION, position);
					}
					else {
						requestWriteSettings(PERM_NOTIFICATION, position);
					}
				}
				break;	
				
			case 3:
				// set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetAs(PERM_ALARM, position);
					}
					else {
						requestWriteSettings(PERM_ALARM, position);
					}
				}
				break;	
							
			case 4:
				// share
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						final AudioItem audioFile = playlist.getItem(position);
						if (audioFile != null) {
							String shareText = describeNowPlaying(audioFile);
							// An empty description falls back to the station name.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ThemeColors.getThemeName(this, stationId));
							}
				
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	            	if (intent != null) {
	            		startActivity(intent);
	            	}
	            }
                break;

			case 6:
				// show track information
				if (playlist != null) {
					final AudioItem audioFile = playlist.getItem(position);
					if (audioFile != null) {
						pendingItem = audioFile;
						showDialog(DIALOG_LOADING_INFO);
					}
				}
				break;
				
			case 16:
				// pause the track if it is the current one
				if (audioService != null) {
					// Only acts when the row is the current track of the playlist the service is
					// playing.
					if (playlist != null ? playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false) {
						audioService.trackIndex = 0;
						audioService.prepare(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 17:
				// stop the track if it is the current one
				if (audioService != null) {
					if (playlist != null ? playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false) {
						audioService.trackIndex = 0;
						audioService.prepare(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 18:
				// rewind the track and reset its cache limit
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.trackIndex = 0;
						audioService.prepare(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							// A limit of 0 resets the cache limit stored for this item.
							audioCacheService.setItemLimit(playlist.getUri(position), 0);
						}
						
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemLimit(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 13:
				// cancel the download
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem audioFile = playlist.getItem(position);
					if (audioFile != null) {
						audioCacheService.cancelDownload(audioFile.uri);
					}
				}
				break;
				

			case 19:
				// delete the downloaded file
				if (playlist != null) {
					final AudioItem audioFile = playlist.getItem(position);
					if (audioFile != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioFile.uri);
						}
						else {
							// Without a bound cache service the request goes through an intent
							// instead, so it still runs.
							Intent deleteIntent = new Intent("com.NorveNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.NorveNia.extra.FROM_URI", audioFile.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			case 12:
				// download in the background
				if (playlist != null) {
					final AudioItem audioFile = playlist.getItem(position);
					if (audioFile != null) {
						if (audioFile.isCacheable() && !audioFile.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioFile.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", audioFile.uri);
								downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
				
			case 11:
				// download, then play
				if (playlist != null) {
					final AudioItem audioFile = playlist.getItem(position);
					if (audioFile != null) {
						if (audioFile.isCacheable() && !audioFile.type.isLiveStream()) {
							// Separate request codes keep the two pending intents from replacing
							// each other.
							final int downloadRequestCode = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String audioTitle = audioFile.title;
							final Intent playIntent = new Intent("com.NorveNia.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.NorveNia.extra.PLAYLIST_ID", currentPlaylist.id);
							}
				            playIntent.putExtra("com.NorveNia.extra.PLAYLIST_MANAGER_PREFIX", Audio110186_PlaylistManager.getActionPrefix());
							if ((audioTitle != null) && !audioTitle.isEmpty()) {
								playIntent.putExtra("com.NorveNia.extra.TITLE", audioTitle);
							}
							final Intent loadIntent = Audio110186_PlaylistManager.createLoadIntent(this, "Audio110186_playlist.json");
							final int loadRequestCode = IdGenerator.next();
							// The load intent travels with the play intent so the playlist can be
							// loaded again before autoplay after the download.
							playIntent.putExtra("com.NorveNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
							final PendingIntent autoplayIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioFile.uri, false, true, autoplayIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.NorveNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.NorveNia.extra.FROM_URI", audioFile.uri);
									downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 14:
			case 15:
				// play now
				playTrack(position);
				
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}


	/**
	 * Select a track and start playing it.
	 * @param position the position of the track in the playlist.
	 */
	private void playTrack(final int position) {
		AudioItem item = null;
		
		if (playlist != null) {
			// The index is set before the adapter lookup so the list shows the new current row.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.prepare(false);
			
			final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.NorveNia.extra.TRACK_INDEX", position);
			startService(startIntent);
			
			trackTitleText = null;
			// When not bound, the start intent is also used to bind; controls update on connect.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio110186_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// One day, 86,400,000 ms, matching the limit used in onCreate.
				final long maxAgeMs = 1000 * 60 * 60 * 24;
				requestPlaylistLoad(maxAgeMs);
			}
		}
	}
	
	
	/**
	 * Display a short toast.
	 * @param nowPlayingText the text.
	 */
	private void showToast(final String nowPlayingText) {
		if (nowPlayingText != null) {
			if (nowPlayingText.length() > 0) {
				if (toast == null) {
					// One toast is reused so a new message replaces the one on screen instead of
					// queueing.
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
			        toast.setText(nowPlayingText);
					toast.show();
				}
			}
		}
	}

	
	/**
	 * Set the accent color of the player controls.
	 * @param color the accent color, or <code>-1</code> to take it from the toolbar theme.
	 */
	private void applyToolbarColor(final int color) {
		// -1 means take the primary color of the toolbar theme; if no theme is set, the previous
		// accent stays.
		if (color == -1) {
			final int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
			}
		}
		else {
			accentColor = color;
		}

		// Secondary defaults to the accent when the toolbar theme gives none.
		secondaryColor = accentColor;
		final int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId), accentColor);
		}
		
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
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case PERM_RING:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case PERM_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case PERM_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// clear the pending request info
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Set up a new playlist and start the <code>PlaylistManager</code> service to expand it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.NorveNia.Audio110186.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio110186_PlaylistManager.class);
		
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio110186/playlist_7";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The builder's playlist is handed over as the manager's current playlist, which the
		// expand service then fills in.
		Audio110186_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio110186_track_files);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio110186_track_titles);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio110186_track_descriptions);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio110186_track_types);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110186_playlist.json");
		intent.putExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}


	/**
	 * Start the <code>PlaylistManager</code> service to save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.NorveNia.Audio110186.PlaylistManager.action.SAVE", null, this, Audio110186_PlaylistManager.class);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110186_playlist.json");
		// The manager saves its current playlist, so ours is set before the service starts.
		Audio110186_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	

	/**
	 * Request loading the playlist asynchronously.
	 * @param maxAgeMs the maximum age of the saved playlist, or <code>0</code>.
	 */
	private void requestPlaylistLoad(final long maxAgeMs) {
		Intent intent = new Intent("com.NorveNia.Audio110186.PlaylistManager.action.LOAD", null, Audio110186.this, Audio110186_PlaylistManager.class);
		intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", "Audio110186_playlist.json");
		intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}


	/**
	 * Bring the service playlist in line with a newly loaded playlist and hand the playlist to the service.
	 * @param newPlaylist the loaded playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetCurrentPlaylist();
				
				// When the service plays a different playlist that still matches the new one, the
				// new one takes the service's current track.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing; otherwise the item is looked up, first as an item and then by
					// URI.
					if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						// find the track the service is playing in the new playlist
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentTrack = newPlaylist.indexOf(nowPlaying);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOf(nowPlaying.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An index not found in the new playlist leaves its current index unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// State is copied so the new playlist reflects whether the service is playing or
				// paused.
				newPlaylist.state = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}


	/**
	 * Check if a cached file exists.
	 * @param fileName the cache file name.
	 * @return <code>true</code> if the file exists in the cache.
	 */
	private boolean cacheFileExists(final String fileName) {
		final AudioCacheService cacheService = audioCacheService;
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getItemPath(fileName)).exists();
	}
	
	
	/**
	 * Show the track info.
	 * @param item the item to display information about.
	 * @param streamInfo the stream information, if available.
	 */
	@SuppressWarnings("deprecation")
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		
		// Results from the info tasks are moved onto the main queue before the dialogs are
		// touched.
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING_INFO);
					
					String shoutcast = "";
					// No stream details leaves the shoutcast section empty, which hides it in the
					// dialog.
					if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
						trackInfoTitle = item.title;
					}
					else {
						String lineSeparator = System.getProperty("line.separator");
						
						trackInfoTitle = streamInfo.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getDescription() : item.title;

						// A nonzero status counts as online.
						shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.totalListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);

						shoutcast += lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A live stream's status arrived: the info dialog shows it, or, when it could not be fetched,
	 * a toast says so.
	 */
	static void onStreamInfoLoaded(final Audio110186 owner, final AudioItem item, final StreamInfo streamInfo) {
		if (streamInfo == StreamInfo.empty()) {
			owner.infoTask = null;
			owner.pendingItem = null;
			owner.handler.post(new TrackInfoErrorRunnable(owner));
		}
		else {
			owner.showTrackInfo(item, streamInfo);
		}
	}

	/** The lookup has finished, so there is no task left to cancel. */
	static void onTrackInfoRequestDone(final Audio110186 owner) {
		owner.infoTask = null;
	}

	/** The dialog's views show the new info from the top. */
	static void updateTrackInfoViews(final Audio110186 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** No lookup is pending any more, so none is restored after a rotation. */
	static void resetTrackInfoRequest(final Audio110186 owner) {
		owner.pendingItem = null;
	}

	/**
	 * Check if this address is different from the last one that caused a problem.
	 * @param html the URL.
	 * @return <code>true</code> if the URL is new and not null.
	 */
	private boolean isNewBadHtml(final String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				// load the custom view
				final LayoutInflater inflater = LayoutInflater.from(Audio110186.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(Audio110186.this).setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)					
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, final int whichButton) {
									showingTrackInfo = false;
								}
						    })
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(final DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
				break;

			case DIALOG_LOADING_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING_INFO);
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
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView title = trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// An empty title shows the no-title string instead.
						title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading;
					View line;
					TextView text;
					
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// restore the scroll position once the layout is done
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_LOADING_INFO: {
				final AudioItem audioFile = pendingItem;
				if (audioFile != null) {
					if (audioFile.type.isLiveStream()) {
						// An address that already failed is not queried again; the dialog shows
						// without stream details.
						if (isNewBadHtml(audioFile.uri)) {
							pendingItem = audioFile;
							final MetadataFetchTask streamTask = new MetadataFetchTask(new TrackLoadListener(this, audioFile));
							infoTask = streamTask;
							streamTask.execute(new String[]{audioFile.uri});
						}
						else {
							showTrackInfo(audioFile, StreamInfo.empty());
						}
						break;
					}

					pendingItem = audioFile;
					final TrackInfoListener listener = new TrackInfoListener(this, audioFile);
					if (audioFile.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String assetName = audioFile.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Asset names are prefixed with the playlist folder when it is not
							// empty.
							if ((folder != null) && (!"".equals(folder))) {
								assetName = folder + '/' + assetName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} 
						catch (final IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable(this, audioFile));
							}
						}
						break;
					}

					final StreamInfoTask remoteTask = new StreamInfoTask(listener);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{audioFile.uri});
				}
				else {
					// Nothing to load, so the loading dialog is removed on the next pass.
					if (handler != null) {
						handler.post(new Runnable() {
										
							@Override
							public void run() {
								removeDialog(DIALOG_LOADING_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}
	

	/**
	 * Describe an item as "Listening to" text for sharing.
	 * @param audioFile the item.
	 * @return the text to share.
	 */
	private String describeNowPlaying(final AudioItem audioFile) {
		StringBuilder sb = new StringBuilder();
		
		if ((audioFile != null) && (audioFile.title != null) && (audioFile.title.length() > 0)) {
			boolean hasAlbum = (audioFile.album != null) && (audioFile.album.length() > 0);
			boolean hasArtist = (audioFile.artist != null) && (audioFile.artist.length() > 0);
			boolean hasYear = (audioFile.year != null) && (audioFile.year.length() > 0);
			sb.append(audioFile.title);
			// Example: title T, album A, year Y gives "T (A, Y)"; with no details only "T".
			if (hasAlbum || hasArtist || hasYear) {
				sb.append(" (");
				if (hasAlbum) {
					sb.append(audioFile.album);
					if (hasArtist) {
						sb.append(", ");
						sb.append(audioFile.artist);
					}
					if (hasYear) {
						sb.append(", ");
						sb.append(audioFile.year);
					}
				}
				else if (hasArtist) {
					sb.append(audioFile.artist);
					if (hasYear) {
						sb.append(", ");
						sb.append(audioFile.year);
					}
				}
				else if (hasYear) {
					sb.append(audioFile.year);
				}
				sb.append(")");
			}
			// A web address is appended after a space so the shared text links to the track.
			if (audioFile.isRemote()) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(audioFile.uri);
			}
		}
		else if ((audioFile != null) && (audioFile.uri != null) && (audioFile.uri.length() > 0)) {
			sb.append(audioFile.uri);
		}
		
		return getString(R.string.listening_to, sb.toString());
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.share:
				// built-in share option
				String shareText = "";
				// A prepared service supplies the text; otherwise the current playlist item is
				// described.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					
					final AudioItem audioFile = audioService.getCurrentItem();
					if ((audioFile != null) && audioFile.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioFile.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioFile = playlist.getCurrentItem();
					shareText = describeNowPlaying(audioFile);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ThemeColors.getThemeName(this, stationId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				break;
				
			case R.id.shuffle_mode_off:
				// the selection is passed on to the superclass as well
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Returning false lets the superclass handle the item too.
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				// the selection is passed on to the superclass as well
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			default:
				handled = false;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item); 
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * The <code>BroadcastReceiver</code> for the <code>AudioService</code>.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			
	        final String action;
	        
	        action = intent.getAction();
	        
	        // only process messages from the current playlist
	        if (!isPlayingThisPlaylist()) {
	        	return;
	        }
	        
	        if ("com.NorveNia.broadcast.STATE_CHANGED".equals(action)) {
	        	final String state = intent.getStringExtra("com.NorveNia.extra.STATE");
	        	intent.getIntExtra("com.NorveNia.extra.PLAYER_TYPE", 0);
				// Throws if the state extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						
						stopTitleBlink();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
						
					case Stopped:
						// reset the time
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						
						stopTitleBlink();
						
						// On stop the title is cleared unless it already reads no track.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerControls();

						updatePlayPauseButtons(true);
						
						stopTitleBlink();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						
						// start the timer that makes the time field blink
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					default:
						break;
				}

	        	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
	        }
	        
	        else if ("com.NorveNia.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
		        	final int seekPosition = intent.getIntExtra("com.NorveNia.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(seekPosition);
		        	setCurrentTime(TimeFormatter.format(seekPosition));
	        	}
	        }
	        
	        else if ("com.NorveNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String text = intent.getStringExtra("com.NorveNia.extra.NOW_PLAYING_TEXT");
	        	
	        	if ((text == null) || (text.length() == 0)) {
	        		text = getString(R.string.no_track);
	        	}
	        	else if (((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) && 
	        				((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
					text = "";
	        	}
	        	
	        	setTrackTitle(text);
	        }
	        
	        else if ("com.NorveNia.broadcast.TRACK_CHANGED".equals(action)) {
	        }

	        else if ("com.NorveNia.broadcast.ERROR".equals(action)) {
	        	String text = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
	        	if (text != null) {
		        	setTrackTitle(text);
	        	}
	        }
		}	
	}
	

	/**
	 * The task that synchronizes the cache information with the audio service and the playlist.
	 */
	final class CacheSyncTask extends AsyncTask {

		/** The activity instance. */
		Audio110186 owner;
		
		@Override
		protected Object doInBackground(final Object[] args) {
			boolean needsUpdate = false;
			
			// Runs on a background thread and reads the owner's fields; the cache service is read
			// once, so onStop clearing the field does not affect a pass already running.
			final AudioCacheService cacheService = owner.audioCacheService;
			if ((owner.playlist != null) && (cacheService != null)) {
				final boolean useCache = CachePrefs.isCacheEnabled();
				final boolean backgroundDownloads = CachePrefs.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					final boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When another playlist plays, the empty item ensures no row counts as now
					// playing.
					final AudioItem nowPlayingItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isNowPlaying = audioItem.isSameAs(nowPlayingItem);
							
							if (cacheService.containsItem(uri)) {
								final CacheItem cacheItem = cacheService.getItem(uri);
								
								if (cacheItem.cached) {
									// clear the flag if caching is off or the file is gone
									if (!(useCache && owner.cacheFileExists(cacheItem.fileName))) {
										cacheService.setItemFlag(uri, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (useCache && owner.cacheFileExists(cacheItem.fileName)) {
										cacheService.setItemFlag(uri, true);
									}
									else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
								
								final CacheItem.CacheState state = cacheItem.state;
								if (backgroundDownloads && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playing || !isNowPlaying)) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}
							
							if (playing && isNowPlaying) {
								final CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// Neither playing nor paused leaves the row's status
									// untouched.
									if (!owner.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(uri, newState);
								needsUpdate = true;
							}
						}
					}
				}
				else {
					final int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (cacheService.containsItem(uri)) {
								final CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (useCache && owner.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useCache && owner.cacheFileExists(cacheItem.fileName)) {
										cacheService.setItemFlag(uri, true);
									}
									else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needsUpdate = true;
							}
						}
					}
				}
			}

			return needsUpdate;
		}

   	    @Override
   	    protected void onCancelled() {
		}

        @Override
        protected void onPostExecute(final Object result) {
        	// The Boolean result is true only when some cache entry changed; then the list is
        	// redrawn.
        	if (!isCancelled() && (Boolean)result && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
	}
	

	/**
	 * The <code>BroadcastReceiver</code> for the <code>AudioCacheService</code>.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	
	/**
	 * The <code>BroadcastReceiver</code> for the <code>SetRingtoneService</code>.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.NorveNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.NorveNia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	
	/**
	 * The <code>BroadcastReceiver</code> for the <code>PlaylistManager</code>.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.NorveNia.Audio110186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hand the new playlist to the service only if it is not playing another playlist
				boolean keepPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				
				// save the modes; the playlist from the manager isn't configured with them
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
		
				Playlist loadedList = Audio110186_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshAdapter();		
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());

					// Saved right after loading so the stored modes go with the file.
					savePlaylist();

					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updatePlayerControls();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.NorveNia.Audio110186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist to load, so it is rebuilt by expanding.
				expandPlaylist();
			}
			else if ("com.NorveNia.Audio110186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				
				// save the modes; the playlist from the manager isn't configured with them
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				
				Playlist loadedList = Audio110186_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());

					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.NorveNia.Audio110186.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Throws if the status extra is not a PlaylistStatus name; only expansion
					// errors stop the spinner.
					switch (PlaylistStatus.valueOf(status)) {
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

	static final class TrackLoadListener implements MetadataFetchTask.LoadListener {

		final Audio110186 owner;
		final AudioItem track;

		TrackLoadListener(Audio110186 owner, AudioItem track) {
			this.owner = owner;
			this.track = track;
		}

		@Override
		public final void onLoaded(StreamInfo trackResult) {
			Audio110186.onStreamInfoLoaded(owner, track, trackResult);
		}

		@Override
		public final void onError(String url, int e){
			// Only error codes -3 and -1 record the URL; any other code is ignored.
			if (e == -3 || e == -1) {
				owner.lastBadHtml = url;
			}
		}

	}

	static final class TrackInfoListener implements TrackInfoCallback {
		final Audio110186 owner;
		final AudioItem track;

		TrackInfoListener(Audio110186 owner, AudioItem track) {
			this.owner = owner;
			this.track = track;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {

			// close the progress dialog
			owner.removeDialog(DIALOG_LOADING_INFO);

			Audio110186.onTrackInfoRequestDone(owner);

			owner.trackInfoTitle = track.title;
			// A null result still opens the dialog, with the title and description from the track and
			// blank artist, album and year.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			// Always cleared, so values from a previously shown track never remain.
			owner.trackInfoShoutcast = "";

			owner.trackInfoDescription = track.description;
			Audio110186.updateTrackInfoViews(owner);

			owner.showingTrackInfo = true;

			Audio110186.resetTrackInfoRequest(owner);
			owner.showDialog(DIALOG_TRACK_INFO);
		}

	}

	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio110186 owner;

		TrackInfoErrorRunnable(Audio110186 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Notify the user
			owner.removeDialog(DIALOG_LOADING_INFO);
			// The progress dialog is closed before the toast so the user is not left waiting on it.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
