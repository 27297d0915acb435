/*
 * A MetadataTask whose read step takes the asset's descriptor, opens a MediaMetadataRetriever on
 * just the asset's byte range and hands the title tag to titled.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title embedded in an asset, given as an AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask {

	AssetMetadataTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	ShoutcastMetadata read(Object source) throws Exception {
		AssetFileDescriptor fd = (AssetFileDescriptor) source;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return titled(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} finally {
			// Both steps run even when setDataSource or extraction throws, so the retriever is
			// released before the descriptor is closed.
			retriever.release();
			fd.close();
		}
	}
}
