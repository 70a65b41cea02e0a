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
	private final AudioCacheHost host = new AudioCacheHost();

	@Before
	public void setUp() throws Exception {
		host.start();
	}

	private long count(String line) {
		return host.printed.stream().filter(line::equals).count();
	}

	@Test
	public void listenerAndBroadcastsHearEveryStatusChange() throws Exception {
		List<String> heard = new ArrayList<>();
		host.cache.setCacheStatusListener((key, status) -> heard.add("STATUS_CHANGE FILE=" + key + " STATUS=" + status));
		host.send("START");
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.QUEUED);
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.QUEUED);
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.ERROR);
		host.runStarted();

		assertEquals(Arrays.asList("STATUS_CHANGE FILE=" + URL + " STATUS=QUEUED",
				"STATUS_CHANGE FILE=" + URL + " STATUS=ERROR"), heard);
		assertEquals(heard, host.printed.stream().filter(line -> line.startsWith("STATUS_CHANGE"))
				.collect(Collectors.toList()));
	}

	@Test
	public void currentFileSwitchesToItsRegisteredMap() throws Exception {
		host.send("CURRENT a");
		host.runStarted();
		assertEquals(1, count("ERROR FILE="));
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.QUEUED);

		host.send("CURRENT b");
		host.runStarted();
		assertFalse(host.cache.containsItem(URL));
		host.send("CURRENT a");
		assertTrue(host.cache.containsItem(URL));
		host.send("CURRENT b MERGE");
		assertTrue(host.cache.containsItem(URL));
	}

	@Test
	public void registryPublishesMapsByFileName() {
		AudioCacheMap map = new AudioCacheMap(null);
		AudioCacheService.putCacheMap("x", map);
		AudioCacheService.putCacheMap("", map);
		assertSame(map, AudioCacheService.getCacheMap("x"));
		assertNull(AudioCacheService.getCacheMap(""));

		AudioCacheService.putCacheMap("x", null);
		assertNull(AudioCacheService.getCacheMap("x"));
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		host.send("CURRENT a");
		host.runStarted();
		String path = AudioCacheMapTest.file(host.service.cacheMap, URL, "a.mp3", true).getPath();
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.DOWNLOADED);
		host.send("SAVE_CACHE");
		host.runStarted();
		host.send("SAVE_CACHE ONLY_IF_CHANGED");
		host.runStarted();
		assertEquals(1, count("SAVED FILENAME=a"));

		AudioCacheService.putCacheMap("a", null);
		host.cache.setItemDownloaded(URL, false);
		host.send("LOAD_CACHE");
		host.runStarted();

		assertEquals(1, count("LOADED FILENAME=a"));
		assertTrue(host.cache.isCached(URL));
		assertEquals(path, host.cache.getItemPath(URL));

		host.send("SAVE_CACHE b");
		host.runStarted();
		host.send("LOAD_CACHE b");
		host.runStarted();
		host.send("LOAD_CACHE b");
		host.runStarted();
		assertEquals(2, count("LOADED FILENAME=b"));
	}

	@Test
	public void missingUnreadableOrUnwritableCacheFileGivesError() throws Exception {
		host.send("LOAD_CACHE nosuchfile");
		host.runStarted();
		Files.write(host.app.getFileStreamPath("bad").toPath(), "not a cache".getBytes());
		host.send("LOAD_CACHE bad");
		host.runStarted();
		host.app.getFileStreamPath("folder").mkdirs();
		host.send("SAVE_CACHE folder");
		host.runStarted();

		assertEquals(3, count("ERROR FILE="));
		assertEquals(0, host.printed.stream().filter(line -> line.startsWith("LOADED") || line.startsWith("SAVED")).count());
	}

	@Test
	public void mergeJoinsAnotherCacheFileOnceAndDeletesIt() throws Exception {
		host.send("CURRENT a");
		host.runStarted();
		File fileInA = AudioCacheMapTest.file(host.service.cacheMap, URL, "in-a.mp3", true);
		AudioCacheMap c = new AudioCacheMap(null);
		File fileInC = AudioCacheMapTest.file(c, URL, "in-c.mp3", true);
		c.setStatus(URL2, CacheItem.DownloadStatus.CANCELLED);
		File cacheFileC = host.app.getFileStreamPath("c");
		c.write(cacheFileC);
		host.send("MERGE c");
		host.runStarted();

		assertEquals(1, count("LOADED FILENAME=c"));
		assertEquals(CacheItem.DownloadStatus.CANCELLED, host.cache.getItem(URL2).getStatus());
		assertFalse(cacheFileC.exists());
		assertTrue(AudioCacheService.isNotFound(host.app, "c"));
		assertTrue(fileInC.exists());
		assertFalse(fileInA.exists());
		assertEquals(1, count("DELETED FROM_URI=" + URL + " TO_PATH=" + fileInA.getPath()));

		c.write(cacheFileC);
		host.send("MERGE c");
		host.runStarted();
		assertEquals(1, count("LOADED FILENAME=c"));
	}

	@Test
	public void destroySavesAChangedCache() throws Exception {
		host.send("CURRENT a");
		host.runStarted();
		host.cache.setItemStatus(URL, CacheItem.DownloadStatus.QUEUED);
		host.send("STOP");
		host.runStarted();

		assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("a")).contains(URL));
	}
}
