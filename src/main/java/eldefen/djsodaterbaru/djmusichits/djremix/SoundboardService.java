/*
 * Specialises AudioService for sound-board clips. It reports its service and content types,
 * requests audio focus suited to short clips, and routes start intents to the matching playback
 * method by action string. Once the player has finished preparing, the state becomes Playing and
 * the service moves to the foreground with a notification naming the track. A play request while a
 * sound is already playing first rewinds that sound to the start and then hands over to the base
 * class. The base-class event hooks are all left empty.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Background audio service for the sound board.
 */

public class SoundboardService extends AudioService {

	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	final int getSourceType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	@Override
	final void gainFocus() {
		// Nothing is requested when focus is already held or when there is no focusHelper. A
		// refused request leaves the state unchanged, so the next call tries again.
		if (focusState != FocusState.Focused) {
			if (focusHelper != null) {
				// Transient focus with ducking lets other audio keep playing at a lower volume
				// while a short clip sounds.
				if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					focusState = FocusState.Focused;
				}
			}			
		}	
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive a LocalBinder wrapping this instance.
		return new LocalBinder<SoundboardService>(this);
	} 

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Reaching here means preparation has finished, so the state goes straight to Playing
		// before the notification is built.
		setPlayerState(PlayerState.Playing);

		// Display the notification and place the service in the foreground
		updateNotification(getTrackTitle() + " ("
			+ getString(R.string.audio_notification_playing) + ")");
		goForeground();
	} 

	/**
	 * The sound board needs no extra work for any of these base-class events.
	 */
	@Override
	protected final void onReset() { }

	@Override
	protected final void onStartBuffering() { }

	@Override
	protected final void onStopBuffering() { }

	@Override
	protected final void onComplete() { }

	@Override
	protected final void onSourceChanged(String url) { }

	@Override
	protected final void onSeek(String label, long seekTime) { }

	@Override
	public final String getPlayAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.REWIND";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {        
		// A null intent is ignored, and so is any unlisted action. Three of these actions, URL,
		// PAUSE_IF_PLAYING and PLAY_IF_PAUSED, have no getter here and are matched only by their
		// literal strings.
		if (intent != null) {
			final String action = intent.getAction();
			if ("eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.PLAY".equals(action)) 					play(intent);
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.PAUSE".equals(action))			pause(true);
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.SKIP".equals(action)) 			skip();
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.STOP".equals(action)) 			stop();
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.REWIND".equals(action)) 			rewind();
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.URL".equals(action))				playUrl(intent);
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.PAUSE_IF_PLAYING".equals(action))	pauseIfPlaying();
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.soundboard.action.PLAY_IF_PAUSED".equals(action))	playIfPaused(intent);
		}
		// With START_NOT_STICKY, a service killed by the system is not recreated until a new start
		// intent arrives.
		return START_NOT_STICKY;
	}	
	
	@Override
	final void play(Intent intent) {       
		// If the player's current state does not allow seeking, the sound keeps its position and
		// super.play still runs.
		if (playerState == PlayerState.Playing && player != null) { 
			if (player.isAllowed(StatefulMediaPlayer.Operation.SEEK_TO)) {
				// restart the current sound from the beginning
				player.seekTo(0);
			}
		}	
		super.play(intent);
	}
}
