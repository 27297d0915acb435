/*
 * Opens the track-info dialog for a row through the long-press menu and checks its sections:
 * title, description and the shoutcast_text figures that a live stream's server reports over HTTP.
 * A local HttpServer serves those figures, and a just-released port gives a stream that cannot be
 * reached. The ringtone tests also use the static helpers here to reach the screen's playlist,
 * pick context-menu entries and add a stream row.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	static Playlist playlist(Audio278083 screen) {
		// Reads the screen's private mPlaylist; changes made to it show up on the screen.
		return ReflectionHelpers.getField(screen, "mPlaylist");
	}

	/** The long-press menu entry of the given group for the given row. */
	static void select(Audio278083 screen, int group, int index) {
		// The item id carries the row index and the group id carries the action; e.g. group 6 with
		// index 1 asks for row 1's info.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	static AudioItem addStream(Audio278083 screen, int port) {
		AudioItem stream = new AudioItem();
		stream.uri = "http://127.0.0.1:" + port + "/;stream.mp3";
		stream.title = "Radio";
		stream.description = "On air";
		stream.type = AudioItem.MediaType.STREAM;
		// The stream is appended to the screen's playlist, so callers address it as size() - 1.
		playlist(screen).items.add(stream);
		return stream;
	}

	/** Asks for the track info of a row and waits for the fetch; the dialog shown. */
	private static Dialog trackInfo(Audio278083 screen, int index) throws Exception {
		select(screen, 6, index);
		// Waits up to ten seconds for the background fetch, then idles the main looper so the
		// result can reach the dialog.
		screen.metadataTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The text of a section, or null when it is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// GONE and INVISIBLE both count as hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStreamShowsShoutcastFiguresAgainAfterRecreation() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The page body is a comma list. Going by the assertions below, 12 and 9 are the current
		// listener figures, 40 the peak, 500 the maximum and 128 the bitrate. The text after the
		// sixth comma, with its entity decoded and its comma kept, is the song title.
		server.createContext("/7.html", exchange -> AudioCacheTest.reply(exchange, "text/html",
				"<html><body>12,1,40,500,9,128,Live &amp; Loud, Part 2</body></html>".getBytes("UTF-8")));
		server.start();
		AppHost host = new AppHost();
		ActivityController<Audio278083> controller = host.open(null);
		Audio278083 screen = controller.get();
		AudioItem stream = addStream(screen, server.getAddress().getPort());
		Dialog dialog = trackInfo(screen, playlist(screen).size() - 1);
		String lf = System.getProperty("line.separator");
		// The stream's own title, then a blank line, then the song title from the page.
		String title = stream.title + lf + lf + "Live & Loud, Part 2";
		assertEquals(title, text(dialog, R.id.title_text));
		String shoutcast = text(dialog, R.id.shoutcast_text);
		for (String line : new String[]{screen.getString(R.string.metadata_status_online),
				screen.getString(R.string.metadata_current_listeners, 12, 9),
				screen.getString(R.string.metadata_peak_listeners, 40),
				screen.getString(R.string.metadata_max_listeners, 500),
				screen.getString(R.string.metadata_bitrate, 128)}) {
			assertTrue(shoutcast, shoutcast.contains(line));
		}
		assertEquals(stream.description, text(dialog, R.id.description_text));

		// After recreation, a new dialog must show the same title and figures.
		controller.recreate();
		host.serve();
		// Robolectric's activity keeps its own dialogs and shows none again after recreation: the
		// framework's part (showing the saved dialog anew) is played here.
		controller.get().showDialog(2);
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
		assertEquals(title, text(again, R.id.title_text));
		assertEquals(shoutcast, text(again, R.id.shoutcast_text));
	}

	@Test
	public void assetAndUnreachableStreamShowNoShoutcastSection() throws Exception {
		Audio278083 screen = new AppHost().open(null).get();
		AudioItem asset = playlist(screen).getItem(1);
		Dialog dialog = trackInfo(screen, 1);
		assertEquals(asset.title, text(dialog, R.id.title_text));
		assertEquals(asset.description, text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.shoutcast_text));

		int closedPort;
		// Binding port 0 on loopback and then closing the socket gives a port that the socket has
		// just released.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		AudioItem stream = addStream(screen, closedPort);
		// The first dialog is dismissed with its positive button before the next one is requested.
		dialog.findViewById(android.R.id.button1).performClick();
		// Robolectric prepares a dialog only when it creates it; Android prepares it on every show.
		screen.removeDialog(2);
		dialog = trackInfo(screen, playlist(screen).size() - 1);
		assertEquals(stream.title, text(dialog, R.id.title_text));
		// An unreachable stream still shows its title, but no shoutcast_text section.
		assertNull(text(dialog, R.id.shoutcast_text));
	}
}
