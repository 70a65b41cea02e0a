/*
 * Runs on the IntentService worker thread, one intent at a time. It resolves the name in the app's
 * private files, reads it with AudioCacheMap.read and hands the map to
 * AudioCacheService.putCacheMap. It reports the outcome by a local broadcast that echoes both
 * extras, so a receiver can tell a plain load from a merge.
 */
package com.fentanex.wolfsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name, then broadcasts
 * com.fentanex.wolfsounds.AudioCacheLoader.broadcast.LOADED; FILE_NOT_FOUND when there is no
 * such file, or for a merge (MERGE_AND_DELETE) of a file already marked not found; ERROR when it
 * cannot be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.fentanex.wolfsounds.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.fentanex.wolfsounds.extra.MERGE_AND_DELETE", false);
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		// The not-found check is made only for a merge, and such a file is then skipped even if it
		// exists; a plain load reads any file that exists.
		if (!(mergeAndDelete && AudioCacheService.isNotFound(this, filename)) && file.exists()) {
			try {
				AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
				result = "LOADED";
			} catch (IOException e) {
				// A malformed line or an unknown status also lands here, because read rethrows
				// both as IOException.
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.fentanex.wolfsounds.AudioCacheLoader.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.fentanex.wolfsounds.extra.FILENAME", filename)
						.putExtra("com.fentanex.wolfsounds.extra.MERGE_AND_DELETE", mergeAndDelete));
	}
}
