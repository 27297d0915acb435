package eldefen.djsodaterbaru.djmusichits.djremix;

/**
 * How the screens play a track; streaming is the only way this app plays.
 */
public enum PlayerType {
    STREAM
}
