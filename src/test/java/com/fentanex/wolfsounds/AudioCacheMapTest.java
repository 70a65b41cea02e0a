/*
 * Checks two rules of AudioCacheMap under Robolectric: how merge settles keys held by both maps,
 * and how makeFilename turns a URL into a file name. The helper file gives a key a file name, a
 * downloaded flag and a real empty file at the map's path. The merge test can then see which files
 * survive on disk and which deletions the callback reports.
 */
package com.fentanex.wolfsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cache map's rules: merge and file names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	/**
	 * Gives key a file in the map's directory, and creates it.
	 */
	static File file(AudioCacheMap map, String key, String name, boolean downloaded) throws Exception {
		map.setFilename(key, name);
		map.setDownloaded(key, downloaded);
		File file = new File(map.getPath(key));
		// Parent directories are made first so that createNewFile does not fail when the map's
		// directory does not exist yet.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	@Test
	public void mergeKeepsDownloadedItemsAndDeletesOthersSurplusFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Each deletion is recorded as "key path success", so the last assertion proves exactly
		// one file was deleted, and which one.
		AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
		AudioCacheMap other = new AudioCacheMap(null);
		// The target's ERROR must survive the other map's QUEUED for the same key.
		map.setStatus("kept", CacheItem.DownloadStatus.ERROR);
		other.setStatus("kept", CacheItem.DownloadStatus.QUEUED);
		other.setFilename("joined", "joined.mp3");
		// Only the other map has this key downloaded, so its file name must replace the target's.
		file(map, "upgraded", "mine.mp3", false);
		file(other, "upgraded", "theirs.mp3", true);
		// Both maps name the same file, so the shared file must not be deleted.
		File same = file(map, "same", "same.mp3", true);
		file(other, "same", "same.mp3", true);
		// Both maps are downloaded with different files: the target keeps its own, and the other
		// map's file is deleted through the callback with success true.
		File kept = file(map, "both", "both-mine.mp3", true);
		File surplus = file(other, "both", "both-theirs.mp3", true);

		map.merge(other);

		assertEquals(CacheItem.DownloadStatus.ERROR, map.getItem("kept").getStatus());
		assertEquals("joined.mp3", map.getItem("joined").getFilename());
		assertEquals("theirs.mp3", map.getItem("upgraded").getFilename());
		assertTrue(map.isDownloaded("upgraded"));
		assertEquals(kept.getPath(), map.getPath("both"));
		assertTrue(same.exists() && kept.exists());
		assertFalse(surplus.exists());
		assertEquals(Collections.singletonList("both " + surplus.getPath() + " true"), deleted);
	}

	@Test
	public void filenameIsStablePerUrlAndKeepsItsExtension() {
		AudioCacheMap map = new AudioCacheMap(null);
		String name = map.makeFilename("http://host/x/song.mp3?v=1");

		assertEquals(name, map.makeFilename("http://host/x/song.mp3?v=1"));
		// Only the directory differs, so the name depends on the whole URL and not just the last
		// segment.
		assertNotEquals(name, map.makeFilename("http://host/y/song.mp3?v=1"));
		assertTrue(name.endsWith(".mp3"));
		// With no extension in the URL, the name carries no dot at all.
		assertFalse(map.makeFilename("http://host/x/song").contains("."));
	}
}
