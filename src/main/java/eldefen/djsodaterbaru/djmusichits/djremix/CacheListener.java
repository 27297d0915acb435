package eldefen.djsodaterbaru.djmusichits.djremix;

import eldefen.djsodaterbaru.djmusichits.djremix.CacheItem.CacheState;

/**
 * Told of every status change of a cached item.
 */
public interface CacheListener {

	void onStatusChanged(String fromUri, CacheState state);

}
