package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI and
 * TO_PATH. An existing file is left as it is unless OVERWRITE is set. The action CANCEL with
 * FROM_URI stops that download, even while it runs.
 */
public class FileDownloader
extends IntentService {

	/**
	 * The uris a CANCEL asked to stop. onStartCommand adds them on the main thread as the CANCEL
	 * arrives, so a running download sees it; the CANCEL's own turn in the queue takes its uri
	 * out again, as every download it could stop came before it.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI");
		if ("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TO_PATH");
		File file = new File(toPath);
		Intent done = new Intent("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.DOWNLOADED");
		done.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUTOPLAY",
			intent.getBooleanExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.AUTOPLAY", false));
		if (!file.exists()
		|| intent.getBooleanExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.OVERWRITE", false)) {
			try {
				String refused = download(intent, fromUri, file);
				if (refused != null) {
					done.setAction("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.ERROR");
					done.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.ERROR_MESSAGE", "Unacceptable content type: " + refused);
				} else if (cancelled.contains(fromUri)) {
					// a partial file must not pass for a downloaded one later
					file.delete();
					done.setAction("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.CANCELLED");
				}
			} catch (IOException e) {
				file.delete();
				done.setAction("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.ERROR");
				done.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.ERROR_MESSAGE", e.toString());
			}
		}
		send(done, fromUri, toPath);
	}

	/**
	 * Returns the content type when UNACCEPTABLE_MIME_TYPES refuses it, else null once the body
	 * is written or a cancel has stopped it.
	 */
	private String download(Intent intent, String fromUri, File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			conn.setRequestProperty("Accept", intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.ACCEPT_HEADER"));
			InputStream in = conn.getInputStream();
			String type = String.valueOf(conn.getContentType());
			ArrayList<String> refused = intent.getStringArrayListExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type.split(";")[0].trim())) return type;
			send(new Intent("eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.broadcast.DOWNLOADING"), fromUri, file.getPath());
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; !cancelled.contains(fromUri) && (n = in.read(buf)) != -1; ) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
			return null;
		} finally {
			conn.disconnect();
		}
	}

	private void send(Intent result, String fromUri, String toPath) {
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI", fromUri);
		result.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TO_PATH", toPath);
		sendBroadcast(result);
	}

}
