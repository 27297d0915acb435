package eldefen.djsodaterbaru.djmusichits.djremix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks the screen lists and the services play, with the current track and the shuffle and
 * repeat modes that decide which track comes next.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum SaveMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, COMPLETED }

	public String						id, title, description, author, assetFolder;
	public long							createdAt, updatedAt;
	public List<AudioItem>				items = new ArrayList<>();
	public List<Integer>				shuffleOrder = new ArrayList<>();
	public ShuffleMode					shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode					repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState		playerState = AudioService.PlayerState.Stopped;

	private int							currentIndex = -1;

	private Playlist() {
	}

	/**
	 * The playlist that loader has read. Throws IOException when the saved JSON lacks a part.
	 */
	Playlist(PlaylistLoader loader, Context context) throws IOException {
		try {
			JSONObject json = loader.json;
			id = json.getString("id");
			title = json.optString("title", null);
			description = json.optString("description", null);
			author = json.optString("author", null);
			assetFolder = json.optString("assetFolder", null);
			createdAt = json.getLong("createdAt");
			updatedAt = json.getLong("updatedAt");
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject itemJson = array.getJSONObject(i);
				AudioItem item = new AudioItem();
				item.uri = itemJson.getString("uri");
				item.title = itemJson.optString("title", null);
				item.description = itemJson.optString("description", null);
				item.artist = itemJson.optString("artist", null);
				item.album = itemJson.optString("album", null);
				item.year = itemJson.optString("year", null);
				item.type = AudioItem.MediaType.valueOf(itemJson.getString("type"));
				items.add(item);
			}
		}
		catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The screen goes through the playlist manager (a saved copy, refreshed from the resources)
	 * while the device has a connected network, and builds the playlist at once otherwise.
	 */
	static boolean isExpandable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null  &&  info.isConnected();
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int i) {
		return i >= 0  &&  i < size();
	}

	AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	String getItemUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int i) {
		currentIndex = i;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	/** The same playlist, even when it is another object: the same id. */
	boolean isSameAs(Playlist other) {
		return other != null  &&  TextUtils.equals(id, other.id);
	}

	void shuffle() {
		shuffleOrder = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * A track that ended by itself is played again under ONE_TRACK. Otherwise see move.
	 */
	boolean moveToNext(AdvanceReason reason) {
		if (reason == AdvanceReason.COMPLETED  &&  repeatMode == RepeatMode.ONE_TRACK  &&  isValidIndex(currentIndex)) {
			return true;
		}
		return move(1);
	}

	boolean moveToPrevious() {
		return move(-1);
	}

	/**
	 * Steps through the tracks in order, or in shuffleOrder while shuffling (a new order is drawn
	 * when the old one does not fit the items). With no current track, next goes to the first and
	 * previous to the last. Past an end, RepeatMode.OFF stays and returns false; the other modes
	 * wrap round.
	 */
	private boolean move(int step) {
		int n = size();
		if (n == 0) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE  &&  shuffleOrder.size() != n) {
			shuffle();
		}
		List<Integer> order = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder : null;
		int pos = !isValidIndex(currentIndex) ? -1 : order != null ? order.indexOf(currentIndex) : currentIndex;
		if (pos == -1  &&  step < 0) {
			pos = n;
		}
		pos += step;
		if (pos < 0  ||  pos >= n) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			pos = pos < 0 ? n - 1 : 0;
		}
		currentIndex = order != null ? order.get(pos) : pos;
		return true;
	}

	/**
	 * Makes a playlist. Its id is the id given, else the path; its asset folder is that id.
	 */
	static class Builder {

		enum BuildStatus { PENDING, RUNNING, DONE, CANCELLED }

		private String					id, title;
		public String					path, ownerClassName, description, author;
		public volatile BuildStatus		status = BuildStatus.PENDING;
		public List<AudioItem>			items;
		public long						timestamp, createdAt, updatedAt;
		public SaveMode					saveMode = SaveMode.AUTOMATIC;
		public ShuffleMode				shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode				repeatMode = RepeatMode.OFF;

		Builder(Context context) {
		}

		Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * One item an index, as Audio278083.buildFromResources does: the four arrays must have one
		 * length, else no item is added. A cancel stops it and leaves it without timestamp or DONE.
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items = new ArrayList<>(files.length);
			if (files.length == titles.length  &&  files.length == descriptions.length  &&  files.length == types.length) {
				for (int i = 0; i < files.length  &&  !isCancelled(); i++) {
					AudioItem.ItemBuilder itemBuilder = new AudioItem.ItemBuilder();
					itemBuilder.file = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.type = AudioItem.MediaType.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			if (!isCancelled()) {
				timestamp = System.currentTimeMillis();
				status = BuildStatus.DONE;
			}
			return this;
		}

		void cancel() {
			status = BuildStatus.CANCELLED;
		}

		boolean isCancelled() {
			return status == BuildStatus.CANCELLED;
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : path;
			playlist.assetFolder = playlist.id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.createdAt = createdAt != 0 ? createdAt : timestamp;
			playlist.updatedAt = timestamp != 0 ? timestamp : updatedAt;
			if (items != null) {
				playlist.items = items;
			}
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Saves a playlist as JSON with the time of saving, and reads it back from the app's private
	 * files.
	 */
	static class PlaylistLoader {

		enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		public volatile LoadState	state = LoadState.PENDING;
		/** When the playlist was saved. */
		public long					timestamp;
		private Playlist			playlist;
		private JSONObject			json;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		void save(DataOutputStream out) throws IOException {
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject()
							.put("uri", item.uri)
							.put("title", item.title)
							.put("description", item.description)
							.put("artist", item.artist)
							.put("album", item.album)
							.put("year", item.year)
							.put("type", item.type.name()));
				}
				timestamp = System.currentTimeMillis();
				json = new JSONObject()
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("description", playlist.description)
						.put("author", playlist.author)
						.put("assetFolder", playlist.assetFolder)
						.put("createdAt", playlist.createdAt)
						.put("updatedAt", playlist.updatedAt)
						.put("savedAt", timestamp)
						.put("items", array);
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
			out.write(json.toString().getBytes("UTF-8"));
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it
		 * cannot be read or is not a saved playlist.
		 */
		void load(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("savedAt");
			}
			catch (IOException e) {
				state = LoadState.ERROR;
				throw e;
			}
			catch (JSONException e) {
				state = LoadState.ERROR;
				throw new IOException(e);
			}
			// A cancel that came while reading is kept.
			if (state == LoadState.RUNNING) {
				state = LoadState.DONE;
			}
		}
	}
}
