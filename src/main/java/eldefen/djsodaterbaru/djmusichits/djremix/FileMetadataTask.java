package eldefen.djsodaterbaru.djmusichits.djremix;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the title embedded in a track given by a path, a file uri or a web uri.
 */
public class FileMetadataTask extends MetadataTask {

	FileMetadataTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	ShoutcastMetadata read(Object source) throws Exception {
		String uri = (String) source;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(Uri.parse(uri).getPath());
			}
			return titled(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} finally {
			retriever.release();
		}
	}
}
