/*
 * Keeps an in-memory map of audio download state keyed by source URI, and coordinates other
 * services through intents and broadcasts: downloads go to FileDownloader, and saving and loading
 * the map go to AudioCacheSaver and AudioCacheLoader. Requests arrive as start-command actions or
 * direct calls, and the matching worker service is started. Inner receivers registered in onCreate
 * turn the workers' result broadcasts into map updates and AudioCache broadcasts for clients.
 * Status changes reported by the map are forwarded both as STATUS_CHANGE broadcasts and to one
 * outside CacheListener. On destroy the receivers are removed and, if a file was loaded, the map
 * is saved back to it before being dropped.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import eldefen.djsodaterbaru.djmusichits.djremix.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader mostly by delegating to cacheMap, which can be null after onDestroy;
 * every delegate checks for that and falls back to an empty or default value instead of throwing.
 */
public class AudioCacheService
extends Service implements CacheLoader {

	/**
	 * Name of the last cache file whose LOADED result was accepted; onDestroy saves the map back
	 * to this name, and the empty default makes that save a no-op.
	 */
	String loadedFileName = "";
	/**
	 * A cache file to load once the current save finishes; the saver receiver starts that load and
	 * then clears this field.
	 */
	String pendingLoadFileName = "";
	/**
	 * Replaced wholesale when a LOADED result arrives, and set to null in onDestroy, which is why
	 * every use checks for null.
	 */
	CacheLoader cacheMap = new AudioCacheMap();
	/**
	 * Outside listener that receives the same status changes that go out as STATUS_CHANGE
	 * broadcasts.
	 */
	private CacheListener listener;

	/**
	 * Returns CacheItem.empty() rather than null when no map exists, so callers need no null
	 * check.
	 */
	@Override
	public final CacheItem getCacheItem(String fromUri) {
		return (cacheMap != null) ?
			cacheMap.getCacheItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() {
		return (cacheMap != null) ? cacheMap.getCacheFolder() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Set while a save is in flight; savingFileName is what the saver receiver matches results
	 * against.
	 */
	private boolean saving;
	private String savingFileName;

	@Override
	public final void setProgress(final String fromUri, final int progress) {
		if (cacheMap != null)
		 cacheMap.setProgress(fromUri, progress);
	}

	@Override
	public final void setItemStatusWithProgress(final String fromUri, final int progress, final CacheState status) {
		if (cacheMap != null)
		 cacheMap.setItemStatusWithProgress(fromUri, progress, status);
	}

	@Override
	public final void setItemStatus(final String fromUri, final CacheState status) {
		if (cacheMap != null)
		 cacheMap.setItemStatus(fromUri, status);
	}

	@Override
	public final void setItemPath(final String fromUri, final String path) {
		if (cacheMap != null)
		 cacheMap.setItemPath(fromUri, path);
	}

	@Override
	public final void setItemDownloaded(final String fromUri, boolean downloaded) {
		if (cacheMap != null)
		 cacheMap.setItemDownloaded(fromUri, downloaded);
	}

	@Override
	public final void setItemPosition(final String fromUri, final int position) {
		if (cacheMap != null)
		 cacheMap.setItemPosition(fromUri, position);
	}

	/**
	 * Broadcasts a map status change with the state as its enum name and the source URI, so
	 * receivers can parse it back with CacheState.valueOf.
	 */
	final void sendStatusBroadcast(String fromUri, CacheState state) {
		Intent intent = new Intent();
		intent.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.STATUS", state.name());
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	/**
	 * Returns true if the file is already cached or a download was queued. Returns false for a
	 * null or empty URI, a null map, or when NetworkPolicy.isDownloadAllowed() is false. With
	 * overWrite set, the cache check is skipped.
	 */
	public final boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay) {
		// cek item ada pada cache atau tidak
		if (cacheMap == null
		|| fromUri == null
		|| fromUri.length() == 0) return false;

		// udah ada di cache ?
		if (!overWrite
		&& cacheMap.isDownloaded(fromUri)) {
			// cek di disk ada / ngga ...
			String path = cacheMap.getItemPath(fromUri);
			// A map entry marked as downloaded is only trusted if its file is still on disk; if
			// the file is gone, the code falls through and downloads it again.
			File file = new File(path);
			if (file.exists()) {
				// set status ready
				cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
				// Tells clients the file is ready at its path without starting FileDownloader; the
				// autoplay flag is passed through so the client can start playback itself.
				Intent intent = new Intent();
				intent.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI", fromUri);
				intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TO_PATH", path);
				intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}

		// udah ijin mendownload ?
		if (!NetworkPolicy.isDownloadAllowed()) return false;

		// Marking the item QUEUED before the downloader starts lets the status listener announce
		// it at once, ahead of any DOWNLOADING broadcast.
		cacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
		// Creates the cache folder first so the downloader can write to the new item path.
		new File(cacheMap.getCacheFolder()).mkdirs();
		String path = cacheMap.createItemPath(fromUri);
		// The path is stored in the map before the intent is built, and the TO_PATH extra reads it
		// back from the map, so the downloader and the map agree on the target file.
		cacheMap.setItemPath(fromUri, path);
		Intent svc = new Intent(this, FileDownloader.class);
		svc.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI", fromUri);
		svc.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TO_PATH", cacheMap.getItemPath(fromUri));
		svc.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.ACCEPT_HEADER", "audio/*");
		svc.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUTOPLAY", autoPlay);
		svc.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.OVERWRITE", overWrite);
		ArrayList<String>unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		svc.putStringArrayListExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		startService(svc);
		return true;
	}

	/**
	 * Handles FileDownloader result broadcasts; each branch drops results whose URI is empty or
	 * not in the current map, so results for items from a replaced map are ignored.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			// This check stands apart from the else-if chain below, but the actions are distinct
			// strings, so at most one branch runs for any intent.
			if ("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.DOWNLOADING".equals(sAction)){
				String fromUri = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
				 return;
				// check di cacheMap
				if (!cacheMap.hasItem(fromUri))
				 return;
				String path = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TO_PATH");
				// Sets the status before rebroadcasting, so the map listener's STATUS_CHANGE goes
				// out ahead of the AudioCache DOWNLOADING broadcast.
				cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
				Intent broadcast = new Intent();
				broadcast.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI", fromUri);
				broadcast.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TO_PATH", path);
				sendBroadcast(broadcast);
			}
			if ("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.DOWNLOADED".equals(sAction)) {
				String fromUri = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
				 return;
				// check di cacheMap
				if (!cacheMap.hasItem(fromUri)) return;
				String path = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TO_PATH");

				// The downloaded flag is what makes startDownload take the cache-hit path and lets
				// deleteItem act on this item later.
				cacheMap.setItemDownloaded(fromUri, true);
				cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				// The autoplay flag travels from startDownload through FileDownloader and back
				// here, and defaults to false if the downloader omitted it.
				boolean autoPlay = intent.getBooleanExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUTOPLAY", false);
				// broadcast ke client				
				Intent broadcast = new Intent();
				broadcast.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.DOWNLOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI", fromUri);
				broadcast.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TO_PATH", path);
				broadcast.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUTOPLAY", autoPlay);
				sendBroadcast(broadcast);
			} else
			if ("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.CANCELLED".equals(sAction)) {
				// A cancelled download only changes the status; the downloaded flag and the stored
				// path stay as they were.
				String fromUri = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
				 return;
				// check di cacheMap
				if (!cacheMap.hasItem(fromUri))
				 return;
				// change status jadi cancelled
				cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
			}  else
			if ("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.ERROR".equals(sAction)) {
				String fromUri = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
				 return;
				// check di cacheMap
				if (!cacheMap.hasItem(fromUri))
				 return;
				// change status jadi error
				cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
				// With a message, clients get an ERROR broadcast naming the message and URI;
				// without one they get the generic ERROR whose FILE extra is empty.
				String errMsg = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.ERROR_MESSAGE");
				if (errMsg != null
				&& errMsg.length() > 0) {
					Intent err = new Intent();
					err.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.ERROR");
					err.addCategory(Intent.CATEGORY_DEFAULT);
					err.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.ERROR_MESSAGE", errMsg);
					err.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILE", fromUri);
					sendBroadcast(err);
				} else {
					sendErrorBroadcast();
				}
			}
		}
		

	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set while a load is in flight; loadingFileName is what the loader receiver matches results
	 * against.
	 */
	private boolean loading;
	private String loadingFileName;

	/**
	 * Generic error broadcast with an empty FILE extra, used when no message or no specific item
	 * applies.
	 */
	final void sendErrorBroadcast() {
		Intent err = new Intent();
		err.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.ERROR");
		err.addCategory(Intent.CATEGORY_DEFAULT);
		err.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILE", "");
		sendBroadcast(err);
	}

	/**
	 * Handles AudioCacheSaver results; only a result for the file currently being saved is acted
	 * on, and any outcome clears the saving state and then starts a pending load.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			if ("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheSaver.broadcast.SAVED".equals(sAction)) {
				String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
				// A null name or one other than savingFileName means a stale or foreign result, so
				// nothing is changed.
				if (fileName == null
				|| !fileName.equals(savingFileName)) {
					return;
				}
				Intent broadcast = new Intent();
				broadcast.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				// The saving state is cleared before the pending load starts, so a later save of
				// the same name is not mistaken for a duplicate.
				saving = false;
				savingFileName = "";
				// Loading only after the save ends means the loaded file reflects what was just
				// written, for example saving "a.dat" and then loading "a.dat".
				if (pendingLoadFileName != null
				&& pendingLoadFileName.length() > 0) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			} else if ("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheSaver.broadcast.CANCELLED".equals(sAction)) {
				String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
				if (fileName == null
				|| !fileName.equals(savingFileName)) {
					return;
				}
				sendCancelledBroadcast(fileName);
				saving = false;
				savingFileName = "";
				if (pendingLoadFileName != null
				&& pendingLoadFileName.length() > 0) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			} else if ("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheSaver.broadcast.ERROR".equals(sAction)) {
				String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
				if (fileName == null
				|| !fileName.equals(savingFileName)) {
					return;
				}
				sendErrorBroadcast();
				saving = false;
				savingFileName = "";
				if (pendingLoadFileName != null
				&& pendingLoadFileName.length() > 0) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
		}

	}

	/**
	 * Handles AudioCacheLoader results, matched against loadingFileName the same way the saver
	 * results are matched against savingFileName.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			if ("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheLoader.broadcast.LOADED".equals(sAction)) {
				String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
				if (fileName == null
				|| !fileName.equals(loadingFileName)) {
					return;
				}
				// Remembering the loaded name makes onDestroy save the map back to the same file
				// it came from.
				loadedFileName = fileName;
				// The loaded map replaces the current one entirely, so items in the old map that
				// were not saved are dropped.
				cacheMap = (AudioCacheMap) intent.getParcelableExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUDIO_CACHE");
				// Clears a queued load of the same file, since that file has now been loaded.
				if (fileName.equals(pendingLoadFileName)) {
					pendingLoadFileName = "";
				}
				// The replacement map gets the same forwarding listener that onCreate attached to
				// the first map, so status changes keep producing STATUS_CHANGE broadcasts and
				// outside listener calls.
				cacheMap.setListener(new CacheListener() {
					@Override
					public void onStatusChanged(String fromUri, CacheState state) {
						sendStatusBroadcast(fromUri, state);
						if (listener != null) listener.onStatusChanged(fromUri, state);
					}
				});
				Intent broadcast = new Intent();
				broadcast.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				loading = false;
				loadingFileName = "";
			} else if ("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheLoader.broadcast.CANCELLED".equals(sAction)) {
				String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
				if (fileName == null
				|| !fileName.equals(loadingFileName)) {
					return;
				}
				// A cancelled or failed load keeps the current map and loadedFileName unchanged.
				sendCancelledBroadcast(fileName);
				loading = false;
				loadingFileName = "";
			} else if ("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheLoader.broadcast.ERROR".equals(sAction)) {
				String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
				if (fileName == null
				|| !fileName.equals(loadingFileName)) {
					return;
				}
				sendErrorBroadcast();
				loading = false;
				loadingFileName = "";
			}
		}

	}

	final void sendCancelledBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Skips a null or empty name, a missing map, or a name already being saved. The map travels to
	 * AudioCacheSaver inside the intent, and the state recorded here is what the saver receiver
	 * checks.
	 */
	final void saveCache(String fileName) {
		if (fileName == null
		|| fileName.length() == 0
		|| cacheMap == null
		|| fileName.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME", fileName);
		saving = true;
		savingFileName = fileName;
		startService(intent);
	}

	/**
	 * Same duplicate guard as saveCache, keyed on loadingFileName; the map itself is replaced
	 * later, in the loader receiver.
	 */
	final void loadCache(String fileName) {
		if (fileName == null
		|| fileName.length() == 0
		|| cacheMap == null
		|| fileName.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(intent);
		// Starting this load takes the place of a pending load of the same name.
		if (fileName.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	private final Handler handler = new Handler();

	/**
	 * On API 33 and later, receivers registered at runtime must declare whether they are exported;
	 * RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to them.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Bound clients get a binder that wraps this service, so they can call its public methods
	 * directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Replaces a missing map or the shared EMPTY map with a fresh one before the listener is
		// attached.
		if (cacheMap == null
		|| cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap();
		}
		cacheMap.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String fromUri, CacheState state) {
				sendStatusBroadcast(fromUri, state);
				if (listener != null) listener.onStatusChanged(fromUri, state);
			}
		});
		// Each receiver is created and registered only if not already present, and onDestroy
		// clears each one after unregistering, which keeps a receiver from being registered twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			 registerLocalReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, intentFilter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The save runs after the saving state is reset, so an earlier in-flight save of the same
		// name does not block it; it must also run before cacheMap is cleared, because saveCache
		// returns early when the map is null.
		saveCache(loadedFileName);
		if (cacheMap != null)
		 cacheMap.setListener(null);
		cacheMap = null;
	}

	/**
	 * Dispatches on the intent action; the START and SET_ITEM actions do nothing here beyond
	 * starting the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String sAction = intent.getAction();
		if (sAction.equals("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.START")) {

		} else if (sAction.equals("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
			if (fileName == null
			|| fileName.length() == 0) {
				// Load and save both fall back to the same default file name, so a save followed
				// by a load with no FILENAME extra uses the same file.
				fileName = "eldefen.djsodaterbaru.djmusichits.djremix_cache.dat";
			}
			saveCache(fileName);
		} else if (sAction.equals("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILENAME");
			if (fileName == null
			|| fileName.length() == 0) {
				fileName = "eldefen.djsodaterbaru.djmusichits.djremix_cache.dat";
			}
			loadCache(fileName);
		} else if (sAction.equals("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.SET_ITEM")) {

		} else if (sAction.equals("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI");
			boolean overWrite = intent.getBooleanExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUTOPLAY", false);
			startDownload(fromUri, overWrite, autoPlay);
		} else if (sAction.equals("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// With START_NOT_STICKY, the system does not restart the service with a null intent after
		// killing it unless start requests are still pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Answers false when no map exists, matching the other delegates' defaults.
	 */
	@Override
	public final boolean hasItem(String fromUri) {
		return (cacheMap != null) ?
		 cacheMap.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isDownloaded(String fromUri) {
		return (cacheMap != null) ?
			cacheMap.isDownloaded(fromUri) : false;
	}

	// berisi status download
	@Override
	public final CacheState getItemStatus(String fromUri) {
		// NONE is returned when no map exists, the same value as for an item that has no status.
		return (cacheMap != null) ? cacheMap.getItemStatus(fromUri) : CacheState.NONE;
	}

	// berisi path file
	@Override
	public final String getItemPath(String fromUri) {
		return (cacheMap != null) ? cacheMap.getItemPath(fromUri) : "";
	}

	@Override
	public final String getItemFileName(String fromUri) {
		return (cacheMap != null) ? cacheMap.getItemFileName(fromUri) : "";
	}

	@Override
	public final String createItemPath(String fromUri) {
		return (cacheMap != null) ? cacheMap.createItemPath(fromUri) : "";
	}

	/**
	 * Returns false if the URI is empty, the map is null, NetworkPolicy.isDownloadAllowed() is
	 * false, or the item is not downloaded. True means the request was accepted, not that the file is gone. The
	 * result arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String fromUri) {
		// Deletion is also refused when NetworkPolicy.isDownloadAllowed() is false, the same gate
		// startDownload uses.
		if (cacheMap == null
		|| fromUri == null
		|| fromUri.length() == 0
		|| !NetworkPolicy.isDownloadAllowed()) return false;
		// hapus file ...
		boolean downloaded = cacheMap.isDownloaded(fromUri);
		if (!downloaded) return false;

		final String path = cacheMap.getItemPath(fromUri);
		// A downloaded item with no stored path counts as accepted, but its state is not changed
		// and no broadcast is sent.
		if (path == null
		|| path.length() == 0) return true;
		File file = new File(path);
		if (file.exists()) {
			// ya hapus dh ...
			DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteListener() {
				// Runs when the task finishes; on success the item stays in the map as READY but
				// not downloaded, so a later startDownload fetches it again.
				@Override
				public void onComplete(boolean success) {
					if (success) {
						cacheMap.setItemDownloaded(fromUri, false);
						cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.DELETED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI", fromUri);
						intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TO_PATH", path);
						sendBroadcast(intent);
					} else {
						// The error message is built from a string resource with the file path
						// filled in, and is sent with the item's URI.
						String errMsg = getString(R.string.unable_to_delete_file, path);
						Intent err = new Intent();
						err.setAction("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.ERROR");
						err.addCategory(Intent.CATEGORY_DEFAULT);
						err.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.ERROR_MESSAGE", errMsg);
						err.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FILE", fromUri);
						sendBroadcast(err);
					}
				}
			});
			// The file is removed by DeleteFileTask, and the map is only updated in the callback
			// once the result is known.
			task.execute(path);
		} else {
			// file sudah tidak ada, tandai belum didownload
			cacheMap.setItemDownloaded(fromUri, false);
			// When the file is already gone, the map is corrected at once and no DELETED broadcast
			// is sent, though the status change still reaches the map listener.
			cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
		}
		return true;
	}

}
