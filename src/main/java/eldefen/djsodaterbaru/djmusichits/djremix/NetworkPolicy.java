package eldefen.djsodaterbaru.djmusichits.djremix;

/**
 * The app's download policy, read without a context: downloads are allowed, and queued items
 * wait to be asked for instead of downloading on their own.
 */
final class NetworkPolicy {

	/**
	 * Whether downloads are allowed.
	 */
	static boolean isDownloadAllowed() {
		return true;
	}

	static boolean isAutoDownloadAllowed() {
		return false;
	}

}
