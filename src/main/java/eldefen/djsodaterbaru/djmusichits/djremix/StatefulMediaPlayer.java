/*
 * Keeps the player's state in a field so callers can ask whether an operation is allowed before
 * making it, instead of letting MediaPlayer fail. Each overridden call runs the real MediaPlayer
 * method first and sets the state only after it returns. Prepared, PlaybackCompleted and Error can
 * only be set inside the wrapped listeners. The constructor installs these wrappers, so the state
 * follows the callbacks even when nobody registers a listener. isAllowed then checks the current
 * state against the operation's set.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import static eldefen.djsodaterbaru.djmusichits.djremix.StatefulMediaPlayer.State.*;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * A MediaPlayer that knows its own state, as in the state diagram of Android's MediaPlayer, and
 * tells which operations that state allows.
 */
public class StatefulMediaPlayer extends MediaPlayer {

	/**
	 * Only the overridden methods and the wrapped callbacks move the state; a MediaPlayer call
	 * that is not overridden here leaves it as it was.
	 */
	public enum State { Idle, Initialized, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, Error, End }

	/**
	 * The operations the services use, each with the states it is valid in.
	 */
	public enum Operation {
		SET_DATA_SOURCE(Idle),
		PREPARE_ASYNC(Initialized, Stopped),
		START(Prepared, Started, Paused, PlaybackCompleted),
		PAUSE(Started, Paused, PlaybackCompleted),
		STOP(Prepared, Started, Stopped, Paused, PlaybackCompleted),
		SEEK_TO(Prepared, Started, Paused, PlaybackCompleted),
		GET_CURRENT_POSITION(Idle, Initialized, Prepared, Started, Paused, Stopped, PlaybackCompleted),
		GET_DURATION(Prepared, Started, Paused, Stopped, PlaybackCompleted),
		SET_VOLUME(Idle, Initialized, Prepared, Started, Paused, Stopped, PlaybackCompleted);

		/**
		 * isAllowed looks a state up in this set; START, for example, is refused while the state
		 * is Preparing or Stopped.
		 */
		final EnumSet<State> validStates;

		/**
		 * The first parameter is separate from the varargs so that every operation names at least
		 * one state; SET_DATA_SOURCE(Idle) gives the set {Idle}.
		 */
		Operation(State first, State... rest) {
			validStates = EnumSet.of(first, rest);
		}
	}

	/**
	 * Starts at Idle, like a newly constructed MediaPlayer.
	 */
	private State state = Idle;

	public StatefulMediaPlayer() {
		// The state follows the player's callbacks even when nobody listens to them.
		setOnPreparedListener(null);
		setOnCompletionListener(null);
		setOnErrorListener(null);
	}

	public State getState() {
		return state;
	}

	public boolean isAllowed(Operation operation) {
		return operation.validStates.contains(state);
	}

	@Override
	public void setDataSource(String path) throws IOException {
		super.setDataSource(path);
		// If super throws an IOException, this line is never reached and the state stays
		// unchanged.
		state = Initialized;
	}

	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		super.setDataSource(fd, offset, length);
		state = Initialized;
	}

	@Override
	public void prepareAsync() {
		super.prepareAsync();
		// The state stays Preparing until the wrapped onPrepared sets Prepared, an error sets
		// Error, or reset or release is called.
		state = Preparing;
	}

	@Override
	public void start() {
		super.start();
		state = Started;
	}

	@Override
	public void pause() {
		super.pause();
		state = Paused;
	}

	@Override
	public void stop() {
		super.stop();
		state = Stopped;
	}

	@Override
	public void reset() {
		super.reset();
		// reset is the only way shown here to leave Error, and it takes the state back to Idle.
		state = Idle;
	}

	@Override
	public void release() {
		super.release();
		state = End;
	}

	@Override
	public void setOnPreparedListener(final OnPreparedListener listener) {
		// The wrapper always sets Prepared before it calls the caller's listener, so that listener
		// already sees START as allowed.
		super.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				state = Prepared;
				if (listener != null) {
					listener.onPrepared(mp);
				}
			}
		});
	}

	@Override
	public void setOnCompletionListener(final OnCompletionListener listener) {
		super.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// An error ends in a completion too when its listener does not handle it.
				if (state != Error) {
					// Leaving Error in place keeps isAllowed refusing everything except what Error
					// allows, until reset is called.
					state = PlaybackCompleted;
				}
				if (listener != null) {
					listener.onCompletion(mp);
				}
			}
		});
	}

	@Override
	public void setOnErrorListener(final OnErrorListener listener) {
		super.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				state = Error;
				// With no listener, onError returns false: the error counts as unhandled and is
				// followed by the completion callback.
				return listener != null && listener.onError(mp, what, extra);
			}
		});
	}
}
