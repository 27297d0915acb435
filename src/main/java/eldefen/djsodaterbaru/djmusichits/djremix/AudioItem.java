package eldefen.djsodaterbaru.djmusichits.djremix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri) and what the screen shows of it.
 */
public class AudioItem implements Parcelable {

	public enum MediaType {
		/** A file in the playlist's asset folder. */
		ASSET,
		/** A file on the device. */
		FILE,
		/** A file on a web server, which can be downloaded. */
		WEB,
		/** A live stream. */
		STREAM;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	public String		uri, title, description, artist, album, year;
	public MediaType	type;

	public AudioItem() {
	}

	public boolean hasWebUri() {
		return uri != null
				&&  (uri.regionMatches(true, 0, "http://", 0, 7)  ||  uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isAsset() {
		return type == MediaType.ASSET;
	}

	public boolean isCacheable() {
		return type == MediaType.WEB  &&  hasWebUri();
	}

	static AudioItem empty() {
		AudioItem item = new AudioItem();
		item.uri = "";
		item.title = "";
		item.type = MediaType.FILE;
		return item;
	}

	static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null  &&  b != null  &&  a.uri != null  &&  b.uri != null
				&&  normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/**
	 * Gives one spelling of an address: no surrounding blanks, no trailing slash and spaces
	 * written as %20. Case is left alone; callers compare ignoring it.
	 */
	static String normalizeUri(String uri) {
		String s = uri.trim().replace(" ", "%20");
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	static class ItemBuilder {
		public String		file, title, description;
		public MediaType	type;

		AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = file;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type != null ? MediaType.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
