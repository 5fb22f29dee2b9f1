/*
 * Runs one in-memory audio cache map as an Android service and coordinates four worker services:
 * FileDownloader fetches items, AudioCacheLoader and AudioCacheSaver read and write cache files,
 * and AudioCacheUpdater stores downloads that belong to a cache file other than the current one.
 * Requests come through onStartCommand actions or direct calls on the bound instance. Workers are
 * started with intents, and their results come back as local broadcasts to the four receivers
 * registered in onCreate, which update the map and re-broadcast under this service's own actions.
 * activeDownloadCount keeps the foreground notification alive while downloads are pending.
 * loadingFileName and savingFileName stop duplicate loads and saves, and lastChangeTime against
 * lastSaveTime decides whether a save is due.
 */
package com.NorveNia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements AdHolder
{

	/**
	 * Assigned in onCreate; every broadcast helper and receiver sends through it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The four receivers are registered in onCreate and unregistered in onDestroy; null means not
	 * registered, which keeps a second onCreate from registering twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static, so maps registered here are shared by every instance in the process; created lazily
	 * by the first registerCache call with a nonempty name and stays null until then.
	 */
	private static Map<String, AudioCacheMap> cachesByName;

	/**
	 * The map all public item methods act on; setCurrentFile and the merge branch of the loader
	 * receiver replace it, and onDestroy sets it to null, which every public accessor checks.
	 */
	private AudioCacheMap cache;
	private String currentFileName = "";
	/**
	 * A nonempty value is loaded once the saver reports SAVED, CANCELLED or ERROR; startLoader and
	 * the loader receiver clear it when that name gets loaded.
	 */
	private String queuedFileName = "";
	/**
	 * Names the file whose load or save is in flight, so repeat requests for the same name are
	 * dropped; reset to "" when the receivers are registered and when a result for that name
	 * arrives.
	 */
	private String loadingFileName;
	private String savingFileName;
	/**
	 * Counts startForeground calls not yet matched by a finished, cancelled or failed download;
	 * each decrement that reaches zero clamps it to zero, saves if changed and removes the
	 * notification.
	 */
	private int activeDownloadCount;
	/**
	 * lastSaveTime is set to saveStartTime, not to the completion time, so a change made while a
	 * save runs still counts as unsaved: a save starting at 1000, a change at 1500 and SAVED at
	 * 2000 leave lastSaveTime 1000 below lastChangeTime 1500.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private long saveStartTime;
	/**
	 * Sources handed to the downloader and not yet finished; reset to null whenever it empties, so
	 * isPending treats null as an empty set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * When non-null, it receives each status change after the local broadcast has been sent.
	 */
	private AdHolder.StatusCallback listener;

	/**
	 * Runs before onCreate; onCreate keeps this map and only replaces it when it is null or
	 * AudioCacheMap.EMPTY.
	 */
	public AudioCacheService() {
		currentFileName = "";
		queuedFileName = "";
		// created here so that deleteListener is already initialized
		cache = new AudioCacheMap(defaultCapacity(), deleteListener);
	}

	static int defaultCapacity() {
		return 1024;
	}

	/**
	 * Every call must be matched by exactly one decrement of activeDownloadCount; repeated calls
	 * reuse the same notification id, so they update one notification rather than adding more.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored; a null map removes the name's entry, a non-null one
	 * replaces any earlier map for it.
	 */
	public static void registerCache(String name, AudioCacheMap cache) {
		if (name != null && name.length() > 0) {
			if (cachesByName == null) {
				cachesByName = new ConcurrentHashMap<>();
			}
			if (cachesByName != null) {
				if (cache != null) {
					cachesByName.put(name, cache);
				} else {
					cachesByName.remove(name);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap findCache(String name) {
		if (name != null && name.length() > 0 && cachesByName != null) {
			return cachesByName.get(name);
		}
		return null;
	}

	/**
	 * Stores true under "notfound_" plus the file name in the service's private preferences;
	 * apply() writes in the background, and mergeAndDelete checks this flag to skip the file.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService",
					MODE_PRIVATE
			);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under key before the saver starts, because the saver's intent carries
	 * only the file name; a request for the name already being saved is dropped.
	 */
	private void startSaver(String key, AudioCacheMap cache) {
		if (key == null || key.length() <= 0 || cache == null) {
			return;
		}
		boolean shouldSave = !key.equals(savingFileName);
		if (shouldSave) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(key, cache);
			intent.putExtra("com.NorveNia.extra.FILENAME", key);
			savingFileName = key;
			saveStartTime = System.currentTimeMillis();
			// On Android 8 and later, a service started this way must call startForeground soon
			// after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map, the current map is kept when isInRam is set (otherwise a fresh empty
	 * map becomes current) and a load is started to fill it.
	 * With a registered map, isInRam decides whether the entries already in memory are merged into
	 * it before it replaces the current map.
	 */
	private void setCurrentFile(final String key, boolean isInRam) {
		AudioCacheMap cache = findCache(key);
		if (cache == null) {
			// A fresh map is used when the in-memory entries should not be kept or there is no
			// map; otherwise the current entries stay and the load adds to them.
			if (!isInRam || this.cache == null) {
				this.cache = new AudioCacheMap(defaultCapacity(), deleteListener);
			}
			this.cache.statusCallback = statusListener;
			registerCache(key, this.cache);
			// The load finishes asynchronously; when LOADED arrives for this name, the loader
			// receiver calls setCurrentFile(key, true), which then takes the registered branch.
			startLoader(key);
		} else {
			cache.deleteCallback = deleteListener;
			cache.statusCallback = statusListener;
			if (isInRam) {
				// The identity check stops a map from merging into itself, which is the case when
				// the loader filled the same map registered before the load.
				if (this.cache != null && cache != this.cache) {
					cache.mergeFrom(this.cache);
				}
				this.cache = cache;
			} else {
				this.cache = cache;
			}
		}
		currentFileName = key;
	}

	/**
	 * Returns false for a null or empty name and for names never passed to markNotFound.
	 */
	private static boolean isMarkedNotFound(Context context, String file) {
		boolean found = false;
		if (file != null && file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService",
					MODE_PRIVATE
			);
			if (prefs != null) {
				found = prefs.getBoolean("notfound_" + file, false);
			}
		}
		return found;
	}

	/**
	 * With an empty currentFileName, startSaver returns at once, so nothing is saved.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cache);
		}
	}

	private void broadcastAlreadyInCache(String src, String dst) {
		Intent intent = new Intent();
		intent.setAction("com.NorveNia.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.NorveNia.extra.FROM_URI", src);
		intent.putExtra("com.NorveNia.extra.TO_PATH", dst);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * startSaver registers the map again under the same name; both calls put the same pair.
	 */
	private void saveCurrentFile() {
		registerCache(currentFileName, cache);
		saveCache(currentFileName);
	}

	/**
	 * Strictly greater, so a change stamped in the same millisecond as the save start counts as
	 * saved.
	 */
	private boolean hasChangedSinceSave() {
		boolean changed = (lastChangeTime > lastSaveTime);
		return changed;
	}

	/**
	 * Built once and reused; callers set content text and progress on this shared builder, so
	 * those values carry over into later notifications unless reset, as startDownload does with
	 * "". The channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
			).setContentTitle(
					getString(R.string.status_downloading)
			).setCategory(
					Notification.CATEGORY_SERVICE
			).setSmallIcon(
					android.R.drawable.stat_sys_download
			).setTicker(
					""
			).setOnlyAlertOnce(
					true
			).setOngoing(
					true
			).setShowWhen(
					false
			);
		}
		return notificationBuilder;
	}

	/**
	 * Saves the current map under key even when key differs from currentFileName, as happens for
	 * SAVE_CACHE with an explicit file name.
	 */
	private void saveCache(String key) {
		startSaver(key, cache);
	}

	/**
	 * ArraySet ignores duplicates, so a source marked twice still needs only one removal.
	 */
	private void markPendingDownload(String src) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(src);
	}

	/**
	 * Uses startService rather than a foreground start; loadingFileName is cleared by the loader
	 * receiver when LOADED, CANCELLED, FILE_NOT_FOUND or ERROR comes back for this name.
	 */
	final void startLoader(String key) {
		if (key != null && key.length() > 0) {
			boolean shouldLoad = !key.equals(loadingFileName);
			if (shouldLoad) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.NorveNia.extra.FILENAME", key);
				loadingFileName = key;
				startService(intent);
				if (key.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * This and the other item setters do nothing after onDestroy has cleared the map.
	 */
	public final void setItemLimit(String key, int limit) {
		if (cache != null) {
			cache.setItemLimit(key, limit);
		}
	}

	public final void setItemStatusWithValue(String key, int value, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemStatusWithValue(key, value, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemStatus(key, status);
		}
	}

	final void broadcastDownloaded(String src, String dst) {
		Intent intent = new Intent();
		intent.setAction("com.NorveNia.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.NorveNia.extra.FROM_URI", src);
		intent.putExtra("com.NorveNia.extra.TO_PATH", dst);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each download broadcast carries the source URI and destination path, so listeners can match
	 * the event to a track.
	 */
	private void broadcastDownloading(String src, String dst) {
		Intent intent = new Intent();
		intent.setAction("com.NorveNia.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.NorveNia.extra.FROM_URI", src);
		intent.putExtra("com.NorveNia.extra.TO_PATH", dst);
		broadcastManager.sendBroadcast(intent);
	}

	public final void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setItemFlag(key, flag);
		}
	}

	/**
	 * Returns true when the item is already pending, already cached on disk, or a download was
	 * started. It returns false for invalid input or unavailable storage. The foreground
	 * notification and counter are started before the input checks, so a false return undoes them.
	 */
	public final boolean startDownload(
			String src,
			boolean override,
			boolean playAfterDownload,
			PendingIntent playIntent
	) {
		// A source already pending returns before the counter is touched, so one download in
		// flight holds exactly one count.
		if (isPending(src)) {
			return true;
		}
		Notification notification = getNotificationBuilder(
		).setContentText(
				""
		).build();
		// The counter rises before validation, so each false or already-cached return below must
		// undo it.
		startForegroundNotification(notification);
		if (cache == null || src == null || src.length() <= 0) {
			if (--activeDownloadCount <= 0) {
				activeDownloadCount = 0;
				stopForeground(true);
			}
			return false;
		}
		String dst = null;
		boolean cached = false;
		// override skips the cache lookup; a recorded path whose file no longer exists also falls
		// through to a fresh download.
		if (!override && cache.isItemCached(src)) {
			dst = cache.getItemPath(src);
			File file = new File(dst);
			if (file.exists()) {
				cache.setItemStatus(src, CacheItem.CacheState.READY);
				cached = true;
			}
		}
		if (cached) {
			broadcastAlreadyInCache(src, dst);
			// A cached track plays at once, and its start of foreground is matched here.
			if (playAfterDownload && playIntent != null) {
				try {
					playIntent.send(this, 0, new Intent().putExtra("com.NorveNia.extra.TO_PATH", dst));
				} catch (PendingIntent.CanceledException x) { ; }
			}
			if (--activeDownloadCount <= 0) {
				activeDownloadCount = 0;
				stopForeground(true);
			}
			return true;
		}
		if (!CachePrefs.isStorageAvailable()) {
			if (--activeDownloadCount <= 0) {
				activeDownloadCount = 0;
				stopForeground(true);
			}
			return false;
		}
		cache.setItemStatus(src, CacheItem.CacheState.QUEUED);
		File dir = new File(cache.getDirectory());
		// Creates the cache directory if it is missing before the new item path is assigned in it.
		dir.mkdirs();
		dst = cache.newItemPath(src);
		cache.setItemPath(src, dst);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.NorveNia.extra.FROM_URI", src);
		intent.putExtra("com.NorveNia.extra.TO_PATH", cache.getItemPath(src));
		intent.putExtra("com.NorveNia.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.NorveNia.extra.AUTOPLAY", playAfterDownload);
		// Passing the current cache file name lets the receiver tell later whether the result
		// belongs to the map that is current then.
		intent.putExtra("com.NorveNia.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.NorveNia.extra.TIMESTAMP", System.currentTimeMillis());
		if (playIntent != null) {
			intent.putExtra("com.NorveNia.extra.AUTOPLAY_INTENT", playIntent);
		}
		intent.putExtra("com.NorveNia.extra.OVERWRITE", false);
		// Responses typed text/html are refused, so an HTML error page is not saved as audio.
		ArrayList<String> tabooTypes = new ArrayList<>();
		tabooTypes.add("text/html");
		intent.putStringArrayListExtra(
				"com.NorveNia.extra.UNACCEPTABLE_MIME_TYPES",
				tabooTypes
		);
		startService(intent);
		// Marked after the downloader is started; the raised counter stays until a receiver sees
		// DOWNLOADED, CANCELLED or ERROR for this source, or the updater finishes.
		markPendingDownload(src);
		return true;
	}

	/**
	 * Returns "" rather than null when there is no map.
	 */
	public final String getCacheDirectory() {
		String path = "";
		if (cache != null) {
			path = cache.getDirectory();
		}
		return path;
	}

	final void broadcastDeleted(String src, String dst) {
		Intent intent = new Intent();
		intent.setAction("com.NorveNia.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.NorveNia.extra.FROM_URI", src);
		intent.putExtra("com.NorveNia.extra.TO_PATH", dst);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra, unlike broadcastErrorMessage, which names the file.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.NorveNia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.NorveNia.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * key must be non-null. The current file and files flagged not found are skipped; otherwise
	 * the loader loads the file with MERGE_AND_DELETE set, and the loader receiver merges it into
	 * the current map and deletes it.
	 */
	public final void mergeAndDelete(String key) {
		if (key.length() > 0 && !isMarkedNotFound(this, key) && !key.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.NorveNia.extra.FILENAME", key);
			intent.putExtra("com.NorveNia.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	final void broadcastErrorMessage(String key, String msg) {
		Intent intent = new Intent();
		intent.setAction("com.NorveNia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.NorveNia.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.NorveNia.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Cases: same name does nothing; with a current name, the current map is saved and the new
	 * file loaded without keeping entries; with no current name, setCurrentFile(key, true) keeps
	 * or merges the in-memory entries; with no map, it loads without keeping. Example: current ""
	 * then key "a" keeps entries, then key "b" saves "a" first.
	 */
	public final void changeCurrentFile(String key) {
		if (key.length() > 0) {
			if (cache != null) {
				if (key.equals(currentFileName)) {
					return;
				}
				if (currentFileName != null && currentFileName.length() > 0) {
					saveCurrentFile();
				} else {
					setCurrentFile(key, true);
					return;
				}
			}
			setCurrentFile(key, false);
		}
	}

	final boolean isPending(String src) {
		boolean pending = false;
		if (pendingDownloads != null && src != null) {
			pending = pendingDownloads.contains(src);
		}
		return pending;
	}

	/**
	 * Same as startDownload without override, autoplay or PendingIntent.
	 */
	public final boolean download(String src) {
		return startDownload(src, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the count is released later when the
	 * downloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String src) {
		if (cache != null && src != null && src.length() > 0) {
			CacheItem.CacheState status = cache.getItemStatus(src);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.NorveNia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.NorveNia.extra.FROM_URI", src);
				intent.putExtra("com.NorveNia.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.NorveNia.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true as soon as the item is cached and storage is available, even when the path is
	 * empty or the delete later fails; the outcome is reported only by the DELETED or ERROR
	 * broadcast.
	 */
	public final boolean deleteItem(String src) {
		if (cache != null && src != null && src.length() > 0 && CachePrefs.isStorageAvailable() && cache.isItemCached(src)) {
			String path = cache.getItemPath(src);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				boolean exists = file.exists();
				if (exists) {
					// The callback captures src and path; on success the item is unflagged and set
					// READY, and the DELETED broadcast is sent.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onFileDeleted(boolean success) {
							if (success) {
								cache.setItemFlag(src, false);
								cache.setItemStatus(src, CacheItem.CacheState.READY);
								broadcastDeleted(src, path);
							} else {
								broadcastErrorMessage(src, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// When the file is already gone, the item is reset the same way but no
					// broadcast is sent.
					cache.setItemFlag(src, false);
					cache.setItemStatus(src, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Without a map, returns CacheItem.empty() instead of asking a map.
	 */
	public final CacheItem getItem(String key) {
		CacheItem item;
		if (cache != null) {
			item = cache.getItem(key);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	public final boolean containsItem(String key) {
		boolean contains = false;
		if (cache != null) {
			contains = cache.containsItem(key);
		}
		return contains;
	}

	public final boolean isItemCached(String key) {
		boolean cached = false;
		if (cache != null) {
			cached = cache.isItemCached(key);
		}
		return cached;
	}

	public final String getItemPath(String key) {
		String path = "";
		if (cache != null) {
			path = cache.getItemPath(key);
		}
		return path;
	}

	public final String getItemTempPath(String key) {
		String path = "";
		if (cache != null) {
			path = cache.getItemTempPath(key);
		}
		return path;
	}

	final void broadcastLoaded(String key) {
		Intent intent = new Intent();
		intent.setAction("com.NorveNia.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.NorveNia.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.NorveNia.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.NorveNia.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attached to each map the service uses; an initialized field, so the constructor can already
	 * pass it to the first map.
	 */
	private AudioCacheMap.EntryDeleteCallback deleteListener = new AudioCacheMap.EntryDeleteCallback() {
		@Override
		public void onEntryDeleted(String key, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Every status change stamps lastChangeTime, which is what makes hasChangedSinceSave true and
	 * lets a later save run.
	 */
	private AdHolder.StatusCallback statusListener = new AdHolder.StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.NorveNia.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.NorveNia.extra.STATUS", status.name());
			intent.putExtra("com.NorveNia.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wraps this service on each bind, giving clients direct access to its public
		// methods.
		ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);
		return binder;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	@Override
	/// Called by the system when the service is first created.
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android 8; the foreground notification is posted on
		// this "audio_cache" channel at low importance, hidden on the lock screen, with no badge,
		// lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					name,
					importance
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Keeps the map built in the constructor and only replaces a missing or EMPTY one.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);
		}
		cache.statusCallback = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NorveNia.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.NorveNia.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.NorveNia.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.NorveNia.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.NorveNia.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NorveNia.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.NorveNia.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.NorveNia.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// The in-flight name guards are reset only when a receiver is newly registered,
				// since any earlier result would have gone unheard.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NorveNia.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.NorveNia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.NorveNia.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.NorveNia.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NorveNia.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.NorveNia.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.NorveNia.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	/// The service is no longer used and is being destroyed
	public void onDestroy() {
		// Receivers are unregistered first, so no worker result reaches a service being torn down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This save runs after the saver receiver is gone, so its SAVED result is not handled
		// here.
		saveIfChanged();
		if (cache != null) {
			// The maps may stay in the static registry, so their callbacks are detached to stop
			// them calling into this destroyed service.
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	/// Called when the overall system is running low on memory.
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	/// Called by the system when a component starts the service
	/// by calling startService().
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action reads its own extras; unknown actions fall through, and START and SET_ITEM
		// only keep the service started.
		String action = intent.getAction();
		if (action.equals("com.NorveNia.AudioCache.action.START")) {
			// nothing to do besides keeping the service running
		} else if (action.equals("com.NorveNia.AudioCache.action.SAVE_CACHE")) {
			String key = intent.getStringExtra("com.NorveNia.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file name; if both are empty,
			// saveCache ignores the request.
			if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				key = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.NorveNia.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, a save runs only when a change is newer than the last save
			// start.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(key);
			}
		} else if (action.equals("com.NorveNia.AudioCache.action.LOAD_CACHE")) {
			String key = intent.getStringExtra("com.NorveNia.extra.FILENAME");
			if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				key = currentFileName;
			}
			startLoader(key);
		} else if (action.equals("com.NorveNia.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.NorveNia.AudioCache.action.DOWNLOAD")) {
			String src = intent.getStringExtra("com.NorveNia.extra.FROM_URI");
			boolean override = intent.getBooleanExtra("com.NorveNia.extra.OVERWRITE", false);
			boolean playAfterDownload = intent.getBooleanExtra("com.NorveNia.extra.AUTOPLAY", false);
			PendingIntent intentAfterDownload = intent.getParcelableExtra("com.NorveNia.extra.AUTOPLAY_INTENT");
			startDownload(src, override, playAfterDownload, intentAfterDownload);
		} else if (action.equals("com.NorveNia.AudioCache.action.DELETE")) {
			String src = intent.getStringExtra("com.NorveNia.extra.FROM_URI");
			deleteItem(src);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start requests arrive.
		return START_NOT_STICKY;
	}

	@Override
	/// Called if the user removes a task of the application,
	/// e.g. by swiping it from the recent list.
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Matches each downloader result to this service by the AUDIO_CACHE_FILENAME extra or, failing
	 * that, by the source being in the current map.
	 */
	public class FileDownloaderReceiver
	        extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentFile = false;
			String filename = intent.getStringExtra("com.NorveNia.extra.AUDIO_CACHE_FILENAME");
			if (filename != null && filename.equals(currentFileName)) {
				isCurrentFile = true;
			}
			if ("com.NorveNia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String src = intent.getStringExtra("com.NorveNia.extra.FROM_URI");
				// DOWNLOADING also marks the source pending, covering downloads this instance did
				// not start itself.
				if (src != null && src.length() > 0 && (isCurrentFile || cache.containsItem(src))) {
					String dst = intent.getStringExtra("com.NorveNia.extra.TO_PATH");
					cache.setItemStatus(src, CacheItem.CacheState.DOWNLOADING);
					markPendingDownload(src);
					broadcastDownloading(src, dst);
				}
			}
			if ("com.NorveNia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String src = intent.getStringExtra("com.NorveNia.extra.FROM_URI");
				if (src != null && src.length() > 0) {
					if (isCurrentFile || cache.containsItem(src)) {
						String dst = intent.getStringExtra("com.NorveNia.extra.TO_PATH");
						cache.setItemFlag(src, true);
						cache.setItemStatus(src, CacheItem.CacheState.DOWNLOADED);
						boolean play = intent.getBooleanExtra("com.NorveNia.extra.AUTOPLAY", false);
						if (play) {
							PendingIntent playIntent = intent.getParcelableExtra("com.NorveNia.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send(AudioCacheService.this, 0, new Intent().putExtra("com.NorveNia.extra.TO_PATH", dst));
								} catch (PendingIntent.CanceledException x) { ; }
							}
						}
						// Read before the source is removed from the set below; a result for the
						// current file releases a count even if the source was not marked.
						boolean wasPending = isCurrentFile || isPending(src);
						if (pendingDownloads != null) {
							pendingDownloads.remove(src);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(src, dst);
						if (wasPending) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A result from another cache file is sent to the updater, which stores it in
					// that file; its pending count is released when the updater reports back.
					if (!isCurrentFile) {
						// the item belongs to another cache file, let the updater store it there
						String dst = intent.getStringExtra("com.NorveNia.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && src != null && !src.isEmpty() && dst != null && !dst.isEmpty()) {
							Intent updaterIntent = new Intent("com.NorveNia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.NorveNia.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.NorveNia.extra.KEY", src);
							updaterIntent.putExtra("com.NorveNia.extra.PATH", dst);
							ContextCompat.startForegroundService(
									AudioCacheService.this,
									updaterIntent
							);
						} else if (isPending(src)) {
							pendingDownloads.remove(src);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.NorveNia.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String src = intent.getStringExtra("com.NorveNia.extra.FROM_URI");
				if (src != null && src.length() > 0) {
					if (isCurrentFile || cache.containsItem(src)) {
						long loaded = intent.getLongExtra("com.NorveNia.extra.PROGRESS_BYTES", 0L);
						long expected = intent.getLongExtra("com.NorveNia.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra("com.NorveNia.extra.TO_PATH");
						String displayName = "";
						// Shows only the last path segment: "/music/a/track.mp3" becomes
						// "track.mp3"; a path with only backslashes is split on the last one.
						if (path != null) {
							displayName = path;
							int index = displayName.lastIndexOf('/');
							if (index < 0) {
								index = displayName.lastIndexOf('\\');
							}
							if (index >= 0) {
								displayName = displayName.substring(index + 1);
							}
						}
						// Expected bytes become the bar's maximum and loaded bytes its position,
						// both narrowed to int.
						NotificationCompat.Builder builder = getNotificationBuilder(
						).setContentText(
								displayName
						).setProgress(
								(int)expected,
								(int)loaded,
								false
						);
						Notification notification = builder.build();
						// Reuses the foreground notification's id, so the progress replaces that
						// notification's content.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.NorveNia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String src = intent.getStringExtra("com.NorveNia.extra.FROM_URI");
				if (src != null && src.length() > 0) {
					if (isCurrentFile || cache.containsItem(src)) {
						// The count is released only for results that raised it: the current file
						// or a pending source.
						cache.setItemStatus(src, CacheItem.CacheState.CANCELLED);
						if (isCurrentFile || isPending(src)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(src);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.NorveNia.FileDownloader.broadcast.ERROR".equals(action)) {
				String src = intent.getStringExtra("com.NorveNia.extra.FROM_URI");
				if (src != null && src.length() > 0) {
					if (isCurrentFile || cache.containsItem(src)) {
						cache.setItemStatus(src, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE");
						// A nonempty message is forwarded with the source as FILE; otherwise the
						// generic ERROR broadcast is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.NorveNia.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.NorveNia.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.NorveNia.extra.FILE", src);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (isCurrentFile || isPending(src)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(src);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only the result for the save in flight is handled; results for other names are ignored.
	 */
	public class AudioCacheSaverReceiver
	        extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.NorveNia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.NorveNia.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Uses the start time so changes made during the save stay marked unsaved.
					lastSaveTime = saveStartTime;
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.NorveNia.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.NorveNia.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saveIntent);
					savingFileName = "";
					// A queued load waits for the save to end, whatever its outcome.
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.NorveNia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.NorveNia.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.NorveNia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.NorveNia.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED comes in two forms: a merge-and-delete load started by mergeAndDelete, or a normal
	 * load of the current file.
	 */
	public class AudioCacheLoaderReceiver
	        extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.NorveNia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.NorveNia.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.NorveNia.extra.MERGE_AND_DELETE", false);
				if (merge) {
					// merge the loaded cache into the current one and delete its file
					boolean merged = false;
					if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
						// The merge goes ahead only when a map is registered under the loaded file
						// name; otherwise nothing is merged and no LOADED broadcast is sent.
						AudioCacheMap cache = findCache(filename);
						if (cache != null) {
							if (cache != null) {
								cache.deleteCallback = deleteListener;
								cache.statusCallback = statusListener;
								// The current entries go into the loaded map, which then becomes
								// current and is registered under the current file name.
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
									cache.mergeFrom(AudioCacheService.this.cache);
								}
								AudioCacheService.this.cache = cache;
								registerCache(currentFileName, AudioCacheService.this.cache);
							}
							// The old cache file is in the app's private files directory and is
							// deleted in the background if it still exists.
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							boolean deleted = !file.exists();
							if (!deleted) {
								new FileDeleteTask(new DeleteCompletionCallback(AudioCacheService.this, path)).execute(path);
							}
							// Flagging the file not found stops mergeAndDelete from loading it
							// again, and its registry entry is dropped.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cachesByName != null) {
								cachesByName.remove(filename);
							}
							merged = true;
						}
					}
					if (merged) {
						// Stamping a change makes the merged map get saved on the next save check.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
					// Takes the registered branch of setCurrentFile, keeping entries made in
					// memory while the load ran.
					setCurrentFile(filename, true);
					if (filename.equals(queuedFileName)) {
						queuedFileName = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFileName = "";
				}
			} else if ("com.NorveNia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.NorveNia.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.NorveNia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.NorveNia.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.NorveNia.extra.MERGE_AND_DELETE", false);
				// A missing merge source is only flagged, so later mergeAndDelete calls skip it;
				// no error is broadcast.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.NorveNia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.NorveNia.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.NorveNia.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored; others are reported only when
				// they match the load in flight.
				if (!merge) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Reports the updater's results for downloads stored in another cache file and releases their
	 * pending counts.
	 */
	public class AudioCacheUpdaterReceiver
	        extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.NorveNia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.NorveNia.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.NorveNia.extra.PATH");
					boolean playAfterDownload = intent.getBooleanExtra("com.NorveNia.extra.AUTOPLAY", false);
					if (playAfterDownload) {
						PendingIntent playIntent = intent.getParcelableExtra("com.NorveNia.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send(AudioCacheService.this, 0, new Intent().putExtra("com.NorveNia.extra.TO_PATH", path));
							} catch (PendingIntent.CanceledException x) { ; }
						}
					}
					// Only a pending key releases a count; either way DOWNLOADED is broadcast with
					// the stored path.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
						}
						if (pendingDownloads != null && pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.NorveNia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.NorveNia.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
					}
					if (pendingDownloads != null && pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.NorveNia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.NorveNia.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
					}
					if (pendingDownloads != null && pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
};
