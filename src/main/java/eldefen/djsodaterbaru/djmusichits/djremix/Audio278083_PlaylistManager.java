/*
 * Runs playlist loading, expansion and saving as an IntentService: onHandleIntent takes one queued
 * intent at a time on the worker thread and picks the job from the intent's action string. Each
 * step records a ManagerStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading/isSaving helpers can read it from any context without binding. A loaded or
 * expanded playlist goes into a static field that callers read through getCurrentPlaylist, and
 * EXPAND and SAVE work on it. Results are sent as broadcasts. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the loader and builder that the worker is
 * polling.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import eldefen.djsodaterbaru.djmusichits.djremix.Playlist.PlaylistLoader.LoadState;

public class Audio278083_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives this service instance while the process lives; LOAD and EXPAND
	 * replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist						
	currentPlaylist;
	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.Builder			expander;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile ManagerStatus				status;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it before
	 * reporting success.
	 */
	private volatile boolean					cancelled;
	

	public Audio278083_PlaylistManager() {
		// The name is handed to IntentService for its worker thread; the status starts as UNKNOWN
		// in memory only, and prefs stay untouched until setStatus.
		super("Audio278083_PlaylistManager");
		status = ManagerStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a Playlist only when the load neither failed nor was cancelled and the data is fresh
	 * enough; otherwise it returns null with the status set. A maxAgeMillis of zero or less turns
	 * off the age check.
	 */
	private Playlist loadPlaylist(String inputFile, long maxAgeMillis) {
		Playlist playlist = null;
		boolean err = true;
		// Kept in the field rather than a local so a CANCEL arriving mid-load can mark this loader
		// CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time the load itself takes does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, inputFile);
				// A cancel without an exception leaves the status to the caller, which sets CANCELLED_LOADING.
				err = loader.isCancelled()  ||  loader.state == LoadState.ERROR;
				if (!err) {
					// With the default one-day limit (86,400,000 ms), data stamped 2 hours earlier
					// gives 7,200,000 and is FRESH; a timestamp in the future makes the age
					// negative and is STALE.
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis <= 0
							||  (ageMillis >= 0  &&  ageMillis <= maxAgeMillis)) {
						playlist = new Playlist(loader, Audio278083_PlaylistManager.this);
						setStatus(ManagerStatus.FRESH);
					}
					else {
						setStatus(ManagerStatus.STALE);
					}
				}
				else if (loader.state == LoadState.ERROR) {
					setStatus(ManagerStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(ManagerStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(ManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so another component can query it with only a
	 * ContextWrapper; no stored key gives UNKNOWN, and a stored string that is not a ManagerStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static ManagerStatus getStatus(ContextWrapper context) {
		final SharedPreferences prefs =
				context.getSharedPreferences("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager",
						Context.MODE_PRIVATE);
		
		ManagerStatus status = ManagerStatus.UNKNOWN;
		if (prefs != null  &&  prefs.contains("STATUS")) {
			status = ManagerStatus.valueOf(prefs.getString("STATUS", ManagerStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename skips writing and goes straight to
	 * ERROR_SAVING with an error broadcast; a failed write ends the same way through the catch
	 * below.
	 */
	private void savePlaylist(Playlist playlist, String outputFile) {
		if (playlist != null  &&  outputFile != null  &&  !"".equals(outputFile)) {
			setStatus(ManagerStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					// RUNNING while writing; onDestroy leaves this loader alone because the status
					// is SAVING.
					loader.state = LoadState.RUNNING;
					DataOutputStream dOut = null;
					try {
						dOut = new DataOutputStream(
								new BufferedOutputStream(
										Audio278083_PlaylistManager.this.openFileOutput(
												outputFile, Context.MODE_PRIVATE)));
						loader.save(dOut);
						loader.state = LoadState.DONE;
						
					}
					catch (IOException ioe) {
						loader.state = LoadState.ERROR;
						// Rethrown so the outer catch sends the flow to ERROR_SAVING instead of
						// reporting SAVED.
						throw ioe;
					}
					finally {
						if (dOut != null) {
							try {
								dOut.flush();
							}
							finally {
								dOut.close();
							}
						}
					}
					
					setStatus(ManagerStatus.SAVED);

					Intent sendIntent = new Intent();
					sendIntent.setAction("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_SAVED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME", outputFile);
					sendBroadcast(sendIntent);
				}
				// Only reached after a successful save, so it skips the error status below.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(ManagerStatus.ERROR_SAVING);
		broadcastError(outputFile, null);
	}
	
	/**
	 * Updates the field first, because broadcastError reads this.status, then persists the name
	 * with commit(), which writes before returning.
	 */
	private void setStatus(ManagerStatus status) {
		this.status = status;
		final SharedPreferences prefs =
				getSharedPreferences("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current field, so callers must call setStatus before this;
	 * each caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent sendIntent = new Intent();
		sendIntent.setAction("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.ERROR");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			sendIntent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			sendIntent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(sendIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		ManagerStatus status = getStatus(context);
		// Goes by the persisted value, so a status left over from a destroyed service still
		// counts.
		return status == ManagerStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		ManagerStatus status = getStatus(context);
		// EXPANDING counts as loading, and isSaving below counts it as saving too.
		return status == ManagerStatus.LOADING  ||  status == ManagerStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		ManagerStatus status = getStatus(context);
		return status == ManagerStatus.SAVING  ||  status == ManagerStatus.EXPANDING;
	}
	
	static boolean isRunning(ContextWrapper context) {
		ManagerStatus status = getStatus(context);
		// Returns true for the same two states as isLoading.
		return status == ManagerStatus.LOADING  ||  status == ManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not flagged, so a write that has started is not marked CANCELLED.
		if (status != ManagerStatus.SAVING) {
			if (loader != null) {
				if (loader.state == LoadState.PENDING  ||  loader.state == LoadState.RUNNING) {
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.status == Playlist.Builder.BuildStatus.PENDING  ||  expander.status == Playlist.Builder.BuildStatus.RUNNING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Actions are matched as exact strings; an unknown action or a null intent does
			// nothing.
			if ("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(ManagerStatus.LOADING);
				final String inputFile =
						intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis =
						intent.getLongExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (inputFile == null  ||  "".equals(inputFile)) {
					setStatus(ManagerStatus.ERROR_LOADING);
					broadcastError(inputFile, null);
				}
				else {
					Playlist playlist = loadPlaylist(inputFile, maxAgeMillis);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was built.
					if (!cancelled
							&&  (loader == null  ||  !loader.isCancelled())
							&&  (expander == null  ||  !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent sendIntent = new Intent();
								sendIntent.setAction("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_LOADED");
								sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so a receiver calling getCurrentPlaylist sees the new one.
								setCurrentPlaylist(playlist);
								sendIntent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME", inputFile);
								sendBroadcast(sendIntent);
							}
						}
						else {
							// The STATUS extra tells receivers why nothing loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent sendIntent = new Intent();
							sendIntent.setAction("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sendIntent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.STATUS", status.name());
							sendIntent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME", inputFile);
							sendBroadcast(sendIntent);
						}
					}
					else {
						setStatus(ManagerStatus.CANCELLED_LOADING);
						broadcastError(inputFile, null);
					}
				}
			}
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(ManagerStatus.EXPANDING);
				
				// A local snapshot, so the setCurrentPlaylist call below does not change the
				// source mid-expansion.
				final Playlist currentPlaylist = Audio278083_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Missing resource extras default to 0, which is not a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesId = intent.getIntExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, and savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveToFile = !"".equals(filename)  &&  intent.getBooleanExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(ManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else {
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Also stored in expander so onStartCommand and onDestroy can
								// cancel the build.
								Playlist.Builder builder = expander =
										new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
								if (builder != null) {
									String[] files = res.getStringArray(filesId),
											titles = res.getStringArray(titlesId),
											descriptions = res.getStringArray(descriptionsId),
											types = res.getStringArray(trackTypesId);
									
									// Metadata is copied from the current playlist so that only
									// the track list changes.
									builder.description = currentPlaylist.description;
									builder.author = currentPlaylist.author;
									builder.createdAt = currentPlaylist.createdAt;
									builder.updatedAt = currentPlaylist.updatedAt;
		
									newPlaylist = builder.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// Checked after the build, so a cancel during the build reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (expander != null  &&  expander.isCancelled()) {
						setStatus(ManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist != null) {
							setStatus(ManagerStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent sendIntent = new Intent();
								sendIntent.setAction("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								sendIntent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								sendBroadcast(sendIntent);
							}
							// Runs after the EXPANDED broadcast; savePlaylist then replaces
							// EXPANDED with SAVING and SAVED or ERROR_SAVING.
							if (saveToFile) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(ManagerStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(ManagerStatus.SAVING);
				final String filename = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none was loaded, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before IntentService queues the intent, so CANCEL takes effect
		// while the worker is still busy with an earlier intent.
		if (intent != null  &&  "eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			// Cancel current loading or expanding process.
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service, which runs onDestroy; the intent is still passed to super, and
			// onHandleIntent treats CANCEL as a no-op.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
