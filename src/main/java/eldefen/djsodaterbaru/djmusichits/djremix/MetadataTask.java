package eldefen.djsodaterbaru.djmusichits.djremix;

import android.os.AsyncTask;

/**
 * Reads the metadata of a source (a uri String, or an AssetFileDescriptor) in the background and
 * hands it to the callback on the main thread. A failed read gives the empty metadata; a
 * cancelled task calls nothing.
 */
public abstract class MetadataTask extends AsyncTask<Object, Void, ShoutcastMetadata> {

	public interface MetadataCallback {
		void onResult(ShoutcastMetadata metadata);
	}

	private final MetadataCallback callback;

	MetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	abstract ShoutcastMetadata read(Object source) throws Exception;

	@Override
	protected ShoutcastMetadata doInBackground(Object... params) {
		try {
			return read(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return ShoutcastMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		callback.onResult(metadata);
	}

	/**
	 * An embedded title as the stream title; none gives the empty metadata.
	 */
	static ShoutcastMetadata titled(String title) {
		return title == null || title.length() == 0 ? ShoutcastMetadata.empty() : new ShoutcastMetadata(title);
	}
}
