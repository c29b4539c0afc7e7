/*
 * Drives AudioCacheService through Robolectric against a local HTTP server on a free port, which
 * serves "sound of <path>" as audio/mpeg, text/html for .html paths and 404 for paths starting
 * with /missing. Commands go straight to onStartCommand; helper services the cache starts are only
 * queued by Robolectric, so run() builds and invokes the first one of a class by hand. AudioCache
 * broadcasts are collected by a local receiver, and actions() renders them as "ACTION uri" for
 * assertions.
 */
package com.minonix.gunringtoneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix shared by the actions and extras under test.
	 */
	private static final String P = "com.minonix.gunringtoneapp.";

	private Application app;
	private HttpServer server;
	/**
	 * Counts requests, showing whether a download really reached the server.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Start requests taken from the shadow but not yet run, kept so wasStarted can look again.
	 */
	private final List<Intent> started = new ArrayList<>();
	/**
	 * Every service built, destroyed in tearDown.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private AudioCacheService service;
	private String a, b;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The cache needs mounted external storage; one test unmounts it later.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 picks a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("sound of " + path).getBytes();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is sent up front, so the downloader gets a real TOTAL_BYTES.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		a = url("/a.mp3");
		b = url("/b.mp3");
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE" })
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = newService();
	}

	@After
	public void tearDown() {
		server.stop(0);
		for(ServiceController<AudioCacheService> controller : services)
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private AudioCacheService newService() {
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		return services.get(services.size() - 1).get();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void command(String action, String... extras) {
		Intent intent = new Intent(P + "AudioCache.action." + action);
		// Extras are name-value pairs: e.g. ("FROM_URI", a) puts a under extra.FROM_URI.
		for(int i = 0; i < extras.length; i += 2)
			intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
		service.onStartCommand(intent, 0, 1);
		// Runs queued main-looper work, such as broadcasts, before returning.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes every service started so far; true when one of the class was started. */
	private boolean wasStarted(Class<?> cls) {
		// Draining the shadow queue empties it, so intents move into started for later calls.
		for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			started.add(intent);
		for(Intent intent : started)
			if(intent.getComponent().getClassName().equals(cls.getName()))
				return true;
		return false;
	}

	/** Runs the first started service of the class as Android would, then delivers its broadcasts. */
	private void run(Class<?> cls) throws Exception {
		assertTrue(cls.getSimpleName() + " started", wasStarted(cls));
		for(Intent intent : started) {
			if(intent.getComponent().getClassName().equals(cls.getName())) {
				// Removed first so the next run of the same class takes the next request;
				// returning right away keeps the loop from going on over the changed list.
				started.remove(intent);
				Object helper = Robolectric.buildIntentService(cls.asSubclass(android.app.IntentService.class), intent).create().get();
				Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				// onHandleIntent is protected, so reflection calls it directly on this thread
				// rather than on the service's worker.
				onHandleIntent.invoke(helper, intent);
				idle();
				return;
			}
		}
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for(Intent intent : broadcasts)
			if(!intent.getAction().endsWith("STATUS_CHANGE"))
				actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()) + " " + intent.getStringExtra(P + "extra.FROM_URI"));
		return actions;
	}

	private void awaitBroadcast(String action) throws InterruptedException {
		// Polls up to 500 times 10 ms, about five seconds, for work that finishes off the main
		// thread, such as file deletion.
		for(int i = 0; i < 500 && !actions().toString().contains(action); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private void download(String uri) throws Exception {
		command("DOWNLOAD", "FROM_URI", uri);
		run(FileDownloader.class);
	}

	@Test
	public void downloadsTwoFilesIntoTheCacheAndAutoplays() throws Exception {
		Intent play = new Intent("play");
		Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", a)
				.putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
		// The first download is sent without idling, so both are queued before either runs.
		service.onStartCommand(intent, 0, 1);
		command("DOWNLOAD", "FROM_URI", b);
		run(FileDownloader.class);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While b is pending, the download notification is up, the service stays in the foreground
		// and the autoplay intent for a has fired.
		assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		run(FileDownloader.class);

		// Only after the last queued download does the service leave the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("[DOWNLOADING " + a + ", DOWNLOADED " + a + ", DOWNLOADING " + b + ", DOWNLOADED " + b + "]", actions().toString());
		for(String uri : new String[] { a, b }) {
			assertTrue(service.isCached(uri));
			assertTrue(service.getFilePath(uri).startsWith(service.getCacheDirectory()));
			assertEquals("sound of " + uri.substring(uri.lastIndexOf('/')), new String(Files.readAllBytes(new File(service.getFilePath(uri)).toPath())));
		}
	}

	@Test
	public void refusesHtmlAndHttpErrors() throws Exception {
		for(String uri : new String[] { url("/page.html"), url("/missing.mp3") }) {
			broadcasts.clear();
			download(uri);

			assertEquals("[DOWNLOADING " + uri + ", ERROR null]", actions().toString());
			// The error text comes in the FILE extra of the last broadcast.
			String message = broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.FILE");
			assertTrue(message, message.contains(uri.endsWith("html") ? "text/html" : "404"));
			assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
			assertFalse(service.isCached(uri));
		}
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void startsNoDownloadWhenCachedOrWithoutStorage() throws Exception {
		download(a);
		broadcasts.clear();
		command("DOWNLOAD", "FROM_URI", a);

		assertEquals("[ALREADY_IN_CACHE " + a + "]", actions().toString());
		assertFalse(wasStarted(FileDownloader.class));
		// One hit means the second request for a never reached the server.
		assertEquals(1, hits.get());
		assertTrue(shadowOf(service).isForegroundStopped());

		AudioCacheService fresh = newService();
		// Unmounting storage makes download refuse at once, starting no downloader and showing no
		// foreground notification.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(fresh.download(b));
		assertFalse(wasStarted(FileDownloader.class));
		assertNull(shadowOf(fresh).getLastForegroundNotification());
	}

	@Test
	public void deletesACachedFileOnly() throws Exception {
		download(a);
		String path = service.getFilePath(a);
		command("DELETE", "FROM_URI", a);
		awaitBroadcast("DELETED");

		assertTrue(actions().contains("DELETED " + a));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(a));
		assertEquals(a, service.getItemPath(a));
		// Deleting again, or deleting a URI never downloaded, returns false.
		assertFalse(service.deleteCachedFile(a));
		assertFalse(service.deleteCachedFile(b));
	}

	@Test
	public void savesAndLoadsTheCacheMap() throws Exception {
		download(a);
		command("SAVE_CACHE", "FILENAME", "saved.cache");
		run(AudioCacheSaver.class);
		assertTrue(actions().contains("SAVED null"));
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("saved.cache").toPath())).contains(a));

		broadcasts.clear();
		Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.cache")
				.putExtra(P + "extra.ONLY_IF_CHANGED", true);
		// With ONLY_IF_CHANGED and nothing changed since the save, no saver starts.
		service.onStartCommand(onlyIfChanged, 0, 2);
		assertFalse(wasStarted(AudioCacheSaver.class));

		// A fresh process knows the file only.
		AudioCacheService.putCache("saved.cache", null);
		service = newService();
		assertFalse(service.isCached(a));
		command("LOAD_CACHE", "FILENAME", "saved.cache");
		run(AudioCacheLoader.class);

		assertEquals("[LOADED null]", actions().toString());
		assertTrue(service.isCached(a));
		// Loading makes the file the service's current one.
		assertEquals("saved.cache", service.currentFilename);

		command("LOAD_CACHE", "FILENAME", "missing.cache");
		run(AudioCacheLoader.class);
		// A missing file reaches clients as ERROR.
		assertEquals("[LOADED null, ERROR null]", actions().toString());
	}

	@Test
	public void queuesALoadBehindAPendingSave() throws Exception {
		command("SAVE_CACHE", "FILENAME", "first.cache");
		command("LOAD_CACHE", "FILENAME", "first.cache");
		// The load waits until the save of the same file finishes.
		assertFalse(wasStarted(AudioCacheLoader.class));

		run(AudioCacheSaver.class);
		run(AudioCacheLoader.class);
		assertEquals("[SAVED null, LOADED null]", actions().toString());
	}

	@Test
	public void recordsADownloadOfAnotherCacheFileInThatFile() throws Exception {
		command("SAVE_CACHE", "FILENAME", "one.cache");
		run(AudioCacheSaver.class);
		command("LOAD_CACHE", "FILENAME", "one.cache");
		run(AudioCacheLoader.class);
		command("DOWNLOAD", "FROM_URI", a);
		command("SAVE_CACHE", "FILENAME", "two.cache");
		run(AudioCacheSaver.class);
		command("LOAD_CACHE", "FILENAME", "two.cache");
		run(AudioCacheLoader.class);
		assertEquals("two.cache", service.currentFilename);

		// With one.cache no longer registered, the updater must read the saved file, mark a as
		// cached and write it back.
		AudioCacheService.putCache("one.cache", null);
		run(FileDownloader.class);
		run(AudioCacheUpdater.class);

		// The file holds a single line, cached flag, file name and URI, in the format
		// AudioCacheMap.write uses.
		assertEquals("true\t" + new File(service.getFilePath(a)).getName() + "\t" + a + "\n",
				new String(Files.readAllBytes(app.getFileStreamPath("one.cache").toPath())));
		assertTrue(actions().contains("DOWNLOADED " + a));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void boundClientChangesItemsAndEachStatusChangeIsBroadcast() {
		// Binding yields the interface clients use.
		AudioCacheInterface cache = ((CacheServiceBinder<AudioCacheInterface>) service.onBind(new Intent())).getService();
		cache.setItemStatus(a, CacheItem.CacheItemStatus.DOWNLOADING);
		assertTrue(cache.isDownloading(a));
		cache.setItemProgressWithStatus(a, 50, CacheItem.CacheItemStatus.DOWNLOADED);
		cache.setItemPinned(a, true);
		idle();

		assertEquals(50, cache.getItem(a).progress);
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(a).status);
		// Pinning an item counts as cached.
		assertTrue(cache.isCached(a));
		// Two status changes, DOWNLOADING then DOWNLOADED, give two broadcasts; progress and
		// pinning broadcast nothing.
		assertEquals(2, broadcasts.size());
		assertEquals("DOWNLOADED", broadcasts.get(1).getStringExtra(P + "extra.STATUS"));
		assertEquals(a, broadcasts.get(1).getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void dropsTheLeastRecentlyUsedItemPastTheMaxSize() throws Exception {
		download(a);
		String path = service.getFilePath(a);
		for(int i = 0; i < AudioCacheService.getMaxCacheSize(); i++)
			service.setItemStatus("key" + i, CacheItem.CacheItemStatus.QUEUED);
		awaitBroadcast("DELETED");

		assertTrue(actions().contains("DELETED " + a));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(a));
		// key0, though older than the other new keys, survives because only one item had to go.
		assertTrue(service.isDownloading("key0"));
	}
}
