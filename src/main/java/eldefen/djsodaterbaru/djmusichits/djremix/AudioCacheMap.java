/*
 * Holds one cache record per uri for audio downloads (state, downloaded flag, path, progress,
 * playback position) and builds the paths those files get on external storage. Setters go through
 * item, which creates the record on first use, while getters read through getCacheItem, which
 * answers an unknown uri with CacheItem.empty() and adds nothing. Status changes, and only they,
 * reach the listener. The parcel carries the entries in the same field order that AudioCacheSaver
 * and AudioCacheLoader use for the file.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import eldefen.djsodaterbaru.djmusichits.djremix.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: an item per uri, created when a setter first names it. It travels between the
 * services as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap
implements CacheLoader, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * The status task reads the map from its own thread, so every look-up and insert of an item holds the map's lock.
	 */
	final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Synchronized so the look-up and the put are one step: two threads naming a new uri get the
	 * same record.
	 */
	private synchronized CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getCacheItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown uri is not inserted, so hasItem stays false for it after any getter.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return Environment.getExternalStorageDirectory()
			+ "/Android/data/eldefen.djsodaterbaru.djmusichits.djremix/cache/audio";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	@Override
	public void setItemStatusWithProgress(String fromUri, int progress, CacheState status) {
		// Progress is stored first, so a listener called from setItemStatus already sees the new
		// value.
		item(fromUri).progress = progress;
		setItemStatus(fromUri, status);
	}

	@Override
	public void setItemStatus(String fromUri, CacheState status) {
		item(fromUri).state = status;
		// The field is read once into a local, so a listener replaced between the null check and
		// the call cannot be swapped in or out halfway.
		CacheListener current = listener;
		if (current != null) current.onStatusChanged(fromUri, status);
	}

	@Override
	public void setItemPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	@Override
	public void setItemDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	@Override
	public void setItemPosition(String fromUri, int position) {
		item(fromUri).position = position;
	}

	@Override
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isDownloaded(String fromUri) {
		return getCacheItem(fromUri).downloaded;
	}

	@Override
	public CacheState getItemStatus(String fromUri) {
		return getCacheItem(fromUri).state;
	}

	@Override
	public String getItemPath(String fromUri) {
		return getCacheItem(fromUri).path;
	}

	@Override
	public String getItemFileName(String fromUri) {
		// The last segment of the stored path, e.g. ".../cache/audio/song.mp3" gives "song.mp3".
		return new File(getItemPath(fromUri)).getName();
	}

	/**
	 * The file is named after the uri, every character that a file name may not hold made '_'.
	 */
	@Override
	public String createItemPath(String fromUri) {
		return getCacheFolder() + "/" + fromUri.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// Synchronized so the written count matches the entries that follow it.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.progress);
			out.writeInt(item.position);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The count counts down to zero; a count of zero or less reads no entries.
			for (int n = in.readInt(); n > 0; n--) {
				// item creates the record for each key as it is read.
				CacheItem item = map.item(in.readString());
				// Reverses state.name() from writeToParcel; the name must match a CacheState
				// constant.
				item.state = CacheState.valueOf(in.readString());
				// The flag travels as an int, 1 or 0.
				item.downloaded = in.readInt() != 0;
				item.path = in.readString();
				item.progress = in.readInt();
				item.position = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

}
