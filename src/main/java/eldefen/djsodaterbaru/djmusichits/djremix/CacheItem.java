package eldefen.djsodaterbaru.djmusichits.djremix;

/**
 * One cached audio file: its state, whether it is downloaded, where it lies, the download
 * progress and the saved playing position.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String path = "";
	public int progress;
	public int position;

	static CacheItem empty() {
		return new CacheItem();
	}

}
