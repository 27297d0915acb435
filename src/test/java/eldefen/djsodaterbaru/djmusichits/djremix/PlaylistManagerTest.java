/*
 * Runs the playlist manager service under Robolectric and checks the broadcasts, stored status and
 * current playlist that its SAVE, LOAD, EXPAND and CANCEL actions leave. Intents are built from an
 * action prefix and an extras prefix. run() hands them to a freshly created service, and
 * broadcasts() reads back and clears what it sent. The current playlist is static state on the
 * manager class, so every test clears it first and sets it before each action that needs it.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions are PREFIX plus "action.", broadcasts arrive as PREFIX plus "broadcast.", and extras
	 * are EXTRA plus the extra's name.
	 */
	private static final String PREFIX = "eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.";
	private static final String EXTRA = "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.";
	private static final String FOLDER = "Audio278083/playlist_763024_450419_278083";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keeps growing across run() calls within a test, so each startCommand gets a new, higher
	 * start id.
	 */
	private int startId;

	@Before
	public void noPlaylist() {
		Audio278083_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent intent(String action, String fileName) {
		return new Intent(PREFIX + "action." + action, null, app, Audio278083_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expand() {
		// Expands into the current playlist from four parallel resource arrays (files, titles,
		// descriptions, types), then asks for a save under the same file name.
		return intent("EXPAND", "Audio278083_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio278083_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio278083_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio278083_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio278083_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Hands the intents to one manager as Android does (onStartCommand, then its worker thread), waits for it. */
	private ServiceController<Audio278083_PlaylistManager> run(Intent... intents) {
		// A new service is built on each call; the first intent only builds the controller, and
		// the loop below delivers every intent.
		ServiceController<Audio278083_PlaylistManager> manager =
				Robolectric.buildService(Audio278083_PlaylistManager.class, intents[0]).create();
		// The worker looper is paused so that every intent passes onStartCommand before any is
		// handled; a CANCEL can therefore reach the manager while earlier work still waits in its
		// queue.
		Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
		shadowOf(worker).pause();
		for (Intent intent : intents) {
			manager.withIntent(intent).startCommand(0, ++startId);
		}
		shadowOf(worker).unPause();
		// The worker's queue is drained first and the main looper after it, so anything the worker
		// hands to the main thread has also run before the assertions.
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	/** The manager's broadcasts since the last call, as "ACTION STATUS". */
	private List<String> broadcasts() {
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// A broadcast without a STATUS extra reads as "null" here, e.g. "PLAYLIST_SAVED null".
			sent.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + " "
					+ intent.getStringExtra(EXTRA + "STATUS"));
		}
		shadowOf(app).clearBroadcastIntents();
		return sent;
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<>();
		for (AudioItem item : playlist.items) {
			uris.add(item.uri);
		}
		return uris;
	}

	private Playlist twoTracks() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = FOLDER;
		// Element i of each array gives the uri, title, description and type of track i.
		return builder.addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"},
				new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
	}

	@Test
	public void savesTheCurrentPlaylistAndLoadsItBackWhileFresh() throws Exception {
		run(intent("SAVE", "p.json"));
		// With no current playlist there is nothing to save, and the result is a general ERROR
		// broadcast.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), broadcasts());

		Playlist saved = twoTracks();
		Audio278083_PlaylistManager.setCurrentPlaylist(saved);
		run(intent("SAVE", "p.json"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED null"), broadcasts());
		assertEquals(ManagerStatus.SAVED, Audio278083_PlaylistManager.getStatus(app));

		Audio278083_PlaylistManager.setCurrentPlaylist(null);
		run(intent("LOAD", "p.json"));
		assertEquals(Arrays.asList("PLAYLIST_LOADED null"), broadcasts());
		Playlist loaded = Audio278083_PlaylistManager.getCurrentPlaylist();
		// Loading builds a new Playlist object with the same content, not the saved reference.
		assertTrue(loaded != saved && loaded.isSameAs(saved));
		assertEquals(Arrays.asList("a.wav", "b.wav"), uris(loaded));
		assertEquals(ManagerStatus.FRESH, Audio278083_PlaylistManager.getStatus(app));

		Audio278083_PlaylistManager.setCurrentPlaylist(null);
		// Sleeping 20 ms before a load with a 10 ms limit makes the file at least 20 ms old, which
		// is past its maximum age. The load is refused as STALE and the current playlist stays
		// null.
		Thread.sleep(20);
		run(intent("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());
		assertNull(Audio278083_PlaylistManager.getCurrentPlaylist());

		run(intent("LOAD", "none.json"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
		try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			// The JSON object lacks its closing brace, so parsing fails.
			out.write("{\"id\": \"x\"".getBytes());
		}
		run(intent("LOAD", "bad.json"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
		// A null file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		run(intent("LOAD", null));
		assertEquals(Arrays.asList("ERROR ERROR_LOADING"), broadcasts());
	}

	@Test
	public void expandsFromTheResourceArraysAndSaves() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = FOLDER;
		Audio278083_PlaylistManager.setCurrentPlaylist(builder.build());
		run(expand());
		// SAVE_AFTER_EXPANDING adds a second broadcast and writes the file into the app's files
		// directory.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts());
		Playlist expanded = Audio278083_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("track1.wav", "track2.wav", "track3.wav"), uris(expanded));
		assertEquals("Track Two", expanded.getItem(1).title);
		assertTrue(expanded.getItem(2).isAsset());
		// The expanded playlist reports the builder's path as its asset folder.
		assertEquals(FOLDER, expanded.assetFolder);
		assertTrue(new File(app.getFilesDir(), "Audio278083_playlist.json").exists());
		assertEquals(ManagerStatus.SAVED, Audio278083_PlaylistManager.getStatus(app));

		// nothing to expand
		Audio278083_PlaylistManager.setCurrentPlaylist(null);
		run(expand());
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
	}

	@Test
	public void cancelStopsTheManagerAndWhatWaitsInIt() {
		Audio278083_PlaylistManager.setCurrentPlaylist(twoTracks());
		// Both intents are queued before the worker runs, so CANCEL arrives while LOAD still
		// waits. The load is dropped with CANCELLED_LOADING and the manager stops itself.
		ServiceController<Audio278083_PlaylistManager> manager =
				run(intent("LOAD", "p.json"), intent("CANCEL", null));
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());
		assertTrue(shadowOf(manager.get()).isStoppedBySelf());

		run(expand(), intent("CANCEL", null));
		assertEquals("ERROR CANCELLED_EXPANDING", broadcasts().get(0));
		// The expansion was cancelled too, so the two-track playlist stays as it was instead of
		// holding the three resource tracks.
		assertEquals(2, Audio278083_PlaylistManager.getCurrentPlaylist().size());
	}
}
