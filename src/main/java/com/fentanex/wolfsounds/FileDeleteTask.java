/*
 * One task per deletion; the listener given at construction receives the result on the main
 * thread.
 */
package com.fentanex.wolfsounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then tells its listener on
 * the main thread whether the file was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteListener {
		void onFileDeleted(boolean success);
	}

	private final FileDeleteListener listener;

	FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; File.delete returns false without throwing for a missing
		// file or a non-empty directory.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onFileDeleted(success);
	}
}
