package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Background audio service: plays the tracks of a playlist, started by the action intents and
 * bound by the screen, and tells the screen what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	public enum PlayerState { Playing, Paused, Stopped, Preparing }

	enum FocusState { Focused, NoFocusNoDuck, NoFocusCanDuck }

	/**
	 * Asks the system for audio focus and hands its changes to the service.
	 */
	static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

		private final AudioService service;
		private final AudioManager audioManager;

		AudioFocusHelper(AudioService service) {
			this.service = service;
			audioManager = (AudioManager) service.getSystemService(AUDIO_SERVICE);
		}

		/**
		 * durationHint is one of AudioManager's AUDIOFOCUS_GAIN values. True when granted.
		 */
		boolean requestFocus(int durationHint) {
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager.abandonAudioFocus(this);
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			service.onFocusChange(focusChange);
		}
	}

	private static final int NOTIFICATION_ID = 1;

	StatefulMediaPlayer player;
	PlayerState playerState = PlayerState.Stopped;
	FocusState focusState = FocusState.NoFocusNoDuck;
	AudioFocusHelper focusHelper;
	/** Where the next prepared track starts, in ms. */
	public int startPosition;

	private Playlist playlist;
	/** The item the player holds. */
	private AudioItem currentItem;
	private boolean playWhenReady;
	/** A pause that came from a loss of focus ends when focus comes back. */
	private boolean resumeOnFocusGain;
	private Notification notification;
	private boolean foreground;

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (focusHelper != null) {
			focusHelper.abandonFocus();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	/** The PLAYER_TYPE of the broadcasts. */
	int getServiceType() {
		return 0;
	}

	/** The content type of the audio the player plays. */
	int getSourceType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	void gainFocus() {
		if (focusState != FocusState.Focused && focusHelper != null
				&& focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			focusState = FocusState.Focused;
		}
	}

	void onFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focusState = FocusState.Focused;
			setVolume(1.0f);
			if (resumeOnFocusGain && playerState == PlayerState.Paused) {
				setPlayerState(PlayerState.Playing);
			}
			resumeOnFocusGain = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			focusState = FocusState.NoFocusCanDuck;
			setVolume(0.1f);
		} else {
			focusState = FocusState.NoFocusNoDuck;
			pause(false);
		}
	}

	private void setVolume(float volume) {
		if (player != null && player.isAllowed(StatefulMediaPlayer.Operation.SET_VOLUME)) {
			player.setVolume(volume, volume);
		}
	}

	public String getPlayAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.audio.action.STOP";
	}

	public String getSkipAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "eldefen.djsodaterbaru.djmusichits.djremix.audio.action.REWIND";
	}

	public String getNextAction() {
		return getSkipAction();
	}

	public String getPreviousAction() {
		return getRewindAction();
	}

	/**
	 * The intent may be null. START only serves the bind; unknown actions are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.PLAY".equals(action))					play(intent);
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.PAUSE".equals(action))				pause(true);
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.SKIP".equals(action))				skip();
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.STOP".equals(action))				stop();
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.REWIND".equals(action))			rewind();
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.URL".equals(action))				playUrl(intent);
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.PAUSE_IF_PLAYING".equals(action))	pauseIfPlaying();
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.PLAY_IF_PAUSED".equals(action))	playIfPaused(intent);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the playlist's track at the TRACK_INDEX extra, or its current track without one.
	 */
	void play(Intent intent) {
		if (playlist != null) {
			int index = intent != null
				? intent.getIntExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TRACK_INDEX", -1) : -1;
			if (playlist.isValidIndex(index)) {
				playlist.setCurrentIndex(index);
			}
			playCurrent();
		}
	}

	/**
	 * The track already loaded is not prepared again: paused resumes, playing goes on.
	 */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			playWhenReady = true;
			if (player != null && AudioItem.isSameItem(item, currentItem) && playerState != PlayerState.Stopped) {
				if (playerState != PlayerState.Preparing) {
					setPlayerState(PlayerState.Playing);
				}
			} else {
				load(item);
			}
		}
	}

	private void load(AudioItem item) {
		if (player == null) {
			player = new StatefulMediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnInfoListener(this);
		} else {
			player.reset();
		}
		currentItem = item;
		onReset();
		try {
			player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(getSourceType()).build());
			if (item.isAsset()) {
				String folder = playlist.assetFolder;
				try (AssetFileDescriptor fd = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			onSourceChanged(item.uri);
			setPlayerState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	/**
	 * Stops, then tells the screen which track could not be played.
	 */
	private void fail() {
		Intent intent = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.ERROR");
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.ERROR_MESSAGE",
			getString(R.string.audio_error_playing, getTrackTitle()));
		stop();
		broadcast(intent);
	}

	/**
	 * pausedByUser tells a user's pause from a loss of focus; only the latter resumes when focus
	 * comes back.
	 */
	void pause(boolean pausedByUser) {
		if (playerState == PlayerState.Playing) {
			resumeOnFocusGain = !pausedByUser;
			setPlayerState(PlayerState.Paused);
		}
	}

	void skip() {
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
			playCurrent();
		}
	}

	void rewind() {
		if (playlist != null && playlist.moveToPrevious()) {
			playCurrent();
		}
	}

	void stop() {
		setPlayerState(PlayerState.Stopped);
		releasePlayer();
		if (focusState == FocusState.Focused && focusHelper != null) {
			focusHelper.abandonFocus();
		}
		focusState = FocusState.NoFocusNoDuck;
		stopForeground(true);
		foreground = false;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		currentItem = null;
	}

	/**
	 * Plays the address in the intent's data as a one-item stream.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			AudioItem.ItemBuilder itemBuilder = new AudioItem.ItemBuilder();
			itemBuilder.file = url;
			itemBuilder.title = url;
			itemBuilder.type = AudioItem.MediaType.STREAM;
			Playlist.Builder builder = new Playlist.Builder(url, url);
			builder.items = new ArrayList<>();
			builder.items.add(itemBuilder.build());
			playlist = builder.build();
			playlist.setCurrentIndex(0);
			playCurrent();
		}
	}

	void pauseIfPlaying() {
		if (playerState == PlayerState.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (playerState == PlayerState.Paused) {
			play(intent);
		}
	}

	/**
	 * The one way into a state: does the player operation the state means where the player's state
	 * allows it, keeps the state in the service and its playlist, and broadcasts it.
	 */
	void setPlayerState(PlayerState state) {
		if (player != null) {
			if (state == PlayerState.Playing && player.isAllowed(StatefulMediaPlayer.Operation.START)) {
				gainFocus();
				player.start();
			} else if (state == PlayerState.Paused && player.isAllowed(StatefulMediaPlayer.Operation.PAUSE)) {
				player.pause();
			} else if (state == PlayerState.Stopped && player.isAllowed(StatefulMediaPlayer.Operation.STOP)) {
				player.stop();
			}
		}
		playerState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.STATE_CHANGED");
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.STATE", state.name());
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.PLAYER_TYPE", getServiceType());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0 && player.isAllowed(StatefulMediaPlayer.Operation.SEEK_TO)) {
			player.seekTo(startPosition);
		}
		startPosition = 0;
		if (playWhenReady) {
			setPlayerState(PlayerState.Playing);
			updateNotification(getTrackTitle() + " ("
				+ getString(R.string.audio_notification_playing) + ")");
			goForeground();
		} else {
			setPlayerState(PlayerState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onComplete();
		// a hook that moved on to no other track leaves the player completed: the track ends here
		if (player != null && player.getState() == StatefulMediaPlayer.State.PlaybackCompleted) {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			onStartBuffering();
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			onStopBuffering();
		}
		return false;
	}

	/** The player was reset for a new track: its text goes to the screen. */
	protected void onReset() {
		Intent intent = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	protected void onStartBuffering() {
		updateNotification(getTrackTitle());
	}

	protected void onStopBuffering() {
		updateNotification(getTrackTitle() + " ("
			+ getString(R.string.audio_notification_playing) + ")");
	}

	/**
	 * A track that ended goes on as the playlist's repeat mode says: ONE_TRACK plays it again,
	 * the others the next track, and at the end under OFF it stops.
	 */
	protected void onComplete() {
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	protected void onSourceChanged(String url) {
		broadcast(new Intent("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.TRACK_CHANGED"));
	}

	protected void onSeek(String label, long seekTime) {
		Intent intent = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.POSITION_CHANGED");
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.SEEK_POSITION", (int) seekTime);
		broadcast(intent);
	}

	/**
	 * The notification that goes with the foreground; shown at once when already there.
	 */
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("audio",
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "audio");
		} else {
			builder = new Notification.Builder(this);
		}
		notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build();
		if (foreground) {
			manager.notify(NOTIFICATION_ID, notification);
		}
	}

	void goForeground() {
		if (notification != null) {
			startForeground(NOTIFICATION_ID, notification);
			foreground = true;
		}
	}

	String getTrackTitle() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public PlayerState getState() {
		return playerState;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public boolean isPrepared() {
		return player != null && player.isAllowed(StatefulMediaPlayer.Operation.GET_DURATION);
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.type != null && currentItem.type.isStream();
	}

	public String getNowPlayingText() {
		String title = getTrackTitle();
		return title.length() > 0 ? title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** In ms; -1 when the player has no position. */
	public int getCurrentPosition() {
		return player != null && player.isAllowed(StatefulMediaPlayer.Operation.GET_CURRENT_POSITION)
			? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when the player cannot tell. */
	public int getDuration() {
		return player != null && player.isAllowed(StatefulMediaPlayer.Operation.GET_DURATION)
			? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (player != null && player.isAllowed(StatefulMediaPlayer.Operation.SEEK_TO)) {
			player.seekTo(position);
			onSeek(getTrackTitle(), position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
