package eldefen.djsodaterbaru.djmusichits.djremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given in the background and reports on the main thread.
 */
public class DeleteFileTask
extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onComplete(boolean success);
	}

	private final DeleteListener listener;

	public DeleteFileTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onComplete(success);
	}

}
