/*
 * Checks how a shuffled three-track playlist moves through a given shuffle order, and how it
 * redraws an order whose size does not match its items.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import eldefen.djsodaterbaru.djmusichits.djremix.Playlist.AdvanceReason;
import eldefen.djsodaterbaru.djmusichits.djremix.Playlist.ShuffleMode;

public class PlaylistTest {
	private static Playlist threeTracks(int current) {
		Playlist playlist = new Playlist.Builder("Audio278083/list", "List").addTracks(new String[] {"a.wav", "b.wav", "c.wav"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"ASSET", "WEB", "STREAM"}).build();
		playlist.setCurrentIndex(current);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		return playlist;
	}

	/** Moves once and checks the answer and the index it leaves. */
	private static void step(Playlist playlist, boolean next, boolean moved, int index) {
		// next calls moveToNext with a MANUAL reason, otherwise moveToPrevious; the boolean says
		// whether a move happened.
		assertEquals(moved, next ? playlist.moveToNext(AdvanceReason.MANUAL) : playlist.moveToPrevious());
		assertEquals(index, playlist.getCurrentIndex());
	}

	@Test
	public void shufflingFollowsTheShuffleOrderToItsEnds() {
		Playlist playlist = threeTracks(2);
		// With order [2, 0, 1] and current 2, next goes to 0 and then to 1. At the order's end it
		// returns false and stays at 1. From 2, the first entry, previous returns false.
		playlist.shuffleOrder = Arrays.asList(2, 0, 1);
		step(playlist, true, true, 0);
		step(playlist, true, true, 1);
		step(playlist, true, false, 1);
		playlist.setCurrentIndex(2);
		step(playlist, false, false, 2);

		// an order that does not fit the items (a loaded playlist) is drawn again: each track once
		Playlist loaded = threeTracks(-1);
		loaded.shuffleOrder = Arrays.asList(0);
		Set<Integer> played = new HashSet<>();
		// Starting from index -1, a repeated index would make add return false; the loop ends when
		// moveToNext returns false.
		while (loaded.moveToNext(AdvanceReason.COMPLETED)) {
			assertTrue(played.add(loaded.getCurrentIndex()));
		}
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
	}
}
