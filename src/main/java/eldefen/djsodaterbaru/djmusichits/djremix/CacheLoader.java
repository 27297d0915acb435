package eldefen.djsodaterbaru.djmusichits.djremix;

import eldefen.djsodaterbaru.djmusichits.djremix.CacheItem.CacheState;

/**
 * The audio cache as its users see it: one item per uri, kept in a folder of its own.
 */
public interface CacheLoader {

	CacheItem getCacheItem(String fromUri);

	String getCacheFolder();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setItemStatusWithProgress(String fromUri, int progress, CacheState status);

	void setItemStatus(String fromUri, CacheState status);

	void setItemPath(String fromUri, String path);

	void setItemDownloaded(String fromUri, boolean downloaded);

	void setItemPosition(String fromUri, int position);

	boolean hasItem(String fromUri);

	boolean isDownloaded(String fromUri);

	CacheState getItemStatus(String fromUri);

	String getItemPath(String fromUri);

	String getItemFileName(String fromUri);

	String createItemPath(String fromUri);

}
