package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to the screens that bind it; they reach the service through
 * serviceRef. The reference is weak so that a binder kept by a client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder extends Binder {

	public final WeakReference<Service> serviceRef;

	ServiceBinder(Service service) {
		serviceRef = new WeakReference<Service>(service);
	}
}
