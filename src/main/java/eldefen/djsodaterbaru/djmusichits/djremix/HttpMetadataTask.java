package eldefen.djsodaterbaru.djmusichits.djremix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads /7.html of a stream's SHOUTcast server (the scheme, host and port of the stream uri).
 */
public class HttpMetadataTask extends MetadataTask {

	HttpMetadataTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	ShoutcastMetadata read(Object source) throws Exception {
		URL url = new URL(new URL((String) source), "/7.html");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// A SHOUTcast server sends the page instead of the stream only to a browser.
		conn.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1 && !isCancelled()) {
				out.write(buffer, 0, n);
			}
			in.close();
			return ShoutcastMetadata.parse(out.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}
}
