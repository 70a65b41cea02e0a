/*
 * Items are created lazily by the setters through itemFor, so any setter adds its key. Readers
 * never add a key and get CacheItem.empty() for an unknown one. read builds a map with no delete
 * listener from a file, write turns a map back into lines, and merge folds one map's items into
 * another. The constructor does not set statusListener; it is assigned from outside and hears only
 * status changes.
 */
package com.fentanex.wolfsounds;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items by URL. A cache file holds one line per item: key, file name, status and
 * whether it is downloaded, separated by tabs. The items sit in a concurrent map, so a saver's
 * thread may write a map while the main thread changes it.
 */
public class AudioCacheMap {

	public interface CacheDeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * A shared instance with no delete listener; its items map can still be changed, so a setter
	 * called on it adds items.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	CacheDeleteListener deleteListener;
	AudioCacheController.CacheStatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// The -1 limit keeps trailing empty fields, so a line with an empty file name
				// still gives 4 fields; "u\t\tREADY\tfalse" splits into [u, "", READY, false].
				String[] fields = line.split("\t", -1);
				if (fields.length != 4) {
					throw new IOException("Unreadable cache line: " + line);
				}
				CacheItem item = new CacheItem(fields[0]);
				item.filename = fields[1];
				item.status = CacheItem.DownloadStatus.valueOf(fields[2]);
				item.downloaded = Boolean.parseBoolean(fields[3]);
				map.items.put(item.key, item);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	void write(File file) throws IOException {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			for (CacheItem item : items.values()) {
				// Progress is not written, so every item read back starts with progress 0. A key
				// or file name that holds a tab or newline would write a line that read cannot
				// parse.
				out.write(item.key + "\t" + item.filename + "\t" + item.status.name() + "\t" + item.downloaded + "\n");
			}
		}
	}

	boolean contains(String key) {
		return items.containsKey(key);
	}

	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Never returns null: an unknown key gets a fresh item with key "", file name "" and
		// status READY, and that item is not added to the map.
		return (item != null ? item : CacheItem.empty());
	}

	boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	/**
	 * The item's file in the cache directory, or "" when the item has no file name.
	 */
	String getPath(String key) {
		String filename = getItem(key).filename;
		// The directory is looked up on every call, so only the bare file name is stored in the
		// item.
		return (filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "");
	}

	/**
	 * Adds an unknown key, and tells statusListener when the item's status changes.
	 */
	void setStatus(String key, CacheItem.DownloadStatus status) {
		CacheItem item = itemFor(key);
		// Because it compares first, setting the same status twice notifies once, and setting
		// READY on a new key notifies nothing, since new items start as READY.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	void setProgress(String key, int progress) {
		itemFor(key).progress = progress;
	}

	void setDownloaded(String key, boolean downloaded) {
		itemFor(key).downloaded = downloaded;
	}

	void setFilename(String key, String filename) {
		itemFor(key).filename = filename;
	}

	private CacheItem itemFor(String key) {
		// computeIfAbsent on the concurrent map creates at most one item per key, even when
		// threads call it at the same time.
		return items.computeIfAbsent(key, CacheItem::new);
	}

	String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
	}

	/**
	 * A name derived from the whole URL, so the same URL always gets the same name, with the
	 * extension of the URL's last path segment.
	 */
	String makeFilename(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		int dot = (segment != null ? segment.lastIndexOf('.') : -1);
		// nameUUIDFromBytes gives a name-based UUID from the URL's UTF-8 bytes, so a URL ending in
		// a.mp3 gets that UUID plus ".mp3"; a last segment without a dot, or no path, gives the
		// bare UUID.
		return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + (dot >= 0 ? segment.substring(dot) : "");
	}

	/**
	 * Other's items join this map. A key both hold keeps this map's item unless only other's is
	 * downloaded. Where both are downloaded to different files, other's file is deleted and
	 * reported to deleteListener.
	 */
	void merge(AudioCacheMap other) {
		for (CacheItem theirs : other.items.values()) {
			CacheItem mine = items.get(theirs.key);
			// A copy is stored so that later changes to other's items do not reach this map.
			if (mine == null || (!mine.downloaded && theirs.downloaded)) {
				items.put(theirs.key, theirs.copy());
			} else if (mine.downloaded && theirs.downloaded) {
				String path = other.getPath(theirs.key);
				// Both maps resolve names against the same directory, so the paths differ only
				// when the file names differ; equal names mean one shared file, which is kept.
				// Other's item stays in other either way.
				if (!path.equals(getPath(theirs.key))) {
					boolean success = new File(path).delete();
					if (deleteListener != null) {
						deleteListener.onDeleted(theirs.key, path, success);
					}
				}
			}
		}
	}
}
