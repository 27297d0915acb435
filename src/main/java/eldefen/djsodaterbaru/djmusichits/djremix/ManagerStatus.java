package eldefen.djsodaterbaru.djmusichits.djremix;

/**
 * The state of Audio278083_PlaylistManager's last action, kept in its preferences for the screen.
 */
public enum ManagerStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
