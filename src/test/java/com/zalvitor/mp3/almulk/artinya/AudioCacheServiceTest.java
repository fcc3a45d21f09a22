/*
 * Drives AudioCacheService under Robolectric, where started services never run by themselves.
 * runStarted takes each intent the code under test started and creates that service with it.
 * idleUntil sleeps so worker threads can move on, then drains the main looper so broadcasts get
 * delivered. A local HttpServer supplies audio and HTML bodies, and recorder keeps every
 * AudioCache broadcast in received. java.io.tmpdir points at a per-test folder, so map files and
 * cached audio start empty each time.
 */
package com.zalvitor.mp3.almulk.artinya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The jobs of AudioCacheService, the test playing the host that creates each started service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.zalvitor.mp3.almulk.artinya.AudioCache.action.";
	private static final String BROADCAST = "com.zalvitor.mp3.almulk.artinya.AudioCache.broadcast.";
	private static final String EXTRA = "com.zalvitor.mp3.almulk.artinya.extra.";
	private static final byte[] AUDIO_A = "first audio body".getBytes();
	private static final byte[] AUDIO_B = "other audio body".getBytes();
	/**
	 * Kept so tearDown can restore the JVM-wide property that setUp changes.
	 */
	private static final String TMPDIR = System.getProperty("java.io.tmpdir");

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Every controller built, whether in setUp, startService or run; tearDown destroys them all.
	 */
	private final List<ServiceController<? extends Service>> created = new ArrayList<>();
	/**
	 * Filled on the main looper as LocalBroadcastManager delivers, so checks read it only after
	 * idling.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;
	/**
	 * Holds back the second half of /slow.mp3 until a test counts it down; the server waits at
	 * most 5 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private AudioCacheService service;

	@Before
	public void setUp() {
		// Android sets java.io.tmpdir to the app's cache directory; the map keeps its files there.
		System.setProperty("java.io.tmpdir", temporaryFolder.getRoot().getPath());
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"SAVED", "LOADED", "STATUS_CHANGE" })
			filter.addAction(BROADCAST + action);
		// Replies carry CATEGORY_DEFAULT, and an intent matches only when each of its categories
		// is in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
		service = startService();
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> controller : created)
			controller.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
		if (server != null)
			server.stop(0);
		System.setProperty("java.io.tmpdir", TMPDIR);
	}

	private AudioCacheService startService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
				new Intent(ACTION + "START")).create().startCommand(0, 1);
		created.add(controller);
		return controller.get();
	}

	private void command(String action, String extra, String value) {
		// Sends a further command to the already running service with startId 2, the extra named
		// under the EXTRA prefix.
		service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 2);
	}

	/** Creates and starts the next service of that class that the code under test started. */
	private <T extends Service> void runStarted(Class<T> serviceClass) throws InterruptedException {
		Intent[] next = new Intent[1];
		// Each call to getNextStartedService removes an intent from the queue, so started intents
		// of other classes are dropped while searching.
		idleUntil(() -> (next[0] = shadowOf(context).getNextStartedService()) != null
				&& serviceClass.getName().equals(next[0].getComponent().getClassName()));
		run(serviceClass, next[0]);
	}

	private <T extends Service> void run(Class<T> serviceClass, Intent intent) {
		created.add(Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1));
	}

	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 tries of 10 ms, about 5 seconds, with a "timed out" failure.
		for (int i = 0; !condition.getAsBoolean(); ++i) {
			assertTrue("timed out", i < 500);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<Intent> received(String action) {
		List<Intent> intents = new ArrayList<>();
		for (Intent intent : received)
			if ((BROADCAST + action).equals(intent.getAction()))
				intents.add(intent);
		return intents;
	}

	private String serve() throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// /b.mp3 answers AUDIO_B, any other .mp3 path answers AUDIO_A, and everything else
			// answers an HTML body typed text/html.
			byte[] body = path.equals("/b.mp3") ? AUDIO_B : path.endsWith(".mp3") ? AUDIO_A : "<html/>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			// /missing.mp3 answers 404 with a body. /slow.mp3 declares twice its body, 32 bytes
			// for the 16 of AUDIO_A, so the client keeps reading until the second write arrives.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200,
					path.equals("/slow.mp3") ? 2 * body.length : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
				if (path.equals("/slow.mp3")) {
					// Sends the rest once the test lets it go, after it destroyed the downloader.
					out.flush();
					release.await(5, TimeUnit.SECONDS);
					out.write(body);
				}
			} catch (InterruptedException e) {
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private File cachedFile(AudioCacheService service, String key, String fileName) throws Exception {
		// Must come first, because getItemPath is "" until the item has a file name.
		service.cacheMap.setItemFileName(key, fileName);
		service.setItemFlag(key, true);
		File file = new File(service.getItemPath(key));
		// The map never creates its audio folder itself.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO_A);
		return file;
	}

	@Test
	public void startMakesChannelAndListensToTheDownloader() throws Exception {
		assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
		// Imitates a finished download, with no server involved, to show the service listens from
		// START on.
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("com.zalvitor.mp3.almulk.artinya.FileDownloader.broadcast.DOWNLOADED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA + "FROM_URI", "http://host/start.mp3")
						.putExtra(EXTRA + "TO_PATH", "/cache/start.mp3")
						.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
		idleUntil(() -> received("DOWNLOADED").size() == 1);
		assertTrue(service.isItemCached("http://host/start.mp3"));
	}

	@Test
	public void downloadsIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
		String host = serve();
		PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// Only a.mp3 asks for autoplay; b.mp3 is queued through the bound call.
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", host + "/a.mp3")
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 2);
		assertTrue(service.downloadItem(host + "/b.mp3"));
		runStarted(FileDownloader.class);
		idleUntil(() -> received("DOWNLOADED").size() == 1);
		// Shown while the other download is pending; the last one to end removes it.
		Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
				.getNotification(R.id.audio_download_notification);
		// Progress is 16 of 16 bytes, the length of AUDIO_A, so the first download to finish was
		// a.mp3.
		assertEquals(AUDIO_A.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO_A.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		runStarted(FileDownloader.class);
		idleUntil(() -> received("DOWNLOADED").size() == 2);

		assertArrayEquals(AUDIO_A, Files.readAllBytes(new File(service.getItemPath(host + "/a.mp3")).toPath()));
		assertArrayEquals(AUDIO_B, Files.readAllBytes(new File(service.getItemPath(host + "/b.mp3")).toPath()));
		for (String key : new String[] { host + "/a.mp3", host + "/b.mp3" }) {
			assertTrue(service.isItemCached(key));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
		}
		// The play intent fires once, for a.mp3 alone.
		assertEquals(1, shadowOf(context).getBroadcastIntents().stream()
				.filter(intent -> "test.PLAY".equals(intent.getAction())).count());

		command("DOWNLOAD", "FROM_URI", host + "/a.mp3");
		idleUntil(() -> received("ALREADY_IN_CACHE").size() == 1);
		assertEquals(host + "/a.mp3", received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
		// A cached key starts no downloader, and with nothing pending the service leaves the
		// foreground.
		assertNull(shadowOf(context).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerOrAFailedRequestIsAnError() throws Exception {
		String host = serve();
		// page.html answers 200 with text/html and missing.mp3 answers 404; both must end in ERROR
		// with no cached file.
		for (String key : new String[] { host + "/page.html", host + "/missing.mp3" }) {
			// Cleared so each round counts only its own ERROR.
			received.clear();
			assertTrue(service.downloadItem(key));
			runStarted(FileDownloader.class);
			idleUntil(() -> received("ERROR").size() == 1);
			assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
			assertFalse(service.isItemCached(key));
			assertFalse(new File(service.getItemPath(key)).exists());
		}
		// One that fails after its cache file stopped being current still ends.
		assertTrue(service.downloadItem(host + "/gone.html"));
		// The current file changes while the download is still queued.
		service.setCurrentFile("later-file", false);
		runStarted(FileDownloader.class);
		idleUntil(() -> !service.isPending(host + "/gone.html"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDownloaderDestroyedMidTransferCancels() throws Exception {
		String key = serve() + "/slow.mp3";
		assertTrue(service.downloadItem(key));
		runStarted(FileDownloader.class);
		idleUntil(() -> received("DOWNLOADING").size() == 1);
		// Removed from created so tearDown does not destroy it a second time.
		created.remove(created.size() - 1).destroy();
		// The second write lets the blocked read return, and copy then sees that the downloader
		// was destroyed.
		release.countDown();
		idleUntil(() -> service.getItem(key).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getItemPath(key)).exists());
	}

	@Test
	public void deletesACachedItemsFile() throws Exception {
		File file = cachedFile(service, "http://host/d.mp3", "d.mp3");
		command("DELETE", "FROM_URI", "http://host/d.mp3");
		idleUntil(() -> received("DELETED").size() == 1);
		assertFalse(file.exists());
		assertFalse(service.isItemCached("http://host/d.mp3"));

		// A folder that is not empty can't be deleted.
		File folder = cachedFile(service, "http://host/folder", "folder");
		// The audio file is swapped for a folder with a child, so File.delete fails and the file
		// still exists; FileDeleteTask then reports false.
		folder.delete();
		new File(folder, "inside").mkdirs();
		assertTrue(service.deleteItem("http://host/folder"));
		idleUntil(() -> received("ERROR").size() == 1);
		assertEquals(context.getString(R.string.unable_to_delete_file, folder.getPath()),
				received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// A failed delete leaves the item marked cached.
		assertTrue(service.isItemCached("http://host/folder"));
	}

	private void saveAs(String fileName) throws Exception {
		// s1 has an index but no file; s2 is cached with a file name, so the saved lines differ in
		// every field.
		service.setItemStatusAt("http://host/s1.mp3", 3, CacheItem.Status.READY);
		cachedFile(service, "http://host/s2.mp3", "s2.mp3");
		command("SAVE_CACHE", "FILENAME", fileName);
		runStarted(AudioCacheSaver.class);
		idleUntil(() -> received("SAVED").size() == 1);
	}

	@Test
	public void savesTheMapUnlessUnchanged() throws Exception {
		saveAs("save-job");
		// A size of 4 is enough to hold both saved items.
		AudioCacheMap read = new AudioCacheMap(4, null);
		assertTrue(read.load(context, "save-job"));
		assertEquals(3, read.getItem("http://host/s1.mp3").index);
		assertEquals("s2.mp3", read.getItemFileName("http://host/s2.mp3"));

		// Nothing has changed since the save, so no saver may be started.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void loadsASavedFileAsCurrent() throws Exception {
		saveAs("load-job");
		// A new process: the registry no longer holds the map.
		AudioCacheService.registerCacheMap("load-job", null);
		service = startService();
		service.setCurrentFile("load-job", false);
		runStarted(AudioCacheLoader.class);
		idleUntil(() -> received("LOADED").size() == 1);
		assertEquals(3, service.getItem("http://host/s1.mp3").index);
		assertTrue(service.isItemCached("http://host/s2.mp3"));

		// The loader answers FILE_NOT_FOUND for this, and the test expects the service to
		// broadcast ERROR.
		command("LOAD_CACHE", "FILENAME", "no-such-file");
		runStarted(AudioCacheLoader.class);
		idleUntil(() -> received("ERROR").size() == 1);
	}

	@Test
	public void mergesAnotherFileIntoTheCurrentMapAndDeletesIt() throws Exception {
		AudioCacheMap other = new AudioCacheMap(4, null);
		other.setItemStatus("http://host/other.mp3", CacheItem.Status.READY);
		other.save(context, "merge-other");
		service.setCurrentFile("merge-current", false);
		service.setItemStatus("http://host/current.mp3", CacheItem.Status.READY);

		// The loader runs directly, with no service command to start it.
		run(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "merge-other")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		// The file is deleted after LOADED, so the test waits for both.
		idleUntil(() -> received("LOADED").size() == 1 && !context.getFileStreamPath("merge-other").exists());
		assertTrue(service.hasItem("http://host/other.mp3"));
		assertTrue(service.hasItem("http://host/current.mp3"));
		// The test expects a deleted file to count as not found.
		assertTrue(AudioCacheService.wasNotFound(context, "merge-other"));
		// The merge must reach the map registered under the current file name, not only the
		// service's view of it.
		assertTrue(AudioCacheService.getCacheMap("merge-current").hasItem("http://host/other.mp3"));
	}

	@Test
	public void aDownloadForAFormerFileIsRecordedInThatFile() throws Exception {
		String host = serve();
		// The download is queued while former-file is current and finishes after later-file has
		// replaced it, so the AudioCacheUpdater records it in former-file.
		service.setCurrentFile("former-file", false);
		assertTrue(service.downloadItem(host + "/a.mp3"));
		service.setCurrentFile("later-file", false);
		runStarted(FileDownloader.class);
		runStarted(AudioCacheUpdater.class);
		idleUntil(() -> received("DOWNLOADED").size() == 1);

		AudioCacheMap read = new AudioCacheMap(4, null);
		assertTrue(read.load(context, "former-file"));
		assertTrue(read.isCached(host + "/a.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADED, read.getItem(host + "/a.mp3").status);
		// A fresh map resolves the same path, because the directory comes from java.io.tmpdir.
		assertArrayEquals(AUDIO_A, Files.readAllBytes(new File(read.getItemPath(host + "/a.mp3")).toPath()));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientQueriesAndSetsItems() throws Exception {
		// onBind returns a ServiceBinder whose getService is the service itself.
		AudioCacheController client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		List<CacheItem.Status> told = new ArrayList<>();
		client.setStatusListener((key, status) -> told.add(status));

		client.setItemStatus("http://host/c.mp3", CacheItem.Status.QUEUED);
		assertEquals(List.of(CacheItem.Status.QUEUED), told);
		// The listener was already called; the STATUS_CHANGE broadcast is delivered only after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("QUEUED", received("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(CacheItem.Status.QUEUED, client.getItem("http://host/c.mp3").status);
		assertEquals("", client.getItemPath("http://host/c.mp3"));
		((AudioCacheService) client).cacheMap.setItemFileName("http://host/c.mp3", "c.mp3");
		assertEquals(new File(client.getCacheDirectory(), "c.mp3").getPath(), client.getItemPath("http://host/c.mp3"));
	}

	// The map's own rules.

	@Test
	public void evictsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
		// old.mp3 is added first and is then touched only by the calls in cachedFile, so it stays
		// the eldest entry.
		File file = cachedFile(service, "http://host/old.mp3", "old.mp3");
		// Together with old.mp3 this fills the map exactly to defaultCacheSize.
		for (int i = 1; i < AudioCacheService.defaultCacheSize(); ++i)
			service.setItemIndex("http://host/" + i, i);
		// containsKey does not count as an access in an access-ordered LinkedHashMap, so this
		// check leaves old.mp3 eldest.
		assertTrue(service.hasItem("http://host/old.mp3"));
		// One key past the limit evicts old.mp3, and its file is deleted by a FileDeleteTask.
		service.setItemIndex("http://host/one-more", 0);
		idleUntil(() -> received("DELETED").size() == 1);
		assertFalse(file.exists());
		assertFalse(service.hasItem("http://host/old.mp3"));
		assertTrue(service.hasItem("http://host/1"));
	}

	@Test
	public void mergeReplacesItemsWithTheSameKey() {
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setItemFileName("k1", "one");
		map.setItemFileName("k2", "two");
		AudioCacheMap other = new AudioCacheMap(4, null);
		other.setItemFileName("k2", "other");
		other.setItemFileName("k3", "three");
		// k2 takes the other map's item; k1 stays and k3 is added.
		map.merge(other);
		assertEquals("one", map.getItemFileName("k1"));
		assertEquals("other", map.getItemFileName("k2"));
		assertEquals("three", map.getItemFileName("k3"));
	}

	@Test
	public void fileNamesNeverCollide() throws Exception {
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setItemFileName("http://host/x/s.mp3", "s.mp3");
		new File(map.getDirectory()).mkdirs();
		new File(map.getDirectory(), "s-1.mp3").createNewFile();
		// s.mp3 belongs to an item and s-1.mp3 exists on disk, so the name becomes s-2.mp3. The
		// query is not part of the last path segment.
		assertEquals("s-2.mp3", map.makeFileName("http://other/y/s.mp3?q=1"));
		// A URL with no path segment falls back to "audio".
		assertEquals("audio", map.makeFileName("http://host/"));
	}

	@Test
	public void aSavedMapReadsBackEqual() throws Exception {
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setItemStatusAt("http://host/1.mp3", 7, CacheItem.Status.ERROR);
		map.setItemFileName("http://host/2.mp3", "2.mp3");
		map.setCached("http://host/2.mp3", true);
		// The get makes 1.mp3 the most recently used item, so it is saved after 2.mp3. The byte
		// comparison then shows that load keeps that order.
		map.getItem("http://host/1.mp3");
		map.save(context, "round-1");
		AudioCacheMap read = new AudioCacheMap(4, null);
		assertTrue(read.load(context, "round-1"));
		read.save(context, "round-2");
		assertArrayEquals(Files.readAllBytes(context.getFileStreamPath("round-1").toPath()),
				Files.readAllBytes(context.getFileStreamPath("round-2").toPath()));
		// A file that was never written gives false rather than an exception.
		assertFalse(read.load(context, "round-none"));
	}
}
