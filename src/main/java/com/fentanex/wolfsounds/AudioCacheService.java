/*
 * Keeps an in-memory map of cached audio items for the current cache file and runs the work around
 * it: downloads through FileDownloader, saving and loading through AudioCacheSaver and
 * AudioCacheLoader, and updates to other cache files through AudioCacheUpdater. Those components
 * report back with local broadcasts, which the inner receivers turn into map updates and this
 * service's own broadcasts. The static cacheMaps registry hands maps between components by
 * filename, because the saver's intent carries only the filename. savingFilename and
 * loadingFilename each hold at most one save and one load in flight. activeDownloads and
 * pendingDownloads keep the service in the foreground until the last started download ends; at
 * that point a save runs if the map is dirty.
 */
package com.fentanex.wolfsounds;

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

/**
 * Callers can use it through a binder or through start intents; both paths end in the same
 * methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {

	/**
	 * Empty until setCurrentFile runs. Save and load actions fall back to it when they get no
	 * filename, and downloader broadcasts count as tracked only when their cache filename equals
	 * it.
	 */
	String currentFilename = "";
	private AudioCacheController.CacheStatusListener statusListener;
	/**
	 * Every map made current gets this listener, so map-side deletions come back as a DELETED
	 * broadcast or an ERROR with the path in the message.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initialisers run in order, so deleteListener is already set here; placing this line
	 * above it would hand the map a null listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true. It then
	 * rebroadcasts the status as its enum name with the item key, and only after that calls the
	 * outside listener, if one is set.
	 */
	private AudioCacheController.CacheStatusListener mapStatusListener = new AudioCacheController.CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.DownloadStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastManager
					.sendBroadcast(new Intent()
							.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.STATUS_CHANGE")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.fentanex.wolfsounds.extra.STATUS", status.name())
							.putExtra("com.fentanex.wolfsounds.extra.FILE", key));
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Assigned in onCreate; every broadcaster and receiver below relies on onCreate having run
	 * first.
	 */
	LocalBroadcastManager broadcastManager;
	private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the save in flight, or "" when idle; a saver broadcast is accepted only when its
	 * filename matches.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, or "" when idle; it blocks a second load of the same file until
	 * a result arrives.
	 */
	private String loadingFilename;
	/**
	 * When non-empty, it is loaded as soon as the current save ends, whether that save succeeded,
	 * was cancelled or failed.
	 */
	private String queuedLoadFilename = "";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of downloads started by startDownload that have not reached a terminal broadcast. The
	 * receivers clamp it at zero and leave the foreground when it gets there.
	 */
	private int activeDownloads;
	/**
	 * Wall-clock milliseconds of the last map change. If it is later than lastSavedTime, the map
	 * is dirty: a change at 1000 after a save stamped 900 gives dirty, and a SAVED at 1200 clears
	 * it.
	 */
	private long lastChangeTime;
	private long lastSavedTime;
	/**
	 * Created lazily and set back to null whenever it empties, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static, so it outlives each service instance and is shared process-wide. It is a
	 * ConcurrentHashMap created on first put.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;


	/**
	 * Null or empty filenames are ignored. A null map removes the entry instead of storing it,
	 * since ConcurrentHashMap rejects null values.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() != 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (map != null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}


	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}


	/**
	 * Reads the flag that markNotFound stores under "notfound_" plus the filename. The filename
	 * must not be null, because length() is called on it directly; an empty name gives false.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean ret = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				ret = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return ret;
	}


	/**
	 * The write goes through apply(), so it is asynchronous. Nothing in this class sets the flag
	 * back to false.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putBoolean("notfound_" + filename, true);
					ed.apply();
				}
			}
		}
	}


	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSavedTime;
	}


	/**
	 * Runs only for a filename other than the current one whose map is already registered. It
	 * gives that map the service listeners, merges the current map into it and makes it current
	 * under currentFilename. It then deletes the merged file in the background, marks the file not
	 * found and drops its registry entry. Returns true only when such a map existed.
	 */
	private boolean mergeCache(String filename) {
		boolean ret = false;
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map != null) {
				map.deleteListener = deleteListener;
				map.statusListener = mapStatusListener;
				if (map != cacheMap && cacheMap != null) {
					map.merge(cacheMap);
				}
				cacheMap = map;
				// When currentFilename is empty, putCacheMap ignores this call, so the merged map
				// is current but not registered.
				putCacheMap(currentFilename, cacheMap);
				File file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
						@Override
						public void onFileDeleted(boolean success) {
							// the result of deleting the merged file is ignored
						}
					});
					task.execute(path);
				}
				// Flags the merged file so that isNotFound reports it from now on, even before the
				// background delete finishes.
				markNotFound(this, filename);
				putCacheMap(filename, null);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	/**
	 * Returning true makes the system call onRebind, instead of onBind, when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Sets up the notification channel and attaches the status listener. The null checks on the
	 * four receivers keep each one registered only once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Android O and later post nothing without a channel. This one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map from the field initialiser normally stays. A new one is made only if the field
		// holds null or the shared EMPTY instance, so the listener is never attached to that
		// shared object.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = mapStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fentanex.wolfsounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fentanex.wolfsounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fentanex.wolfsounds.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fentanex.wolfsounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fentanex.wolfsounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fentanex.wolfsounds.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fentanex.wolfsounds.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fentanex.wolfsounds.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fentanex.wolfsounds.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.fentanex.wolfsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.fentanex.wolfsounds.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fentanex.wolfsounds.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fentanex.wolfsounds.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.fentanex.wolfsounds.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.fentanex.wolfsounds.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are removed first so no broadcast can reach a half-torn-down service. The save
	 * request must come before cacheMap is cleared, because startSaver skips a null map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay in the static registry after the service is gone, so its listeners are
		// cut to stop it calling back into this instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent action; unknown actions and SET_ITEM do nothing. START_NOT_STICKY
	 * means the system does not restart the service on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.fentanex.wolfsounds.AudioCache.action.START")) {
			// nothing to do
		} else if  (action.equals("com.fentanex.wolfsounds.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null
					&& currentFilename.length() > 0) {
				filename = this.currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
			// lastSavedTime; without it, every request starts a save.
			if (intent.getBooleanExtra("com.fentanex.wolfsounds.extra.ONLY_IF_CHANGED", false)) {
				if (hasUnsavedChanges()) {
					saveCache(filename);
				}
			} else {
				saveCache(filename);
			}
		} else if (action.equals("com.fentanex.wolfsounds.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null
					&& currentFilename.length() > 0) {
				filename = this.currentFilename;
			}
			loadFile(filename);
		} else if (action.equals("com.fentanex.wolfsounds.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.fentanex.wolfsounds.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.fentanex.wolfsounds.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.fentanex.wolfsounds.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.fentanex.wolfsounds.extra.AUTOPLAY_INTENT");
			startDownload(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.fentanex.wolfsounds.AudioCache.action.DELETE")) {
			deleteDownload(intent.getStringExtra("com.fentanex.wolfsounds.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	// interface implementations

	public final boolean download(String url) {
		return startDownload(url, false, false, null);
	}

	/**
	 * Acts only when a map exists, the key is non-empty, there is a connection and the item is
	 * marked downloaded; otherwise it returns false. It returns true once acted on, including when
	 * the item has no path.
	 */
	public final boolean deleteDownload(final String uri) {
		boolean result = false;
		// ignore if no network connection or no key specified, or if item doesn't exist in the map
		if (cacheMap != null && uri != null && uri.length() > 0 && ConnectivityChecker.isConnected()
				&& cacheMap.isDownloaded(uri)) {
			final String path = cacheMap.getPath(uri);
			if (path != null && path.length() > 0) {
				File f = new File(path);
				// The item stays marked downloaded until the background delete reports back. A
				// failed delete leaves it marked and broadcasts an ERROR naming the path.
				if (f.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
						@Override
						public void onFileDeleted(boolean success) {
							if (success) {
								cacheMap.setDownloaded(uri, false);
								cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					// A file that is already gone is cleared at once. No DELETED broadcast is sent
					// in this case, but setStatus still fires a STATUS_CHANGE.
					cacheMap.setDownloaded(uri, false);
					cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
				}
				result = true;
			} else {
				result = true;
			}
		}
		return result;
	}

	@Override
	public final void setCacheStatusListener(AudioCacheController.CacheStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * The query methods fall back to an empty item, false or "" when the map is null, as it is
	 * after onDestroy.
	 */
	@Override
	public final CacheItem getItem(String key) {
		return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
	}

	@Override
	public final boolean containsItem(String key) {
		return (cacheMap != null ? cacheMap.contains(key) : false);
	}

	@Override
	public final boolean isCached(String key) {
		return (cacheMap != null ? cacheMap.isDownloaded(key) : false);
	}

	@Override
	public final String getItemPath(String key) {
		return (cacheMap != null ? cacheMap.getPath(key) : "");
	}

	/**
	 * With no registered map for the name, it creates, registers and starts loading a fresh map,
	 * and drops the previous one whatever mergePrevious says. Otherwise it adopts the registered
	 * map and can merge the previous one into it. Trace: a first call for "a" registers an empty
	 * map and loads it. Its LOADED broadcast calls back here with mergePrevious true and merges
	 * the empty map into the one now registered for "a".
	 */
	final void setCurrentFile(String filename, boolean mergePrevious) {
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = mapStatusListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = mapStatusListener;
			if (mergePrevious && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		this.currentFilename = filename;
	}

	@Override
	public final void setItemStatus(String key, CacheItem.DownloadStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setItemDownloaded(String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	/**
	 * The filename does not have to be the current one: the current map is registered and saved
	 * under whatever name is given.
	 */
	final void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	// helpers

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cacheMap); 
		}
	}

	/**
	 * A repeat request for the file already being saved is dropped. A different filename starts at
	 * once and replaces savingFilename, so only the latest save's broadcasts are matched.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null
				&& !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map must be registered before the saver starts, because the intent passes only
			// its filename.
			AudioCacheService.putCacheMap(filename, map);
			intent.putExtra("com.fentanex.wolfsounds.extra.FILENAME", filename);
			savingFilename = filename;
			// From Android O, a service started this way must call startForeground soon after it
			// starts, or the system stops it.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A repeat load of the file already loading is dropped. A load that does start also clears a
	 * matching queued load, so that load is not run a second time later.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.fentanex.wolfsounds.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedLoadFilename)) {
				queuedLoadFilename = "";
			}
		}
	}

	/**
	 * Built once and reused. setContentText and setProgress change this shared builder, so each
	 * notification shows whatever was last set. The "audio_cache" id matches the channel made in
	 * onCreate.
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

	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final boolean isPendingDownload(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * A key that is already pending returns true without touching the counter. When a download
	 * is started, activeDownloads is raised and the service goes to the foreground under the
	 * shared notification id. Terminal downloader or updater broadcasts lower the counter and
	 * leave the foreground at zero.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(url)) {
			return true;
		}
		boolean result = false;
		if (cacheMap != null && url != null && url.length() > 0) {
			// Without overwrite, an item marked downloaded whose file still exists is reported as
			// ALREADY_IN_CACHE and is not fetched. If the file is missing, it is downloaded again.
			if (!overwrite && cacheMap.isDownloaded(url)) {
				String path = cacheMap.getPath(url);
				if (new File(path).exists()) {
					cacheMap.setStatus(url, CacheItem.DownloadStatus.READY);
					broadcastManager.sendBroadcast(new Intent()
							.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.ALREADY_IN_CACHE")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.fentanex.wolfsounds.extra.FROM_URI", url)
							.putExtra("com.fentanex.wolfsounds.extra.TO_PATH", path));
					result = true;
				}
			}
			if (!result) {
				// With no connection it returns false and leaves the item's status unchanged.
				if (ConnectivityChecker.isConnected()) {
					cacheMap.setStatus(url, CacheItem.DownloadStatus.QUEUED);
					new File(cacheMap.getDirectory()).mkdirs();
					// The new filename is stored before getPath is read for TO_PATH, so the
					// downloader writes to the path the map now records.
					String filename = cacheMap.makeFilename(url);
					cacheMap.setFilename(url, filename);
					Intent intent = new Intent(this, FileDownloader.class)
							.putExtra("com.fentanex.wolfsounds.extra.FROM_URI", url)
							.putExtra("com.fentanex.wolfsounds.extra.TO_PATH", cacheMap.getPath(url))
							.putExtra("com.fentanex.wolfsounds.extra.ACCEPT_HEADER", "audio/*")
							.putExtra("com.fentanex.wolfsounds.extra.AUTOPLAY", autoplay)
							.putExtra("com.fentanex.wolfsounds.extra.AUDIO_CACHE_FILENAME", currentFilename)
							.putExtra("com.fentanex.wolfsounds.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.fentanex.wolfsounds.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.fentanex.wolfsounds.extra.OVERWRITE", overwrite);
					ArrayList<String> unacceptableTypes = new ArrayList<>();
					unacceptableTypes.add("text/html");
					intent.putStringArrayListExtra("com.fentanex.wolfsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
					Notification notification = getNotificationBuilder().setContentText("").build();
					// The counter goes up before the service enters the foreground. With two
					// downloads, the first finishing leaves it at 1 and the service stays
					// foreground; the second brings it to 0, which triggers the save and
					// stopForeground.
					activeDownloads++;
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					addPendingDownload(url);
					result = true;
				}
			}
		}
		return result;
	}

	// broadcasters

	final void broadcastError() {
		broadcastManager.sendBroadcast(new Intent()
				.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.fentanex.wolfsounds.extra.FILE", ""));
	}

	final void broadcastErrorFor(String itemKey, String message) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.fentanex.wolfsounds.extra.ERROR_MESSAGE", message)
				.putExtra("com.fentanex.wolfsounds.extra.FILE", itemKey));
	}

	/**
	 * The DOWNLOADED broadcast is sent both by the downloader receiver and by the updater
	 * receiver.
	 */
	final void broadcastDownloaded(String fromUrl, String toPath) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.fentanex.wolfsounds.extra.FROM_URI", fromUrl)
				.putExtra("com.fentanex.wolfsounds.extra.TO_PATH", toPath));
	}

	final void broadcastDeleted(String url, String fromPath) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.DELETED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.fentanex.wolfsounds.extra.FROM_URI", url)
				.putExtra("com.fentanex.wolfsounds.extra.TO_PATH", fromPath));
	}

	final void broadcastLoaded(String filename) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.fentanex.wolfsounds.extra.FILENAME", filename));
	}

	/**
	 * Sent for both load and save cancellations, so listeners tell them apart only by the
	 * filename.
	 */
	final void broadcastCancelled(String filename) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.CANCELLED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.fentanex.wolfsounds.extra.FILENAME", filename));
	}

	// broadcast receivers

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String mapFilename = intent.getStringExtra("com.fentanex.wolfsounds.extra.AUDIO_CACHE_FILENAME");
			boolean tracked = false;
			if (mapFilename != null && mapFilename.equals(currentFilename)) {
				tracked = true;
			}
			// A download started elsewhere is added to the pending set here, which makes its later
			// terminal broadcast lower activeDownloads.
			if ("com.fentanex.wolfsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.FROM_URI");
				if (key != null && key.length() > 0 && (tracked || cacheMap.contains(key))) {
					String filepath = intent.getStringExtra("com.fentanex.wolfsounds.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.DownloadStatus.DOWNLOADING);
					addPendingDownload(key);
					broadcastManager.sendBroadcast(new Intent()
							.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.DOWNLOADING")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.fentanex.wolfsounds.extra.FROM_URI", key)
							.putExtra("com.fentanex.wolfsounds.extra.TO_PATH", filepath));
				}
			} else if ("com.fentanex.wolfsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.FROM_URI");
				if (key != null && key.length() > 0 && (tracked || cacheMap.contains(key))) {
					// Missing byte counts default to 0. Both counts are narrowed to int for the
					// progress bar.
					long progress = intent.getLongExtra("com.fentanex.wolfsounds.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.fentanex.wolfsounds.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.fentanex.wolfsounds.extra.TO_PATH");
					String file = (path != null ? fileNameOf(path) : "");
					Notification notification = getNotificationBuilder()
							.setContentText(file)
							.setProgress((int) total, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.fentanex.wolfsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (tracked || cacheMap.contains(key)) {
						String filepath = intent.getStringExtra("com.fentanex.wolfsounds.extra.TO_PATH");
						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.fentanex.wolfsounds.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent =
									intent.getParcelableExtra("com.fentanex.wolfsounds.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// Must be read before the key is removed, or isPendingDownload would
						// always be false at this point.
						boolean mainFileDownload = (tracked || isPendingDownload(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filepath);
						// The map changed, so a count reaching zero saves the dirty map and also
						// removes the notification.
						if (mainFileDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for a different cache file is passed to AudioCacheUpdater with
					// all of the original extras, plus the map filename, key and path, so the
					// updater can record it in that file. If the key was also in the current map,
					// it was handled above, and the updater's later SAVED broadcast finds it no
					// longer pending. In that case it only broadcasts DOWNLOADED again.
					if (!tracked) {
						String filepath = intent.getStringExtra("com.fentanex.wolfsounds.extra.TO_PATH");
						if (mapFilename != null && mapFilename.length() > 0 && key != null && key.length() > 0
								&& filepath != null && filepath.length() > 0) {
							Intent i = new Intent("com.fentanex.wolfsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							i.putExtras(intent.getExtras());
							i.putExtra("com.fentanex.wolfsounds.extra.AUDIO_CACHE_FILENAME", mapFilename)
									.putExtra("com.fentanex.wolfsounds.extra.KEY", key)
									.putExtra("com.fentanex.wolfsounds.extra.PATH", filepath);
							ContextCompat.startForegroundService(
									AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.fentanex.wolfsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The status is always set to CANCELLED, but the counter changes only for tracked
				// or pending downloads.
				String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.FROM_URI");
				if (key != null && key.length() > 0 && (tracked || cacheMap.contains(key))) {
					cacheMap.setStatus(key, CacheItem.DownloadStatus.CANCELLED);
					if (tracked || isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.fentanex.wolfsounds.FileDownloader.broadcast.ERROR".equals(action)) {
				// The downloader's message is passed on when it has one; otherwise the generic
				// error is sent.
				String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.FROM_URI");
				if (key != null && key.length() > 0 && (tracked || cacheMap.contains(key))) {
					cacheMap.setStatus(key, CacheItem.DownloadStatus.ERROR);
					String message = intent.getStringExtra("com.fentanex.wolfsounds.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						broadcastErrorFor(key, message);
					} else {
						broadcastError();
					}
					if (tracked || isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps the text after the last '/'; if there is no '/', it uses the last '\' instead. For
	 * example, "x/y/a.mp3" gives "a.mp3". A path with no separator comes back unchanged, and one
	 * ending in a separator gives "".
	 */
	private static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			++index;
			path = path.substring(index);
		}
		return path;
	}

	/**
	 * Loads marked MERGE_AND_DELETE are folded into the current map and do not touch
	 * loadingFilename. Normal loads finish the load of the current file or of the file named by
	 * loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fentanex.wolfsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.fentanex.wolfsounds.extra.MERGE_AND_DELETE", false);
					// After a merge the map differs from what is saved, so it is marked dirty.
					// Nothing is broadcast if the file's map was never registered.
					if (mergeAndDelete) {
						if (mergeCache(filename)) {
							lastChangeTime = System.currentTimeMillis(); // mark cache dirty
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						setCurrentFile(filename, true); // merge the previous map into the loaded one
						if (filename.equals(queuedLoadFilename)) {
							queuedLoadFilename = "";
						}
						lastChangeTime = System.currentTimeMillis(); // mark cache dirty
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						// The loader registered the map of a file that is not current; its load ends here.
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.fentanex.wolfsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.fentanex.wolfsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.fentanex.wolfsounds.extra.MERGE_AND_DELETE", false);
				// A merge file that does not exist is flagged so it is not tried again;
				// markNotFound ignores a null or empty name.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.fentanex.wolfsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.fentanex.wolfsounds.extra.MERGE_AND_DELETE", false);
				// Errors during merge loads are dropped without any broadcast.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Only broadcasts for the latest save are acted on. Each of the three outcomes frees
	 * savingFilename before starting a queued load, since loadFile does not check the saver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fentanex.wolfsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// The stamp is taken when this broadcast arrives, not when the saver wrote the
					// file.
					lastSavedTime = System.currentTimeMillis(); // mark cache not dirty
					broadcastManager.sendBroadcast(new Intent()
							.setAction("com.fentanex.wolfsounds.AudioCache.broadcast.SAVED")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.fentanex.wolfsounds.extra.FILENAME", filename));
					savingFilename = "";
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						loadFile(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			} else if ("com.fentanex.wolfsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						loadFile(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			} else if ("com.fentanex.wolfsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						loadFile(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the AudioCacheUpdater work started for downloads into other cache files. Only keys
	 * still pending change activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fentanex.wolfsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.fentanex.wolfsounds.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(
							"com.fentanex.wolfsounds.extra.AUTOPLAY", false);
					// Autoplay runs here for downloads that were forwarded, since the downloader
					// receiver skips it for untracked keys that are not in the current map.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.fentanex.wolfsounds.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.fentanex.wolfsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.fentanex.wolfsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
