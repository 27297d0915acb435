package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eldefen.djsodaterbaru.djmusichits.djremix.Playlist.AdvanceReason;
import eldefen.djsodaterbaru.djmusichits.djremix.Playlist.RepeatMode;
import eldefen.djsodaterbaru.djmusichits.djremix.Playlist.ShuffleMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist threeTracks(RepeatMode repeat, int current) {
		Playlist.Builder builder = new Playlist.Builder("Audio278083/list", "List");
		builder.repeatMode = repeat;
		Playlist playlist = builder.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
				new String[] {"", "", ""}, new String[] {"ASSET", "WEB", "STREAM"}).build();
		playlist.setCurrentIndex(current);
		return playlist;
	}

	/** Moves once and checks the answer and the index it leaves. */
	private static void step(Playlist playlist, boolean next, AdvanceReason reason, boolean moved, int index) {
		assertEquals(moved, next ? playlist.moveToNext(reason) : playlist.moveToPrevious());
		assertEquals(index, playlist.getCurrentIndex());
	}

	@Test
	public void inOrderTheEndsStopUnderOffAndWrapOtherwise() {
		Playlist off = threeTracks(RepeatMode.OFF, 1);
		step(off, true, AdvanceReason.COMPLETED, true, 2);
		step(off, true, AdvanceReason.MANUAL, false, 2);
		step(off, true, AdvanceReason.COMPLETED, false, 2);
		off.setCurrentIndex(0);
		step(off, false, null, false, 0);

		Playlist all = threeTracks(RepeatMode.ALL_TRACKS, 2);
		step(all, true, AdvanceReason.COMPLETED, true, 0);
		step(all, false, null, true, 2);
		step(all, false, null, true, 1);

		// one track: only a track that ended by itself is kept
		Playlist one = threeTracks(RepeatMode.ONE_TRACK, 2);
		step(one, true, AdvanceReason.COMPLETED, true, 2);
		step(one, true, AdvanceReason.MANUAL, true, 0);
		step(one, false, null, true, 2);

		// no current track: next starts at the first, previous at the last
		step(threeTracks(RepeatMode.OFF, -1), true, AdvanceReason.MANUAL, true, 0);
		step(threeTracks(RepeatMode.OFF, -1), false, null, true, 2);
	}

	@Test
	public void shufflingFollowsTheShuffleOrderToItsEnds() {
		for (RepeatMode mode : RepeatMode.values()) {
			Playlist playlist = threeTracks(mode, 2);
			playlist.shuffleMode = ShuffleMode.SHUFFLE;
			playlist.shuffleOrder = Arrays.asList(2, 0, 1);
			step(playlist, true, AdvanceReason.MANUAL, true, 0);
			step(playlist, true, AdvanceReason.MANUAL, true, 1);
			boolean wraps = mode != RepeatMode.OFF;
			step(playlist, true, AdvanceReason.MANUAL, wraps, wraps ? 2 : 1);
			playlist.setCurrentIndex(2);
			step(playlist, false, null, wraps, wraps ? 1 : 2);
			// from 2 (OFF), 1 (the others): ONE_TRACK keeps 1, ALL_TRACKS wraps to 2
			step(playlist, true, AdvanceReason.COMPLETED, true, new int[] {0, 1, 2}[mode.ordinal()]);
		}

		// an order that does not fit the items (a loaded playlist) is drawn again: each track once
		Playlist loaded = threeTracks(RepeatMode.OFF, -1);
		loaded.shuffleMode = ShuffleMode.SHUFFLE;
		loaded.shuffleOrder = Arrays.asList(0);
		Set<Integer> played = new HashSet<>();
		while (loaded.moveToNext(AdvanceReason.COMPLETED)) {
			assertTrue(played.add(loaded.getCurrentIndex()));
		}
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
	}

	@Test
	public void aSavedPlaylistLoadsBackWithItsItemsAndSavingTime() throws IOException {
		Playlist playlist = threeTracks(RepeatMode.OFF, 0);
		playlist.items.get(1).artist = "Artist";
		long before = System.currentTimeMillis();
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", Context.MODE_PRIVATE))) {
			new Playlist.PlaylistLoader(playlist).save(out);
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		assertEquals(Playlist.PlaylistLoader.LoadState.DONE, loader.state);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());

		Playlist loaded = new Playlist(loader, context);
		assertTrue(loaded.isSameAs(playlist));
		assertEquals("Audio278083/list", loaded.assetFolder);
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++) {
			AudioItem a = playlist.getItem(i), b = loaded.getItem(i);
			assertEquals(Arrays.asList(a.uri, a.title, a.description, a.artist, a.type),
					Arrays.asList(b.uri, b.title, b.description, b.artist, b.type));
		}

		// a missing file and one that is not a saved playlist
		try {
			new Playlist.PlaylistLoader().load(context, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("bad.json", Context.MODE_PRIVATE))) {
			out.writeBytes("{\"id\": \"x\"");
		}
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		try {
			bad.load(context, "bad.json");
			fail();
		} catch (IOException expected) {
			assertFalse(expected instanceof FileNotFoundException);
		}
		assertEquals(Playlist.PlaylistLoader.LoadState.ERROR, bad.state);
	}
}
