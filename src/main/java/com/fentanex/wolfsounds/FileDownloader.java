/*
 * Each intent makes one HTTP request. The status and content type are checked before any of the
 * body is read. The body is then copied in 8 KB chunks to a ".part" file, with progress
 * broadcasts, and the part file is renamed onto the target. cancelled is shared between onDestroy
 * on the main thread and the copy loop on the worker thread.
 */
package com.fentanex.wolfsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH off the main thread. Results are broadcast as
 * com.fentanex.wolfsounds.FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED, each carrying the start intent's extras. The file is written beside TO_PATH and
 * moved there once complete, so nothing half-written stays at TO_PATH.
 */
public class FileDownloader extends IntentService {

	/**
	 * Volatile so the worker thread sees the value that onDestroy sets on the main thread; nothing
	 * resets it.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Stopping the service before the download ends cancels it.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String toPath = intent.getStringExtra("com.fentanex.wolfsounds.extra.TO_PATH");
		// Declared before the try so the catch can delete it whichever step failed.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(
					intent.getStringExtra("com.fentanex.wolfsounds.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.fentanex.wolfsounds.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> refusedTypes =
					intent.getStringArrayListExtra("com.fentanex.wolfsounds.extra.UNACCEPTABLE_MIME_TYPES");
			// Any code outside 200–299, such as 404 Not Found, is reported with the server's
			// message before any file is created.
			if (code < 200 || code > 299) {
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
			} else if (type != null && refusedTypes != null
					&& refusedTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				sendError(intent, "Unacceptable content type " + type);
			} else {
				// This is -1 when the length is unknown; done then never equals total, so progress
				// goes out only every 64 KB.
				long total = connection.getContentLengthLong();
				send(result(intent, "DOWNLOADING"));
				long done = 0;
				long reported = 0;
				// Both streams are closed when this block ends, before the rename below, so the
				// part file is complete when it is moved.
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					// The flag is checked after each read, so a cancel takes effect once the
					// current read returns.
					for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
						out.write(buffer, 0, n);
						done += n;
						// For a 100000-byte body read in full 8192-byte chunks, reports go out at
						// 65536 (the 64 KB step) and at 100000 (done equals total), and no others.
						if (done - reported >= 65536 || done == total) {
							reported = done;
							send(result(intent, "PROGRESS")
									.putExtra("com.fentanex.wolfsounds.extra.PROGRESS_BYTES", done)
									.putExtra("com.fentanex.wolfsounds.extra.TOTAL_BYTES", total));
						}
					}
				}
				if (cancelled) {
					// Removing the part file means a cancelled download leaves nothing at either
					// path.
					part.delete();
					send(result(intent, "CANCELLED"));
				} else if (part.renameTo(new File(toPath))) {
					send(result(intent, "DOWNLOADED"));
				} else {
					// A failed rename goes to the catch below, which deletes the part file and
					// sends ERROR.
					throw new IOException("Unable to write " + toPath);
				}
			}
		} catch (IOException e) {
			// When the failure came before the part file was opened, delete just returns false.
			part.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Intent result(Intent start, String name) {
		return new Intent("com.fentanex.wolfsounds.FileDownloader.broadcast." + name)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(start);
	}

	private void sendError(Intent start, String message) {
		send(result(start, "ERROR").putExtra("com.fentanex.wolfsounds.extra.ERROR_MESSAGE", message));
	}

	private void send(Intent result) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
