/*
 * Bound Android service that keeps an AudioCacheMap of downloaded audio items for one current
 * cache file, and runs downloads, saves and loads by starting FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater with intents. Four inner receivers take those helpers'
 * local broadcasts, update item statuses in the map, and re-broadcast the results under the
 * AudioCache actions. Each download raises activeDownloadCount and adds its URL to pendingUrls;
 * each finish, cancel or error takes them back, and when the count reaches zero the cache is saved
 * if it changed and foreground mode ends. The static cacheMaps registry links a file name to its
 * map, and savingFileName, loadingFileName and pendingLoadName keep a load from starting while the
 * same file is being saved. onCreate must run before other calls, because it sets
 * localBroadcastManager and registers the receivers.
 */
package com.zalvitor.mp3.almulk.artinya;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service and controller methods reach the map only through the cacheMap field and check it
 * for null first, so after onDestroy the getters return empty defaults instead of failing.
 */
public class AudioCacheService extends Service
	implements AudioCacheController {

	/**
	 * Registry of maps by cache file name. It is static, so entries outlive any one service
	 * instance. It is created lazily on first registration and stays null until then, which is why
	 * every reader checks for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Value passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Map for currentFileName. It is replaced by setCurrentFile and by a merge-and-delete load,
	 * and set to null in onDestroy.
	 */
	AudioCacheMap cacheMap;
	/**
	 * Empty until setCurrentFile runs. It tags each download intent so the receivers can tell
	 * whether a result belongs to the cache now in use.
	 */
	String currentFileName = "";
	/**
	 * Name of the file whose load is running. onCreate resets it to "", and each load outcome for
	 * that name clears it again.
	 */
	private String loadingFileName;
	/**
	 * Load request held back because the same file was being saved. The saver receiver replays it
	 * once the save ends in any way.
	 */
	private String pendingLoadName = "";

	/**
	 * Stamped on every item status change and on each applied load. It is compared with
	 * lastSaveTime to decide whether a save is needed.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver confirms SAVED for the file being saved.
	 */
	private long lastSaveTime;

	/**
	 * URLs whose download has been started or reported. The set is created on first add and reset
	 * to null when it empties, so isPending checks for null before use.
	 */
	private Set<String> pendingUrls;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns the map's deletion results into a DELETED broadcast, or into an ERROR broadcast with a
	 * localized message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(@Nullable String key, @Nullable String filePath,
						  boolean success) {
			if (success)
				broadcastDeleted(key, filePath);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	/**
	 * Builds a map before onCreate runs. Its statusListener is attached only in onCreate, so
	 * status changes made earlier are not broadcast.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	}

	private AudioCacheController.StatusListener externalStatusListener;
	/**
	 * Each status change stamps lastChangeTime, which marks the cache as changed for
	 * saveCacheIfChanged. It then broadcasts STATUS_CHANGE with the enum name and the key, and
	 * last informs any external listener.
	 */
	private AudioCacheController.StatusListener broadcastStatusListener = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(@Nullable String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent()
					.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.STATUS_CHANGE")
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.zalvitor.mp3.almulk.artinya.extra.STATUS", status.name())
					.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILE", key));
			if (externalStatusListener != null)
				externalStatusListener.onStatusChanged(key, status);
		}
	};

	private AudioCacheSaverReceiver saverReceiver;
	private String savingFileName;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Number of foreground requests still open. Each call to showForegroundNotification adds one,
	 * and each finished, cancelled or failed pending download takes one off; it is clamped at
	 * zero.
	 */
	private int activeDownloadCount;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Each call starts foreground again with the same notification id, so the one notification is
	 * replaced rather than stacked.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloadCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Example: with a count of 2 it drops to 1 and the service stays in the foreground; from 1 it
	 * drops to 0, and the foreground mode ends with the notification removed. The clamp keeps
	 * extra calls from driving the count below zero.
	 */
	private void hideForegroundNotification() {
		if (--activeDownloadCount <= 0) {
			activeDownloadCount = 0;
			stopForeground(true);
		}
	}

	/**
	 * An empty or null name is ignored. A null map removes the entry for that name instead of
	 * storing null, which ConcurrentHashMap would reject.
	 */
	public static void registerCacheMap(@Nullable String fileName, @Nullable AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMap != null)
			cacheMaps.put(fileName, cacheMap);
		else
			cacheMaps.remove(fileName);
	}

	/**
	 * Reads the flag written by markNotFound from the private "AudioCacheService" preferences. An
	 * empty name, or a flag that was never set, gives false.
	 */
	static boolean wasNotFound(@NonNull Context context, @Nullable String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			return notFound;
		} else
			return false;
	}

	/**
	 * Skips a null or empty name, a null map, or a save of the file already being saved. The map
	 * is registered under the name before the saver starts, and savingFileName is set at the same
	 * time, so startLoading for this name is deferred until the saver reports back.
	 */
	private void startSaving(@Nullable String fileName, @Nullable AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() <= 0
				|| cacheMap == null
				|| fileName.equals(savingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(fileName, cacheMap);
		intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME", fileName);
		savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Returns null for an empty name, before any registration, or when no map is stored under that
	 * name.
	 */
	@Nullable
	public static AudioCacheMap getCacheMap(@Nullable String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return null;
		if (cacheMaps == null)
			return null;
		return cacheMaps.get(fileName);
	}

	/**
	 * Stores a true "notfound_" flag for the name; apply writes it in the background.
	 */
	private static void markNotFound(@NonNull Context context, @Nullable String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Saves only the map in use, under currentFileName. With no current file, startSaving ignores
	 * the empty name.
	 */
	private void saveCacheIfChanged() {
		if (hasChangedSinceSave()) {
			startSaving(currentFileName, this.cacheMap);
		}
	}

	/**
	 * True only when a status change or load came after the last confirmed save.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once on the "audio_cache" channel that onCreate creates on Android O and later.
	 * Because the builder is reused, content text and progress set by one update stay on it until
	 * the next update changes them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A set, so reporting the same URL twice keeps a single entry.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<String>();
		pendingUrls.add(url);
	}

	/* interface */
	final void saveCache(@Nullable String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * Plain delegates to the current map; when no map is present they do nothing.
	 */
	public final void setItemIndex(@Nullable String key, int index) {
		if (cacheMap != null)
			cacheMap.setItemIndex(key, index);
	}

	public final void setItemStatusAt(@Nullable String key, int index, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setItemStatusAt(key, index, status);
	}

	public final void setItemStatus(@Nullable String key, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setItemStatus(key, status);
	}

	/**
	 * Tells listeners that fromUri is now stored at toPath.
	 */
	final void broadcastDownloaded(@Nullable String fromUri, @Nullable String toPath) {
		this.localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI", fromUri)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH", toPath));
	}

	/**
	 * When no map is registered for the name, a fresh empty map is created, registered and loaded
	 * from storage, and the previous map is simply replaced. When a map is registered, it is
	 * adopted and both listeners are rewired to this service. With merge true and a different map
	 * in use, the map in use is folded into it first, so statuses set while loading are not lost.
	 */
	final void setCurrentFile(@NonNull String fileName, boolean merge) {
		AudioCacheMap theCache = getCacheMap(fileName);
		if (theCache == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = broadcastStatusListener;
			registerCacheMap(fileName, cacheMap);
			startLoading(fileName);
		} else {
			theCache.deleteListener = deleteListener;
			theCache.statusListener = broadcastStatusListener;
			if (merge && this.cacheMap != null && theCache != this.cacheMap) {
				theCache.merge(this.cacheMap);
			}
			this.cacheMap = theCache;
		}
		currentFileName = fileName;
	}

	/**
	 * Returns true without work when the URL is already pending, so a repeated request neither
	 * starts a second download nor raises activeDownloadCount a second time. Every other path goes
	 * through showForegroundNotification, which adds one to activeDownloadCount; a path that starts
	 * no download takes that back through hideForegroundNotification.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean playAfter, PendingIntent playIntent) {
		if (isPending(fromUri))
			return true;
		else {
			showForegroundNotification(getNotificationBuilder().setContentText("").build());
		}

		// A request that cannot start takes back the count raised just above, so the foreground
		// mode can end.
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			hideForegroundNotification();
			return false;
		}

		// does the file currently exist on disk?
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String filePath = cacheMap.getItemPath(fromUri);
			File file = new File(filePath);
			if (file.exists()) {
				cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, filePath);
				hideForegroundNotification();
				return true;
			}
		}

		// With no network the item keeps its current status and the count is taken back.
		if (!NetworkUtils.isAvailable()) {
			hideForegroundNotification();
			return false;
		}

		// This status change stamps lastChangeTime through the status listener, so the cache
		// counts as changed.
		cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);

		// ensure directory exists
		File directory = new File(cacheMap.getDirectory());
		directory.mkdirs();

		// The generated name is stored first so that getItemPath can give the full target path for
		// the intent below.
		String toPath = cacheMap.makeFileName(fromUri);
		cacheMap.setItemFileName(fromUri, toPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI", fromUri);
		intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH", cacheMap.getItemPath(fromUri));
		intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.AUTOPLAY", playAfter);
		// Lets the receiver tell whether the result belongs to the cache in use or must be sent on
		// to AudioCacheUpdater.
		intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.TIMESTAMP", System.currentTimeMillis());
		if (playIntent != null)
			intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.AUTOPLAY_INTENT", playIntent);
		// The downloader is always told not to overwrite. The overwrite parameter only decides
		// whether the existing-file check above is skipped.
		intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.OVERWRITE", false);
		// HTML responses are rejected, which keeps an error page from being saved as audio.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.zalvitor.mp3.almulk.artinya.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);

		// The URL is recorded after the service starts. The count raised above stays raised until
		// a receiver ends this download.
		addPendingUrl(fromUri);
		return true;
	}

	private void broadcastAlreadyInCache(@Nullable String fromUri, @Nullable String toPath) {
		this.localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.ALREADY_IN_CACHE")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI", fromUri)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH", toPath));
	}

	/**
	 * Gives "" when no map is present.
	 */
	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	/**
	 * Does nothing when this file is already loading. While the same file is being saved, the
	 * request waits in pendingLoadName and is cleared once it has started.
	 */
	final void startLoading(@Nullable String fileName) {
		if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
			return;
		if (fileName.equals(savingFileName)) {
			pendingLoadName = fileName;
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME", fileName);
		// Set before the service starts, so a repeated request for the same file returns early.
		loadingFileName = fileName;
		startService(intent);
		// Clears a deferred request that this call has now started.
		if (fileName.equals(pendingLoadName))
			pendingLoadName = "";
	}

	final void broadcastDeleted(@Nullable String fromUri, @Nullable String toPath) {
		this.localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.DELETED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI", fromUri)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH", toPath));
	}

	/**
	 * Only one external listener is kept; passing null removes it.
	 */
	public final void setStatusListener(@Nullable AudioCacheController.StatusListener listener) {
		externalStatusListener = listener;
	}

	/**
	 * Sets only the cached flag; the file on disk and the status are left alone.
	 */
	public final void setItemFlag(@Nullable String key, boolean cached) {
		if (cacheMap != null)
			cacheMap.setCached(key, cached);
	}

	/**
	 * Error broadcast with an empty FILE extra and no message.
	 */
	final void broadcastError() {
		this.localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILE", ""));
	}

	final void broadcastErrorMessage(@Nullable String fileName, @Nullable String message) {
		this.localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.ERROR_MESSAGE", message)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILE", fileName));
	}

	/**
	 * Null-tolerant membership test: a null URL or a null set gives false.
	 */
	final boolean isPending(String fromUri) {
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean downloadItem(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns false when there is no map, the URL is empty, there is no network, or the item is
	 * not flagged cached. True means only that the request was accepted. The deletion runs in
	 * FileDeleteTask, and its callback resets the flag and status or broadcasts an error. An empty
	 * stored path returns true and changes nothing.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0
				|| !NetworkUtils.isAvailable()
				|| !cacheMap.isCached(fromUri))
			return false;
		final String filePath = cacheMap.getItemPath(fromUri);
		if (filePath != null && filePath.length() > 0) {
			// does the file currently exist on disk?
			if (new File(filePath).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onComplete(boolean success) {
						if (success) {
							cacheMap.setCached(fromUri, false);
							cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, filePath);
						} else
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
					}
				}).execute(filePath);
			} else {
				// The file is already gone, so only the map is updated and no DELETED broadcast is
				// sent.
				cacheMap.setCached(fromUri, false);
				cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
			}
		}
		return true;
	}

	/**
	 * Returns CacheItem.empty() instead of null when no map is present.
	 */
	@NonNull
	public final CacheItem getItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cacheMap != null)
			return cacheMap.hasItem(key);
		return false;
	}

	public final boolean isItemCached(String key) {
		if (cacheMap != null)
			return cacheMap.isCached(key);
		return false;
	}

	public final String getItemPath(@Nullable String fromUri) {
		if (cacheMap != null)
			return cacheMap.getItemPath(fromUri);
		return "";
	}

	public final String getItemFileName(@Nullable String fromUri) {
		if (cacheMap != null)
			return cacheMap.getItemFileName(fromUri);
		return "";
	}

	final void broadcastLoaded(@Nullable String fileName) {
		this.localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME", fileName));
	}

	final void broadcastCancelled(@Nullable String fileName) {
		this.localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.CANCELLED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME", fileName));
	}

	/* service */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	/**
	 * localBroadcastManager is set first because the listeners and receivers send through it. The
	 * channel must exist on Android O and later before any foreground notification is posted.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The EMPTY placeholder is replaced, because status listeners and downloads must write to
		// a map of their own.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

		cacheMap.statusListener = broadcastStatusListener;

		// Each receiver is registered only once per instance. Registering the saver and loader
		// also resets their in-flight names, so a stale name cannot block a save or load.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvitor.mp3.almulk.artinya.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * isCurrent is true when the download was tagged with the file in use. Events for other cache
	 * files still update the map in use, but only when it already holds the key. The action tests
	 * are separate ifs, yet each intent has one action, so only one branch runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
			// Marks the item DOWNLOADING and records its URL as pending, which also covers
			// downloads started elsewhere, then forwards the event under the AudioCache action.
			if ("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (!isCurrent && !cacheMap.hasItem(fromUri))
					return;
				String toPath = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH");
				cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
				addPendingUrl(fromUri);
				localBroadcastManager.sendBroadcast(new Intent()
						.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.DOWNLOADING")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI", fromUri)
						.putExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH", toPath));
			}
			// handledPending must be read before the URL is removed from pendingUrls, otherwise
			// isPending would always be false and the count would never drop. Autoplay is sent
			// before the DOWNLOADED broadcast.
			if ("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				boolean handledPending = false;
				if (isCurrent || cacheMap.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH");
					cacheMap.setCached(fromUri, true);
					cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
					if (intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = intent.getParcelableExtra("com.zalvitor.mp3.almulk.artinya.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					handledPending = isCurrent || isPending(fromUri);
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					broadcastDownloaded(fromUri, toPath);
					if (handledPending) {
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download tagged with another cache file is passed to AudioCacheUpdater with
				// all original extras plus KEY and PATH, so that file's record can be updated.
				// This happens whether or not the map in use also held the key.
				if (!isCurrent) {
					String toPath = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH");
					if (cacheFileName != null && !cacheFileName.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty()) {
						Intent updateIntent = new Intent("com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
						updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.AUDIO_CACHE_FILENAME", cacheFileName);
						updateIntent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.KEY", fromUri);
						updateIntent.putExtra("com.zalvitor.mp3.almulk.artinya.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
			// Shows the bare file name. For example, "/data/x/track.mp3" has its last '/' at index
			// 7, giving "track.mp3". A backslash is tried only when there is no slash. The same
			// notification id as the foreground notification is used, so that notification updates
			// in place.
			if ("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (!isCurrent && !cacheMap.hasItem(fromUri))
					return;
				long progress = intent.getLongExtra("com.zalvitor.mp3.almulk.artinya.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.zalvitor.mp3.almulk.artinya.extra.TOTAL_BYTES", 0);
				String toPath = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.TO_PATH");
				String fileName = "";
				if (toPath != null) {
					fileName = toPath;
					int lastIndexOf = fileName.lastIndexOf('/');
					if (lastIndexOf < 0)
						lastIndexOf = fileName.lastIndexOf('\\');
					if (lastIndexOf >= 0)
						fileName = fileName.substring(lastIndexOf + 1);
				}
				Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) total, (int) progress, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			// handledPending starts from pendingUrls. For a current or known item it is recomputed
			// after the status is set to CANCELLED. Events for downloads this service did not
			// track return early without touching the count.
			if ("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				boolean handledPending = isPending(fromUri);
				if (isCurrent || cacheMap.hasItem(fromUri)) {
					cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
					handledPending = isCurrent || isPending(fromUri);
				}
				if (!handledPending)
					return;
				if (pendingUrls != null) {
					pendingUrls.remove(fromUri);
					if (pendingUrls.isEmpty())
						pendingUrls = null;
				}
				--activeDownloadCount;
				if (activeDownloadCount <= 0) {
					activeDownloadCount = 0;
					saveCacheIfChanged();
					stopForeground(true);
				}
			}
			// Same bookkeeping as a cancel. A non-empty message from the downloader is passed on;
			// otherwise a generic error is broadcast.
			if ("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				boolean handledPending = isPending(fromUri);
				if (isCurrent || cacheMap.hasItem(fromUri)) {
					cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						broadcastErrorMessage(fromUri, message);
					else
						broadcastError();
					handledPending = isCurrent || isPending(fromUri);
				}
				if (!handledPending)
					return;
				if (pendingUrls != null) {
					pendingUrls.remove(fromUri);
					if (pendingUrls.isEmpty())
						pendingUrls = null;
				}
				--activeDownloadCount;
				if (activeDownloadCount <= 0) {
					activeDownloadCount = 0;
					saveCacheIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Acts only on results for savingFileName, so a late result for another name is ignored.
	 * savingFileName is cleared before the deferred load is replayed; otherwise startLoading would
	 * see the same name still saving and defer it again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvitor.mp3.almulk.artinya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Stamped when the result arrives, which is what hasChangedSinceSave compares
					// against.
					lastSaveTime = System.currentTimeMillis();
					localBroadcastManager.sendBroadcast(new Intent()
							.setAction("com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.SAVED")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME", fileName));
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoading(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			if ("com.zalvitor.mp3.almulk.artinya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoading(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			if ("com.zalvitor.mp3.almulk.artinya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoading(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * A plain load is applied only to the current file. A merge-and-delete load folds the map in
	 * use into the loaded file's map, makes that map the current one under currentFileName,
	 * deletes the stored file, marks the name not found and drops its registry entry, so its
	 * contents move into the current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						if (!fileName.equals(currentFileName)) {
							AudioCacheMap theCache = getCacheMap(fileName);
							if (theCache != null) {
								theCache.deleteListener = deleteListener;
								theCache.statusListener = broadcastStatusListener;
								if (theCache != cacheMap && cacheMap != null)
									theCache.merge(cacheMap);
								cacheMap = theCache;
								registerCacheMap(currentFileName, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(fileName);
								final String filePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onComplete(boolean success) {
											// the merged file's removal needs no follow-up
										}
									}).execute(filePath);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								merged = true;
							}
						}
						// Stamping lastChangeTime makes the next saveCacheIfChanged write out the
						// merged result.
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A plain load is applied only if it is still the current file. If the
						// current file changed while loading, the result is ignored, and the load
						// no longer counts as running.
						if (fileName.equals(currentFileName)) {
							setCurrentFile(fileName, true);
							if (fileName.equals(pendingLoadName))
								pendingLoadName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						} else if (fileName.equals(loadingFileName))
							loadingFileName = "";
					}
				}
			}
			// Only the load in progress is reported as cancelled.
			if ("com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			// In merge mode, a missing file is recorded so that wasNotFound reports it later;
			// otherwise it ends the load in progress with an error.
			if ("com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
				if (intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			// Errors from merge-mode loads are not reported.
			if ("com.zalvitor.mp3.almulk.artinya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
				if (!intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.MERGE_AND_DELETE", false)
						&& fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file. A
	 * pending key ends its download as the downloader receiver does; CANCELLED and ERROR matter
	 * only for pending keys.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.PATH");
					if (intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = intent.getParcelableExtra("com.zalvitor.mp3.almulk.artinya.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Ends the download only if this service tracked it, so the count drops once
					// per download. The return skips the second broadcast below.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
						return;
					}
					broadcastDownloaded(key, path);
				}
			} else if ("com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.KEY");
				if (key != null && key.length() > 0
						&& isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					--activeDownloadCount;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.zalvitor.mp3.almulk.artinya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.KEY");
				if (key != null && key.length() > 0
						&& isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					--activeDownloadCount;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are removed and savingFileName is reset before saveCacheIfChanged, so the save is
	 * not blocked as already running. The map may live on in the static registry, so its listeners
	 * are detached to stop calls into this destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCacheIfChanged();
		if (this.cacheMap != null) {
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the service.
	 * For SAVE_CACHE and LOAD_CACHE, an empty FILENAME falls back to currentFileName.
	 * START_NOT_STICKY means the system does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.zalvitor.mp3.almulk.artinya.AudioCache.action.START")) {
		} else if (action.equals("com.zalvitor.mp3.almulk.artinya.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			// Without ONLY_IF_CHANGED the save always runs; with it, the save runs only after
			// unsaved changes.
			if (!intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.ONLY_IF_CHANGED", false)
					|| hasChangedSinceSave()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.zalvitor.mp3.almulk.artinya.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			startLoading(fileName);
		} else if (action.equals("com.zalvitor.mp3.almulk.artinya.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.zalvitor.mp3.almulk.artinya.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.OVERWRITE", false);
			boolean playAfter = intent.getBooleanExtra("com.zalvitor.mp3.almulk.artinya.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.zalvitor.mp3.almulk.artinya.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, playAfter, playIntent);
		} else if (action.equals("com.zalvitor.mp3.almulk.artinya.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.zalvitor.mp3.almulk.artinya.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}
}
