package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.Service;

/**
 * The binder of a service of type T that runs in the app's own process.
 */
public class LocalBinder<T extends Service> extends ServiceBinder {

	LocalBinder(T service) {
		super(service);
	}
}
