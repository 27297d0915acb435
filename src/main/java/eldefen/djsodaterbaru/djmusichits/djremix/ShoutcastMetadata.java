package eldefen.djsodaterbaru.djmusichits.djremix;

import android.text.Html;

/**
 * What a SHOUTcast server tells of its stream at /7.html, or the title embedded in a file.
 */
public class ShoutcastMetadata {
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

	public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private final String streamTitle;

	ShoutcastMetadata(String streamTitle) {
		this.streamTitle = streamTitle;
	}

	/**
	 * The one shared instance that means no metadata; callers compare it by identity.
	 */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * The body of /7.html holds "current,status,peak,max,unique,bitrate,title"; the title may
	 * hold commas itself. Anything else gives the empty metadata.
	 */
	static ShoutcastMetadata parse(String html) {
		String[] parts = Html.fromHtml(html).toString().trim().split(",", 7);
		if (parts.length < 6) {
			return EMPTY;
		}
		try {
			ShoutcastMetadata md = new ShoutcastMetadata(parts.length == 7 ? parts[6] : "");
			md.currentListeners = Integer.parseInt(parts[0].trim());
			md.status = Integer.parseInt(parts[1].trim());
			md.peakListeners = Integer.parseInt(parts[2].trim());
			md.maxListeners = Integer.parseInt(parts[3].trim());
			md.uniqueListeners = Integer.parseInt(parts[4].trim());
			md.bitrate = Integer.parseInt(parts[5].trim());
			return md;
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}
}
