/*
 * Sets the ringtone, notification and alarm sound from the screen's long-press menu, where groups
 * 1, 2 and 3 pick these three. It checks the outcome: either the default sound URI points into the
 * media store and holds the track's bytes, or a toast or ERROR broadcast refuses the request. Each
 * test sets the write-settings app-op and the storage permission to walk through, or skip, the
 * permission requests.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void setUp() {
		// External storage is mounted for every test; the refusal test unmounts it for one step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void canWriteSettings(boolean allowed) {
		// Sets the WRITE_SETTINGS app-op for this app's uid and package; with MODE_ERRORED the
		// screen first asks for the settings permission.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Returns the newest broadcast, since the list is never cleared here.
		return sent.get(sent.size() - 1).getAction();
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	/** The default sound of the type is a media-store entry holding the given bytes. */
	private void assertDefaultSound(int type, byte[] expected) throws IOException {
		assertEquals("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.RINGTONE_SET", lastBroadcast());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The URI must belong to the media store's authority, and its content must match the
		// expected bytes exactly.
		assertEquals(MediaStore.AUTHORITY, uri.getAuthority());
		assertArrayEquals(expected, read(app.getContentResolver().openInputStream(uri)));
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundAreSetInTheMediaStore() throws IOException {
		// The write permission is refused at first, so choosing the ringtone for row 0 shows a
		// dialog. Its positive button opens the write-settings screen for result with request code
		// 50.
		canWriteSettings(false);
		AppHost host = new AppHost();
		Audio278083 screen = host.open(null).get();
		TrackInfoTest.select(screen, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);

		canWriteSettings(true);
		// Allowing the app-op and returning RESULT_OK moves on to the storage permission request.
		// Once that is granted, the ringtone becomes row 0's track1.wav.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		host.serve();
		String folder = TrackInfoTest.playlist(screen).assetFolder + "/";
		assertDefaultSound(RingtoneManager.TYPE_RINGTONE, read(app.getAssets().open(folder + "track1.wav")));

		// With both permissions now in place, setting row 1 as the notification sound needs no
		// further steps.
		TrackInfoTest.select(screen, 2, 1);
		host.serve();
		assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, read(app.getAssets().open(folder + "track2.wav")));

		// a web track is read from its address
		byte[] song = "ID3 a web song".getBytes();
		// Port 0 lets the system pick a free port; the track's URI uses the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> AudioCacheTest.reply(exchange, "audio/mpeg", song));
		server.start();
		AudioItem web = new AudioItem();
		web.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		web.title = "Web song";
		web.type = AudioItem.MediaType.WEB;
		TrackInfoTest.playlist(screen).items.add(web);
		// The web track is the last row, appended after the screen loaded its playlist.
		TrackInfoTest.select(screen, 3, TrackInfoTest.playlist(screen).size() - 1);
		host.serve();
		assertDefaultSound(RingtoneManager.TYPE_ALARM, song);
	}

	@Test
	public void liveStreamNoStorageAndMissingFileAreRefused() {
		canWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppHost host = new AppHost();
		Audio278083 screen = host.open(null).get();
		// Asking for a stream row as the alarm sound is refused with a toast that names the alarm
		// sound.
		TrackInfoTest.addStream(screen, 8000);
		TrackInfoTest.select(screen, 3, TrackInfoTest.playlist(screen).size() - 1);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		TrackInfoTest.select(screen, 2, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// With storage unmounted, the request is refused before any service is started.
		assertNull(shadowOf(app).peekNextStartedService());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioItem missing = new AudioItem();
		// A FILE track whose path does not exist does reach the service, which broadcasts ERROR
		// and leaves the notification default unset.
		missing.uri = "/nowhere/gone.mp3";
		missing.title = "Gone";
		missing.type = AudioItem.MediaType.FILE;
		TrackInfoTest.playlist(screen).items.add(missing);
		TrackInfoTest.select(screen, 2, TrackInfoTest.playlist(screen).size() - 1);
		host.serve();
		assertEquals("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.ERROR", lastBroadcast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
