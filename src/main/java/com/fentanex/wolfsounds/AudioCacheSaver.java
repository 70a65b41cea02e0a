/*
 * Writes happen on the IntentService worker thread while the service holds a foreground
 * notification. onCreate raises it through startInForeground, which AudioCacheUpdater also uses.
 * The map is looked up by file name in AudioCacheService's registry, so the map the caller keeps
 * changing is the one written.
 */
package com.fentanex.wolfsounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to that file in the app's private files, in the
 * foreground, then broadcasts com.fentanex.wolfsounds.AudioCacheSaver.broadcast.SAVED, or ERROR
 * when no map is registered or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so the foreground starts at once, on the service's
	 * "audio_cache" channel.
	 */
	static void startInForeground(Service service, int notificationId) {
		service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Raised in onCreate, before any intent is handled, so the foreground starts as soon as
		// the service exists.
		startInForeground(this, R.id.audio_saver_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
		// Looked up when the intent is handled, so changes made after the save was requested are
		// written too.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.fentanex.wolfsounds.AudioCacheSaver.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.fentanex.wolfsounds.extra.FILENAME", filename));
		// The notification is dropped after every intent; the IntentService stops itself once its
		// queue is empty.
		stopForeground(true);
	}
}
