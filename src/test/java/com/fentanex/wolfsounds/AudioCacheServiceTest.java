/*
 * Drives AudioCacheService through AudioCacheHost: setUp starts the host, tests issue text
 * commands with runCommands or send, and then inspect the lines in host.printed and the state of
 * host.cache. The commands cover switching the current cache file, saving, loading, merging and
 * stopping. The static registry in AudioCacheService maps file names to AudioCacheMap instances
 * and persists across tests, so each test uses its own file names or clears entries. The count
 * helper tallies printed lines that match exactly, which is how each test checks how often an
 * event happened.
 */
package com.fentanex.wolfsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Binding, the current file, the registry, saving, loading and merging cache files, through
 * AudioCacheService as AudioCacheHost runs it. No URL here is fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String URL = "http://127.0.0.1/a.mp3";
	private static final String URL2 = "http://127.0.0.1/b.mp3";
	/**
	 * JUnit builds a new test instance per test method, so each test gets a fresh host.
	 */
	private final AudioCacheHost host = new AudioCacheHost();

	@Before
	public void setUp() throws Exception {
		host.start();
	}

	private long count(String line) {
		// Matching uses equals, so a line with any extra text is not counted.
		return host.printed.stream().filter(line::equals).count();
	}

	@Test
	public void listenerAndBroadcastsHearEveryStatusChange() throws Exception {
		List<String> heard = new ArrayList<>();
		host.cache.setCacheStatusListener((key, status) -> heard.add("STATUS_CHANGE FILE=" + key + " STATUS=" + status));
		host.send("START");
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.QUEUED);
		// Repeating the same status must not notify a second time, so only two events are heard.
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.QUEUED);
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.ERROR);
		host.runStarted();

		assertEquals(Arrays.asList("STATUS_CHANGE FILE=" + URL + " STATUS=QUEUED",
				"STATUS_CHANGE FILE=" + URL + " STATUS=ERROR"), heard);
		// Every status change printed as a broadcast must match the listener's list, in the same
		// order.
		assertEquals(heard, host.printed.stream().filter(line -> line.startsWith("STATUS_CHANGE"))
				.collect(Collectors.toList()));
	}

	@Test
	public void currentFileSwitchesToItsRegisteredMap() throws Exception {
		host.runCommands("CURRENT a");
		// Selecting a file that has no saved cache yet prints one error line.
		assertEquals(1, count("ERROR FILE="));
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.QUEUED);

		host.runCommands("CURRENT b");
		// File b has its own map, so the entry added under a is absent here.
		assertFalse(host.cache.containsItem(URL));
		host.send("CURRENT a");
		assertTrue(host.cache.containsItem(URL));
		// Switching with MERGE carries the current entries into b's map.
		host.send("CURRENT b MERGE");
		assertTrue(host.cache.containsItem(URL));
	}

	@Test
	public void registryPublishesMapsByFileName() {
		AudioCacheMap map = new AudioCacheMap(null);
		AudioCacheService.putCacheMap("x", map);
		AudioCacheService.putCacheMap("", map);
		assertSame(map, AudioCacheService.getCacheMap("x"));
		// An empty name is not registered.
		assertNull(AudioCacheService.getCacheMap(""));

		// Storing null removes the entry.
		AudioCacheService.putCacheMap("x", null);
		assertNull(AudioCacheService.getCacheMap("x"));
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		host.runCommands("CURRENT a");
		String path = AudioCacheMapTest.file(host.service.cacheMap, URL, "a.mp3", true).getPath();
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.DOWNLOADED);
		host.runCommands("SAVE_CACHE; SAVE_CACHE ONLY_IF_CHANGED");
		// The second save is skipped because nothing changed since the first, so only one SAVED
		// line appears.
		assertEquals(1, count("SAVED FILENAME=a"));

		AudioCacheService.putCacheMap("a", null);
		// Clearing the flag means isCached can only be true afterwards if LOAD_CACHE restored it
		// from the saved file.
		host.cache.setItemDownloaded(URL, false);
		host.runCommands("LOAD_CACHE");

		assertEquals(1, count("LOADED FILENAME=a"));
		assertTrue(host.cache.isCached(URL));
		assertEquals(path, host.cache.getItemPath(URL));

		host.runCommands("SAVE_CACHE b; LOAD_CACHE b; LOAD_CACHE b");
		// Loading the same file twice reports LOADED both times, unlike MERGE below.
		assertEquals(2, count("LOADED FILENAME=b"));
	}

	@Test
	public void missingUnreadableOrUnwritableCacheFileGivesError() throws Exception {
		host.runCommands("LOAD_CACHE nosuchfile");
		Files.write(host.app.getFileStreamPath("bad").toPath(), "not a cache".getBytes());
		host.runCommands("LOAD_CACHE bad");
		// A directory with the target's name makes the save fail.
		host.app.getFileStreamPath("folder").mkdirs();
		host.runCommands("SAVE_CACHE folder");

		// Each of the three failures prints one error line, and none reports success.
		assertEquals(3, count("ERROR FILE="));
		assertEquals(0, host.printed.stream().filter(line -> line.startsWith("LOADED") || line.startsWith("SAVED")).count());
	}

	@Test
	public void mergeJoinsAnotherCacheFileOnceAndDeletesIt() throws Exception {
		host.runCommands("CURRENT a");
		File fileInA = AudioCacheMapTest.file(host.service.cacheMap, URL, "in-a.mp3", true);
		AudioCacheMap c = new AudioCacheMap(null);
		File fileInC = AudioCacheMapTest.file(c, URL, "in-c.mp3", true);
		c.setStatus(URL2, CacheItem.DownloadStatus.CANCELLED);
		File cacheFileC = host.app.getFileStreamPath("c");
		// The other cache is written straight to the app's file path c, so MERGE reads it from
		// disk.
		c.write(cacheFileC);
		host.runCommands("MERGE c");

		assertEquals(1, count("LOADED FILENAME=c"));
		assertEquals(CacheItem.DownloadStatus.CANCELLED, host.cache.getItem(URL2).getStatus());
		assertFalse(cacheFileC.exists());
		assertTrue(AudioCacheService.isNotFound(host.app, "c"));
		assertTrue(fileInC.exists());
		// After merging, the current map's own file for URL is deleted while c's file survives,
		// and a DELETED line reports the removed path.
		assertFalse(fileInA.exists());
		assertEquals(1, count("DELETED FROM_URI=" + URL + " TO_PATH=" + fileInA.getPath()));

		c.write(cacheFileC);
		// Merging the rewritten c again loads nothing, so the LOADED count stays at one.
		host.runCommands("MERGE c");
		assertEquals(1, count("LOADED FILENAME=c"));
	}

	@Test
	public void destroySavesAChangedCache() throws Exception {
		host.runCommands("CURRENT a");
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.QUEUED);
		// STOP must write the changed map to file a before the service goes away.
		host.runCommands("STOP");

		assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("a")).contains(URL));
	}
}
