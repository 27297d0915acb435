/*
 * Drives AudioService and SoundboardService through screen clicks, started intents and direct
 * calls, with AppHost acting as both system and decoder. Every source is a 10000 ms track that is
 * prepared 100 ms after it is requested, so advancing 200 ms brings a track from Preparing to
 * Playing. serve delivers intents without moving time forward, so after serve alone a new track is
 * still Preparing. The playlist helper builds the three-track list that two of the cases give to a
 * service directly. Each case starts with its own AppHost, so services from one case do not carry
 * over.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * performClick runs the click listener at once; the intents it starts are only delivered by a
	 * later serve or advance.
	 */
	private static void click(Audio278083 screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Taps the row of the list as a user would. */
	private static void tapRow(AppHost host, Audio278083 screen, int index) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
		// is scrolled to the row and laid out again at its current size before the tap.
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.scrollToPosition(index);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		list.findViewHolderForAdapterPosition(index).itemView.performClick();
		host.serve();
	}

	private static String title(Audio278083 screen) {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void screenPlaysTappedRowAndDrivesTransportAndSeek() {
		AppHost host = new AppHost();
		Audio278083 screen = host.open(null).get();
		AudioService service = host.service(AudioService.class);
		// a fresh start plays the first track
		host.advance(200);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Track One", service.getNowPlayingText());

		tapRow(host, screen, 1);
		// Still Preparing: serve delivered the play request, but no time has passed for
		// preparation.
		assertEquals(AudioService.PlayerState.Preparing, service.getState());
		host.advance(200);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Track Two", service.getCurrentItem().title);
		assertEquals("Track Two", title(screen));
		// the playing track's row is marked
		assertEquals(Typeface.BOLD, ((TextView) ((RecyclerView) screen.findViewById(R.id.recycler))
				.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playlist_item_title)).getTypeface().getStyle());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The seek bar's maximum is the track's duration.
		assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);

		// pause (the elapsed time blinks), then play resumes the same prepared track where it was
		host.advance(2000);
		click(screen, R.id.pause);
		host.serve();
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		int pausedAt = service.getCurrentPosition();
		// At least the 2000 ms advanced before the pause.
		assertTrue(pausedAt >= 2000);
		host.advance(500);
		// Sampled 500 ms and then 1000 ms after the pause, the elapsed time is hidden and then
		// shown again.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		host.advance(500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		assertEquals(pausedAt, service.getCurrentPosition());
		click(screen, R.id.play);
		host.serve();
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		// Resuming continues within 100 ms of the paused position instead of preparing the track
		// again.
		assertTrue(service.getCurrentPosition() - pausedAt < 100);

		// dragging the seek bar moves the playing position
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// setProgressInternal is called through reflection with fromUser true and no animation, so
		// the seek bar's listener sees the change as a user's drag.
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
				ClassParameter.from(int.class, 7000), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
		host.serve();
		assertEquals(7000, service.getCurrentPosition());

		// The current track is Track Two, so next moves to Track Three.
		click(screen, R.id.next);
		host.advance(200);
		assertEquals("Track Three", service.getNowPlayingText());
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		// Two taps go from Track Three through Track Two to Track One.
		click(screen, R.id.prev);
		click(screen, R.id.prev);
		host.advance(200);
		assertEquals("Track One", title(screen));
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		// before the first track under OFF there is none: it stays
		click(screen, R.id.prev);
		host.advance(200);
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		// The stop item is selected directly; once stopped, the position reads -1 and the service
		// leaves the foreground.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.serve();
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void finishedTrackFollowsRepeatMode() {
		AppHost host = new AppHost();
		Audio278083 screen = host.open(null).get();
		AudioService service = host.service(AudioService.class);
		// Row 2 is Track Three, the last one, so each repeat mode is seen at the end of the list.
		tapRow(host, screen, 2);
		host.advance(200);
		// the indicator cycles OFF -> ONE_TRACK: the track plays again
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Advancing one full track length passes its end; under ONE_TRACK the same index plays
		// again from near 0.
		host.advance(AppHost.TRACK_MILLIS);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertTrue(service.getCurrentPosition() < 1000);
		// ALL_TRACKS: after the last track comes the first
		click(screen, R.id.indicator_repeat);
		// Under ALL_TRACKS the end of index 2 wraps around to index 0; the extra 500 ms lets the
		// title update.
		host.advance(AppHost.TRACK_MILLIS);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		host.advance(500);
		assertEquals("Track One", title(screen));
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		// OFF: the next track follows, and the last one stops at its end
		click(screen, R.id.indicator_repeat);
		// Under OFF, the end of index 0 moves on to index 1.
		host.advance(AppHost.TRACK_MILLIS);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		tapRow(host, screen, 2);
		// The extra 500 ms runs past the end of the last track, which stops there without
		// wrapping.
		host.advance(AppHost.TRACK_MILLIS + 500);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void focusLossPausesAndOnlyThatPauseResumesOnGain() {
		AppHost host = new AppHost();
		AudioService service = host.service(AudioService.class);
		// No screen is opened here, so the service gets its playlist directly before the PLAY
		// intent.
		service.setPlaylist(playlist());
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class));
		host.advance(200);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		ShadowAudioManager.AudioFocusRequest request = shadowOf(
				(AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

		// The focus listener is called synchronously, so the state changes without serve.
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(AudioService.PlayerState.Playing, service.getState());

		// An explicit pause is not undone by a later focus gain; only a pause caused by a
		// transient loss resumes.
		app.startService(new Intent(service.getPauseAction(), null, app, AudioService.class));
		host.serve();
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
	}

	@Test
	public void urlPlaysAStreamAndConditionalActionsFollowTheState() {
		AppHost host = new AppHost();
		AudioService service = host.service(AudioService.class);
		app.startService(new Intent("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.URL",
				android.net.Uri.parse("http://localhost/live"), app, AudioService.class));
		host.advance(200);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertTrue(service.isStreaming());
		assertEquals("http://localhost/live", service.getCurrentItem().uri);

		Intent pauseIfPlaying = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.PAUSE_IF_PLAYING",
				null, app, AudioService.class);
		Intent playIfPaused = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.PLAY_IF_PAUSED",
				null, app, AudioService.class);
		// The three intents are delivered in order: PLAY_IF_PAUSED does nothing while playing, the
		// first PAUSE_IF_PLAYING pauses, and the second does nothing.
		app.startService(playIfPaused);
		app.startService(pauseIfPlaying);
		app.startService(pauseIfPlaying);
		host.serve();
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		app.startService(playIfPaused);
		host.serve();
		assertEquals(AudioService.PlayerState.Playing, service.getState());
	}

	@Test
	public void soundboardRestartsOnSecondPlayRewindsAndStops() {
		AppHost host = new AppHost();
		SoundboardService service = host.service(SoundboardService.class);
		service.setPlaylist(playlist());
		Intent play = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.PLAY", null, app,
				SoundboardService.class);
		// Index 1 is Track Two.
		play.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TRACK_INDEX", 1);
		app.startService(play);
		host.advance(200);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		// The soundboard asks for transient focus that lets other audio duck, not full focus.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(
				(AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		host.advance(3000);
		assertTrue(service.getCurrentPosition() >= 3000);

		// A second PLAY of the playing sound restarts it at the same index from near 0.
		app.startService(play);
		host.serve();
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertTrue(service.getCurrentPosition() < 100);
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		app.startService(new Intent(service.getRewindAction(), null, app, SoundboardService.class));
		host.advance(200);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Track One", service.getTrackTitle());

		// played to its end, the sound stops, leaves the foreground and gives the focus back
		host.advance(AppHost.TRACK_MILLIS);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast's STATE extra is "Stopped" once the sound has played to its end.
		assertEquals("Stopped", sent.get(sent.size() - 1).getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.STATE"));
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
		// PLAY then plays it again from the start
		app.startService(new Intent(service.getPlayAction(), null, app, SoundboardService.class));
		host.advance(200);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Track One", service.getTrackTitle());
		assertTrue(service.getCurrentPosition() < 200);

		app.startService(new Intent(service.getStopAction(), null, app, SoundboardService.class));
		host.serve();
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		// STOP releases the player, and the field is left null.
		assertNull(service.player);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void serviceNeitherSeeksNorTellsTheDurationWhileATrackPrepares() {
		AppHost host = new AppHost();
		AudioService service = host.service(AudioService.class);
		service.setPlaylist(playlist());
		// Called directly, so nothing moves time forward and the player stays Preparing.
		service.play(null);
		assertEquals(AudioService.PlayerState.Preparing, service.getState());
		// A seek during preparation is not applied: once playing, the position is still below 1000
		// rather than near 5000.
		service.seekTo(5000);
		// The duration reads -1 until the track is prepared.
		assertEquals(-1, service.getDuration());
		assertFalse(service.isPrepared());
		host.advance(200);
		assertTrue(service.getCurrentPosition() < 1000);
		assertEquals(AppHost.TRACK_MILLIS, service.getDuration());
	}

	/** The three tracks of the arrays, the first current. */
	private Playlist playlist() {
		// The three tracks are ASSET types with empty strings in the third array; their titles are
		// the ones the other cases compare against.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio278083/playlist_763024_450419_278083";
		String[] files = {"track1.wav", "track2.wav", "track3.wav"};
		String[] types = {"ASSET", "ASSET", "ASSET"};
		Playlist playlist = builder.addTracks(files, new String[] {"Track One", "Track Two", "Track Three"},
				new String[] {"", "", ""}, types).build();
		playlist.setCurrentIndex(0);
		return playlist;
	}
}
