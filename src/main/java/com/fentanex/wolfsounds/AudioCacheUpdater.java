/*
 * Runs in the foreground like AudioCacheSaver. The download's key and path arrive as extras. The
 * target map is taken from AudioCacheService's registry while that file is loaded, or else read
 * from disk, so a download that ends after the current file has changed is still recorded in its
 * own file.
 */
package com.fentanex.wolfsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, with its file at PATH) in the cache file
 * AUDIO_CACHE_FILENAME it was started for: the registered map, or else the file read back. Then
 * broadcasts com.fentanex.wolfsounds.AudioCacheUpdater.broadcast.SAVED with the start intent's
 * extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this, R.id.audio_updater_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.fentanex.wolfsounds.extra.KEY");
		String path = intent.getStringExtra("com.fentanex.wolfsounds.extra.PATH");
		File file = getFileStreamPath(filename);
		Intent result = new Intent("com.fentanex.wolfsounds.AudioCacheUpdater.broadcast.ERROR")
				.putExtra("com.fentanex.wolfsounds.extra.KEY", key);
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// When the file is not registered, read throws IOException if the file is missing or
			// malformed, and the result stays ERROR.
			if (map == null) {
				map = AudioCacheMap.read(file);
			}
			map.setDownloaded(key, true);
			// Only the name is stored; getPath later resolves it against the cache directory.
			map.setFilename(key, new File(path).getName());
			// The status is set last, so a listener told DOWNLOADED finds the downloaded flag and
			// file name already set.
			map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
			map.write(file);
			// putExtras copies KEY, PATH and AUDIO_CACHE_FILENAME, so receivers of SAVED get
			// everything the update was started with.
			result = new Intent("com.fentanex.wolfsounds.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
		} catch (IOException e) {
			// reported as ERROR
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
		stopForeground(true);
	}
}
