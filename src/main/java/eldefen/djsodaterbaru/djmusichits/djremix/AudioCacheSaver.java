/*
 * Runs on the IntentService's worker thread, one intent at a time. The file holds an int count,
 * then for each entry the uri, state name and path as modified UTF-8, the downloaded flag as a
 * boolean and progress and position as ints, the exact order AudioCacheLoader reads them back in.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map from AUDIO_CACHE to the app's private file FILENAME, then broadcasts
 * SAVED or ERROR with FILENAME. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver
extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheMap map = intent.getParcelableExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUDIO_CACHE");
		String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
		Intent done = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheSaver.broadcast.SAVED");
		try {
			// MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
			try {
				out.writeInt(map.items.size());
				for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
					CacheItem item = e.getValue();
					out.writeUTF(e.getKey());
					out.writeUTF(item.state.name());
					out.writeBoolean(item.downloaded);
					out.writeUTF(item.path);
					out.writeInt(item.progress);
					out.writeInt(item.position);
				}
			} finally {
				// Closing flushes the buffer; an IOException from the flush also lands in the
				// catch below and turns the broadcast into ERROR.
				out.close();
			}
		} catch (IOException e) {
			done.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheSaver.broadcast.ERROR");
		}
		// The result is broadcast after success and failure alike, with the file name so receivers
		// can tell which save finished.
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME", fileName);
		sendBroadcast(done);
	}

}
