/*
 * Checks AudioCacheService and FileDownloader against a local HttpServer that has three contexts:
 * a complete audio file, an HTML page, and a file that stalls halfway through. Each case sends the
 * service an intent the way its users do. AppHost.serve then runs the intents the service starts
 * in turn, so the work is finished when the intent call returns. Results are read from the
 * service's getters, from the files on disk and from the last broadcast of each action. The cancel
 * case drives FileDownloader by hand so the main thread can act while the worker is still reading.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eldefen.djsodaterbaru.djmusichits.djremix.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Actions, extras and broadcasts are all named by this prefix plus a suffix.
	 */
	private static final String PREFIX = "eldefen.djsodaterbaru.djmusichits.djremix.";
	/**
	 * Compared byte for byte with the cached file to prove the download wrote the body unchanged.
	 */
	private static final byte[] SONG = "ID3 a short song".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the handler adds from the server's pool threads while the test thread
	 * reads the list; its size is the number of requests the song context received.
	 */
	private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Counted down once the first 4096 bytes of /slow.mp3 are flushed.
	 */
	private final CountDownLatch firstHalfSent = new CountDownLatch(1);
	/**
	 * Holds the slow handler until the test or tearDown counts it down, or until 10 s pass.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AppHost host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; url() reads the port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps a blocked slow handler from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", exchange -> {
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			reply(exchange, "audio/mpeg", SONG);
		});
		server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// half the body, then nothing until the test releases it
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes HttpServer send the body chunked, so the client does not know
			// its size in advance.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[4096]);
				out.flush();
				firstHalfSent.countDown();
				release.await(10, TimeUnit.SECONDS);
				// The second block brings the file to 8192 bytes.
				out.write(new byte[4096]);
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		host = new AppHost();
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// The latch is released before stop so that a handler still waiting can finish.
		release.countDown();
		server.stop(0);
	}

	/** Answers with the body as the given content type. */
	static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Starts the cache service with an action and one string extra, as its users do, and serves it. */
	private void start(String action, String extra, String value) {
		// For example, start("DOWNLOAD", "FROM_URI", u) sends the action PREFIX +
		// "AudioCache.action.DOWNLOAD" with the extra PREFIX + "extra.FROM_URI" set to u.
		app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(PREFIX + "extra." + extra, value));
		host.serve();
	}

	/** The last broadcast sent with the action, or null. */
	private Intent broadcast(String action) {
		// The list is walked to its end, so the latest broadcast with the action wins.
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((PREFIX + action).equals(intent.getAction())) found = intent;
		}
		return found;
	}

	@Test
	public void downloadIsCachedThenFoundInCacheThenDeleted() throws IOException {
		String url = url("/song.mp3");
		start("DOWNLOAD", "FROM_URI", url);
		String path = cache.getItemPath(url);
		assertTrue(path.startsWith(cache.getCacheFolder() + "/"));
		assertTrue(cache.isDownloaded(url));
		assertEquals(CacheState.DOWNLOADED, cache.getItemStatus(url));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(Collections.singletonList("audio/*"), accepts);
		assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADING"));
		assertEquals(path, broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));

		// A second download without OVERWRITE makes no request: the count stays at 1 and the state
		// becomes READY.
		start("DOWNLOAD", "FROM_URI", url);
		assertEquals(1, accepts.size());
		assertEquals(CacheState.READY, cache.getItemStatus(url));
		assertEquals(path, broadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));

		// a forced download replaces the cached file
		Files.write(new File(path).toPath(), "stale".getBytes());
		// Sent by hand because OVERWRITE is a boolean extra, which start() cannot set.
		app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.OVERWRITE", true));
		host.serve();
		assertEquals(2, accepts.size());
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));

		start("DELETE", "FROM_URI", url);
		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(url));
		assertEquals(url, broadcast("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));

		// a folder that is not empty cannot be deleted: the item stays downloaded and an error names it
		File folder = new File(cache.getCacheFolder(), "folder");
		// mkdirs creates both the folder and its child directory, so the delete that follows meets
		// a folder that is not empty.
		assertTrue(new File(folder, "inside").mkdirs());
		// The item is registered directly instead of being downloaded.
		cache.setItemPath("folder", folder.getPath());
		cache.setItemDownloaded("folder", true);
		start("DELETE", "FROM_URI", "folder");
		assertTrue(cache.isDownloaded("folder"));
		Intent error = broadcast("AudioCache.broadcast.ERROR");
		assertEquals("folder", error.getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(folder.getPath()));
	}

	@Test
	public void refusedTypeAndMissingPageEndInError() {
		String page = url("/page");
		// The page answers as text/html, and the error message names that type.
		start("DOWNLOAD", "FROM_URI", page);
		assertEquals(CacheState.ERROR, cache.getItemStatus(page));
		assertFalse(cache.isDownloaded(page));
		// No partial file is left at the item's path.
		assertFalse(new File(cache.getItemPath(page)).exists());
		Intent error = broadcast("AudioCache.broadcast.ERROR");
		assertEquals(page, error.getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));

		// No context matches this path, so HttpServer answers 404; the error message still names
		// the file.
		String missing = url("/missing.mp3");
		start("DOWNLOAD", "FROM_URI", missing);
		assertEquals(CacheState.ERROR, cache.getItemStatus(missing));
		assertFalse(new File(cache.getItemPath(missing)).exists());
		assertTrue(broadcast("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("missing.mp3"));
	}

	@Test
	public void cancelStopsTheRunningDownloadOnly() throws Exception {
		String url = url("/slow.mp3");
		// The FileDownloader intent this queues is not served by the host; it is taken out of the
		// queue so the test can own that service's controller and worker looper.
		assertTrue(cache.startDownload(url, false, false));
		Intent download = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
		File file = new File(cache.getItemPath(url));
		assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
		// The worker reads on its own thread, so the file length is polled for up to 10 s (1000 ×
		// 10 ms) until the first 4096 bytes are on disk.
		for (int i = 0; i < 1000 && file.length() < 4096; i++) Thread.sleep(10);
		assertEquals(4096, file.length());

		// as the screen sends it, on the main thread while the worker is reading
		downloader.get().onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(PREFIX + "extra.FROM_URI", url), 0, 2);
		// The second half is released only after the cancel has been sent, so the download is
		// still in progress when the cancel arrives.
		release.countDown();
		Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
		// Running the worker and then the main looper lets the cancelled download end and its
		// result reach the cache.
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheState.CANCELLED, cache.getItemStatus(url));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));

		// the cancel is spent: the same address downloads in full afterwards
		downloader.withIntent(download).startCommand(0, 3);
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheState.DOWNLOADED, cache.getItemStatus(url));
		assertEquals(8192, file.length());
	}

	@Test
	public void savedCacheLoadsBackAndMissingFileLoadsEmpty() {
		cache.setItemPath("a", "/somewhere/a.mp3");
		cache.setItemDownloaded("a", true);
		cache.setItemStatus("a", CacheState.READY);
		cache.setItemPosition("a", 1234);
		start("SAVE_CACHE", "FILENAME", "saved.dat");
		assertEquals("saved.dat", broadcast("AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

		// The in-memory values are changed after saving, so the load is proven to read them back
		// from the file.
		cache.setItemDownloaded("a", false);
		cache.setItemPosition("a", 0);
		cache.setItemStatus("b", CacheState.QUEUED);
		start("LOAD_CACHE", "FILENAME", "saved.dat");
		assertEquals("saved.dat", cache.loadedFileName);
		CacheItem item = cache.getCacheItem("a");
		assertEquals("/somewhere/a.mp3", item.path);
		assertTrue(item.downloaded);
		assertEquals(CacheState.READY, item.state);
		assertEquals(1234, item.position);
		// Item b was added after the save, so its absence shows that a load replaces the whole map
		// rather than merging into it.
		assertFalse(cache.hasItem("b"));

		// A file that was never saved loads as an empty cache; no error is broadcast, and
		// loadedFileName still takes the name.
		start("LOAD_CACHE", "FILENAME", "never-saved.dat");
		assertEquals("never-saved.dat", cache.loadedFileName);
		assertFalse(cache.hasItem("a"));
		assertNull(broadcast("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void screenLoadsItsCacheAndClearsAMissingFileOnBothStartPaths() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File kept = new File(app.getFilesDir(), "track2.wav");
		Files.write(kept.toPath(), SONG);
		// AudioCacheSaver writes this map under the name the screen loads at start, with one entry
		// whose file exists and one whose file does not.
		AudioCacheMap saved = new AudioCacheMap();
		saved.setItemPath("track2.wav", kept.getPath());
		saved.setItemDownloaded("track2.wav", true);
		saved.setItemPath("track3.wav", kept.getPath() + ".gone");
		saved.setItemDownloaded("track3.wav", true);
		// with network the playlist comes from the manager, without it the screen builds it at once
		for (boolean network : new boolean[] {true, false}) {
			if (!network) {
				// a cache service that has not loaded the file yet, as on a new start
				host = new AppHost();
				cache = host.service(AudioCacheService.class);
				shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			}
			app.startService(new Intent(app, AudioCacheSaver.class)
					.putExtra(PREFIX + "extra.AUDIO_CACHE", saved)
					.putExtra(PREFIX + "extra.FILENAME", "Audio278083_cache.dat"));
			host.serve();
			ActivityController<Audio278083> screen = host.open(null);
			assertEquals("Audio278083_cache.dat", cache.loadedFileName);
			// The missing file keeps its path, but its downloaded flag is cleared on both paths.
			assertEquals(kept.getPath() + ".gone", cache.getItemPath("track3.wav"));
			assertTrue(cache.isDownloaded("track2.wav"));
			assertFalse(cache.isDownloaded("track3.wav"));
			// The screen is closed before the next round opens a new one.
			screen.pause().stop().destroy();
		}
	}
}
