package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.IntentService;
import android.content.Intent;

import eldefen.djsodaterbaru.djmusichits.djremix.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map that AudioCacheSaver wrote to the app's private file FILENAME and
 * broadcasts LOADED with FILENAME and the map in AUDIO_CACHE, or ERROR with FILENAME. A file not
 * yet written loads as an empty map, so a first start is not an error.
 */
public class AudioCacheLoader
extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
		AudioCacheMap map = new AudioCacheMap();
		Intent done = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheLoader.broadcast.LOADED");
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			try {
				for (int n = in.readInt(); n > 0; n--) {
					CacheItem item = new CacheItem();
					map.items.put(in.readUTF(), item);
					item.state = CacheState.valueOf(in.readUTF());
					item.downloaded = in.readBoolean();
					item.path = in.readUTF();
					item.progress = in.readInt();
					item.position = in.readInt();
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// nothing saved yet: the map stays empty
		} catch (IOException e) {
			done.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheLoader.broadcast.ERROR");
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME", fileName);
		done.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUDIO_CACHE", map);
		sendBroadcast(done);
	}

}
