/*
 * start clears static state through reflection and registers receivers for the service's local
 * broadcasts and for the autoplay broadcast. It then builds the service under Robolectric and
 * binds to it. send turns one command into a direct call on the service, a loader start, a
 * printout or an action intent passed to onStartCommand. Robolectric only queues the services the
 * code starts; runStarted takes them one at a time, and drain runs the main looper and the
 * AsyncTask executor between them. printed collects every line so tests can check it.
 */
package com.fentanex.wolfsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays Android's part for AudioCacheService under Robolectric, which stands in for
 * the device. It creates the service, binds to it, sends it the commands of the system property
 * "commands" and runs every service that the code starts, printing each AudioCache broadcast and
 * the download notification as it changes. Commands are separated by ';'; commands joined by
 * '&' are all sent before the started services run. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

	/**
	 * The prefix is stripped from extra keys when printing, so a line shows FILE=... rather than
	 * the full key.
	 */
	static final String EXTRA = "com.fentanex.wolfsounds.extra.";
	private static final String AUTOPLAY = "com.fentanex.wolfsounds.host.AUTOPLAY";
	/**
	 * These words become boolean extras; any other word after the command name becomes the
	 * command's string argument, and the last such word wins.
	 */
	private static final List<String> FLAGS = Arrays.asList("OVERWRITE", "AUTOPLAY", "ONLY_IF_CHANGED");

	final List<String> printed = new ArrayList<>();
	Application app;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	AudioCacheController cache;
	private int startId;
	private String shownNotification = "gone";

	private final BroadcastReceiver printer = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The line is named by the action's last segment, so a ...broadcast.SAVED action
			// prints as SAVED.
			StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
			Bundle extras = intent.getExtras();
			// A TreeSet sorts the keys, so every line lists its extras in the same order, with
			// FROM_URI before TO_PATH.
			for (String key : new TreeSet<>(extras.keySet())) {
				line.append(' ').append(key.replace(EXTRA, "")).append('=').append(extras.get(key));
			}
			print(line.toString());
		}
	};

	@Test
	public void run() throws Exception {
		start();
		// With no property the command string is empty, and nothing is sent.
		runCommands(System.getProperty("commands", ""));
	}

	/**
	 * Sends the commands of each ';'-separated step ('&' joins commands in one step), then runs
	 * the services they started.
	 */
	void runCommands(String commands) throws Exception {
		for (String step : commands.split(";")) {
			for (String command : step.split("&")) {
				if (command.trim().length() > 0) {
					send(command.trim());
				}
			}
			runStarted();
		}
	}

	/**
	 * Starts as a new process would: no cache map registered and no local receivers.
	 */
	void start() throws Exception {
		// cacheMaps and mInstance are static, so without clearing them a map or receiver from an
		// earlier run would carry over.
		clearStatic(AudioCacheService.class, "cacheMaps");
		clearStatic(LocalBroadcastManager.class, "mInstance");
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
			filter.addAction("com.fentanex.wolfsounds.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(printer, filter);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				print("AUTOPLAY fired " + intent.getStringExtra(EXTRA + "FROM_URI"));
			}
		}, new IntentFilter(AUTOPLAY));
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind is called directly and the ServiceBinder unwrapped, so cache and service are the
		// same object.
		service = ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
		cache = service;
		IntentFilter progress = new IntentFilter("com.fentanex.wolfsounds.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		// registered after the service's receiver, so it sees each progress update once applied
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showNotification();
			}
		}, progress);
	}

	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	void send(String command) {
		String[] words = command.split("\\s+");
		String name = words[0];
		if (name.equals("CURRENT")) {
			service.setCurrentFile(words[1], words.length > 2 && words[2].equals("MERGE"));
		} else if (name.equals("MERGE")) {
			app.startService(new Intent(app, AudioCacheLoader.class)
					.putExtra(EXTRA + "FILENAME", words[1])
					.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		} else if (name.equals("ITEM")) {
			CacheItem item = cache.getItem(words[1]);
			print("ITEM " + words[1] + " status=" + item.getStatus() + " progress=" + item.getProgress()
					+ " file=" + item.getFilename() + " isCached=" + cache.isCached(words[1])
					+ " path=" + cache.getItemPath(words[1]));
		} else if (name.equals("STOP")) {
			controller.destroy();
			print("STOPPED");
		} else {
			Intent intent = new Intent("com.fentanex.wolfsounds.AudioCache.action." + name, null, app,
					AudioCacheService.class);
			// DOWNLOAD and DELETE take a URL as FROM_URI; every other action takes a cache file
			// name as FILENAME.
			String argument = (name.equals("DOWNLOAD") || name.equals("DELETE") ? "FROM_URI" : "FILENAME");
			for (int i = 1; i < words.length; i++) {
				if (FLAGS.contains(words[i])) {
					intent.putExtra(EXTRA + words[i], true);
				} else {
					intent.putExtra(EXTRA + argument, words[i]);
				}
			}
			if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
				String url = intent.getStringExtra(EXTRA + "FROM_URI");
				// The pending intent broadcasts AUTOPLAY with the URL, and its request code is
				// derived from the URL.
				intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, url.hashCode(),
						new Intent(AUTOPLAY).putExtra(EXTRA + "FROM_URI", url), PendingIntent.FLAG_IMMUTABLE));
			}
			// startId grows with each command, as Android's does.
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Runs the services that the code started, one at a time and each to its end, until none is
	 * left to run.
	 */
	void runStarted() throws Exception {
		drain();
		// getNextStartedService removes each queued start intent, so services started while one
		// runs are picked up on a later turn of the loop.
		for (Intent next = shadowOf(app).getNextStartedService(); next != null;
				next = shadowOf(app).getNextStartedService()) {
			finish(start(next));
			drain();
		}
	}

	ServiceController<? extends Service> start(Intent intent) throws ClassNotFoundException {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		print("SERVICE " + type.getSimpleName());
		// Every started service gets start id 1; Robolectric runs onCreate and onStartCommand,
		// after which an IntentService handles the intent on its worker thread.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/**
	 * Waits until the started service stops itself, then destroys it as Android does.
	 */
	void finish(ServiceController<? extends Service> started) throws Exception {
		// Sixty seconds leaves room for the download tests' local requests before the wait fails.
		long deadline = System.currentTimeMillis() + 60000;
		// Draining while waiting delivers the broadcasts the service posts from its worker thread,
		// and these may start more services.
		while (!shadowOf(started.get()).isStoppedBySelf()) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException(started.get().getClass().getSimpleName() + " did not stop");
			}
			drain();
			Thread.sleep(5);
		}
		// destroy runs onDestroy, as Android does after a service stops itself.
		started.destroy();
	}

	/**
	 * Runs the main thread's messages and the background tasks whose results they wait for.
	 */
	private void drain() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		do {
			showNotification();
			// The notification is checked after every task, so each intermediate progress state is
			// printed, not only the last.
			while (!main.isIdle()) {
				main.runOneTask();
				showNotification();
			}
			// A marker queued on the serial executor finishes only after every AsyncTask queued
			// before it, such as a FileDeleteTask. Their onPostExecute then posts to the main
			// looper, so the loop repeats until that has run too.
			CountDownLatch tasks = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
			tasks.await();
		} while (!main.isIdle());
	}

	private void showNotification() {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		String shown = "gone";
		if (notification != null) {
			Bundle extras = notification.extras;
			shown = extras.getCharSequence(Notification.EXTRA_TITLE) + " " + extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
		}
		// Only changes are printed, so a repeated progress state shows once.
		if (!shown.equals(shownNotification)) {
			shownNotification = shown;
			print("NOTIFICATION " + shown);
		}
	}

	void print(String line) {
		System.out.println(line);
		printed.add(line);
	}
}
