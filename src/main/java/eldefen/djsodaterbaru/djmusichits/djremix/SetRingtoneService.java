/*
 * Runs on the IntentService worker thread, one intent at a time. The chosen type picks the shared
 * folder and the one media store flag that is set. The source stream is opened before the media
 * store row is inserted, and the bytes are copied into that row before it is made the default. The
 * result starts as ERROR and is replaced only after the last step, so any exception along the way
 * broadcasts ERROR.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Adds a track (an asset of the playlist's folder, a file or a web address) to the media store
 * as its kind of sound, in the shared folder for that kind, and makes it the default sound of
 * that type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = "eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.ERROR";
		try {
			AudioItem item = intent.getParcelableExtra("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.AUDIO_FOLDER");
			// A missing type counts as a ringtone. Any type other than notification or alarm is
			// stored in the ringtones folder.
			int type = intent.getIntExtra("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
			String dirName = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				dirName = Environment.DIRECTORY_NOTIFICATIONS;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				dirName = Environment.DIRECTORY_ALARMS;
			}
			// A uri ending in "sounds/song.mp3" gives "song.mp3", which serves as the display name
			// and as the input to the MIME type guess.
			String name = Uri.parse(item.uri).getLastPathSegment();
			InputStream in;
			if (item.isAsset()) {
				// The same asset path as the screen uses: an empty folder leaves the uri alone.
				in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
			} else if (item.hasWebUri()) {
				in = new URL(item.uri).openStream();
			} else {
				in = new FileInputStream(Uri.parse(item.uri).getPath());
			}
			Uri uri;
			try {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				// The guess uses only the file extension and can be null when the extension is
				// unknown.
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
				values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				// The insert fills only a row; the file's bytes come afterwards through
				// openOutputStream.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// Throwing here, instead of returning, still closes the source in the outer
				// finally and broadcasts ERROR.
				if (uri == null) {
					throw new IOException("Not added to the media store: " + name);
				}
				OutputStream out = getContentResolver().openOutputStream(uri);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// The default is set only after the copy has ended, so it never points at a
			// half-written file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.RINGTONE_SET";
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		// The broadcast carries no extras, so a receiver learns only whether the last request
		// succeeded.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
