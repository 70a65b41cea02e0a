/*
 * setUp starts a local HTTP server on a free port with three routes: a 100000-byte audio file, an
 * HTML page, and a slow file held back by two latches. It also starts a fresh AudioCacheHost. Each
 * test drives the service with host commands, then checks the printed lines, the cache state and
 * the files on disk. download sends one DOWNLOAD command, runs everything it started and returns
 * the path the cache now gives for the URL.
 */
package com.fentanex.wolfsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Downloads, deletes and downloads for another cache file, through AudioCacheService as
 * AudioCacheHost runs it, against files served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

	/**
	 * Seeded, so the bytes are the same on every run; 100000 bytes is more than one 64 KB progress
	 * step.
	 */
	private static final byte[] AUDIO = new byte[100000];
	static {
		new Random(7).nextBytes(AUDIO);
	}
	private final AudioCacheHost host = new AudioCacheHost();
	/**
	 * The slow route counts down slowStarted after its first 1000 bytes, then blocks on
	 * slowRelease, which lets a test stop the downloader in the middle of the body.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.sendResponseHeaders(200, 2000);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[1000]);
			body.flush();
			slowStarted.countDown();
			try {
				slowRelease.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			body.write(new byte[1000]);
			exchange.close();
		});
		server.start();
		host.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private List<String> statuses(String url) {
		List<String> statuses = new ArrayList<>();
		for (String line : host.printed) {
			if (line.startsWith("STATUS_CHANGE FILE=" + url + " ")) {
				// Keeps the text after the last '=', the value of the line's last sorted extra,
				// which these lines take to be the status.
				statuses.add(line.substring(line.lastIndexOf('=') + 1));
			}
		}
		return statuses;
	}

	private String download(String command) throws Exception {
		host.runCommands("DOWNLOAD " + command);
		// The URL is the command's first word; flags such as AUTOPLAY follow it.
		return host.cache.getItemPath(command.split(" ")[0]);
	}

	@Test
	public void downloadCachesTheFileWithProgressAndAutoplay() throws Exception {
		host.send("CURRENT a");
		String url = url("/a.mp3");
		String path = download(url + " AUTOPLAY");

		// Each status appears once and in order, since setStatus notifies only on a change.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(host.cache.isCached(url));
		assertEquals(new File(host.service.cacheMap.getDirectory()), new File(path).getParentFile());
		assertTrue(host.printed.contains("DOWNLOADED FROM_URI=" + url + " TO_PATH=" + path));
		// 100000/100000 is the last progress state of the notification, titled with the file's
		// name.
		assertTrue(host.printed.contains("NOTIFICATION Downloading " + new File(path).getName() + " 100000/100000"));
		assertTrue(host.printed.contains("AUTOPLAY fired " + url));
		assertTrue(host.printed.contains("NOTIFICATION gone"));
		assertTrue(host.printed.contains("SAVED FILENAME=a"));
	}

	@Test
	public void cachedUrlIsNotDownloadedAgain() throws Exception {
		String url = url("/a.mp3");
		String path = download(url);
		download(url);

		assertTrue(host.printed.contains("ALREADY_IN_CACHE FROM_URI=" + url + " TO_PATH=" + path));
		assertEquals(1, host.printed.stream().filter(line -> line.startsWith("DOWNLOADED ")).count());
		// Answering from the cache still ends the service's foreground state.
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void refusedTypeServerErrorAndNetworkFailureEndInError() throws Exception {
		// The third URL points at port 1, where no server of this test listens, so the connection
		// fails and ERROR carries the exception's text.
		String[][] cases = {
				{url("/page.html"), "ERROR ERROR_MESSAGE=Unacceptable content type text/html; charset=utf-8 FILE=" + url("/page.html")},
				{url("/missing.mp3"), "ERROR ERROR_MESSAGE=HTTP 404 Not Found FILE=" + url("/missing.mp3")},
				{"http://127.0.0.1:1/a.mp3", "ERROR ERROR_MESSAGE=java.net.ConnectException"}};
		for (String[] test : cases) {
			String path = download(test[0]);

			assertEquals(CacheItem.DownloadStatus.ERROR, host.cache.getItem(test[0]).getStatus());
			assertTrue(host.printed.stream().anyMatch(line -> line.startsWith(test[1])));
			// Neither the target file nor its part file may be left after an error.
			assertFalse(new File(path).exists() || new File(path + ".part").exists());
		}
	}

	@Test
	public void stoppedDownloadIsCancelled() throws Exception {
		String url = url("/slow.mp3");
		host.send("DOWNLOAD " + url);
		// The downloader is started by hand rather than through runStarted, so the test can
		// destroy it while the server is blocked.
		ServiceController<?> downloader = host.start(shadowOf(host.app).getNextStartedService());
		assertTrue(slowStarted.await(30, TimeUnit.SECONDS));
		// destroy runs onDestroy and sets cancelled before the rest of the body is released; the
		// loop then exits after its next read.
		downloader.destroy();
		slowRelease.countDown();
		// finish waits for the downloader to stop itself, then runStarted handles whatever its
		// CANCELLED broadcast started.
		host.finish(downloader);
		host.runStarted();

		assertEquals(CacheItem.DownloadStatus.CANCELLED, host.cache.getItem(url).getStatus());
		assertFalse(new File(host.cache.getItemPath(url) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
		String url = url("/a.mp3");
		String path = download(url);
		host.runCommands("DELETE " + url);

		assertFalse(new File(path).exists());
		assertFalse(host.cache.isCached(url));
		assertEquals(CacheItem.DownloadStatus.READY, host.cache.getItem(url).getStatus());
		assertTrue(host.printed.contains("DELETED FROM_URI=" + url + " TO_PATH=" + path));

		// a non-empty directory cannot be deleted
		new File(path, "child").mkdirs();
		// Marking the item downloaded again makes DELETE try the path, which is now a directory,
		// and report the failure.
		host.cache.setItemDownloaded(url, true);
		host.runCommands("DELETE " + url);

		assertTrue(host.printed.contains("ERROR ERROR_MESSAGE=Unable to delete file " + path + " FILE=" + url));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String url = url("/a.mp3");
		// b becomes current while the download is only queued, so the finished download must be
		// recorded in file a by the updater, and b never holds the URL.
		host.runCommands("CURRENT a; DOWNLOAD " + url + " & CURRENT b");

		String path = host.printed.stream().filter(line -> line.startsWith("DOWNLOADED FROM_URI=" + url))
				.findFirst().get().split("TO_PATH=")[1];
		assertTrue(shadowOf(host.service).isForegroundStopped());
		// Reads file a from disk, the file the updater wrote.
		AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("a"));
		assertTrue(saved.isDownloaded(url));
		assertEquals(path, saved.getPath(url));
		assertFalse(host.cache.containsItem(url));
	}
}
