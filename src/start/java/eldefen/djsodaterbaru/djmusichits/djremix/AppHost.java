package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part for the app under Robolectric, and no more: it serves started intents to the
 * service they name (one live instance per service class, as Android keeps it), answers the binds of AudioService
 * and AudioCacheService with their own binders, and stands in for the device's audio decoder.
 */
public final class AppHost {
	public static final int TRACK_MILLIS = 10000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	public AppHost() {
		// the device's decoder: every source is a track of TRACK_MILLIS, prepared after 100 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
		// AsyncTasks run at once on the calling thread; their results still arrive through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Robolectric matches a bind by its intent (action and component), so each intent the screen binds with is named
		bindWith(AudioService.class, "eldefen.djsodaterbaru.djmusichits.djremix.audio.action.START");
		bindWith(AudioService.class, service(AudioService.class).getPlayAction());
		bindWith(AudioCacheService.class, "eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.START");
	}

	private void bindWith(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				service(cls).onBind(intent));
	}

	public ActivityController<Audio278083> open(Bundle savedState) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, Audio278083.class);
		ActivityController<Audio278083> controller = Robolectric.buildActivity(Audio278083.class, launch);
		if (savedState == null) {
			controller.setup();
		} else {
			controller.setup(savedState);
		}
		serve();
		return controller;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
		}
		return (T) controller.get();
	}

	/** Delivers what the app started until nothing is left, waiting for the IntentServices' workers. */
	public void serve() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean delivered = false;
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				deliver(intent);
				delivered = true;
			}
			for (Class<?> cls : new ArrayList<>(services.keySet())) {
				Service service = services.get(cls).get();
				if (service instanceof IntentService) {
					Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
					shadowOf(worker).idle();
					if (shadowOf(service).isStoppedBySelf()) {
						// Android ends an IntentService once it has stopped itself
						services.remove(cls).destroy();
					}
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (!delivered && shadowApp.peekNextStartedService() == null) {
				return;
			}
		}
	}

	/** Lets time pass on the main looper (the player's position moves), serving what the app starts meanwhile. */
	public void advance(long ms) {
		for (long step = 0; step < ms; step += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - step)));
			serve();
		}
	}

	private void deliver(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return;
		}
		try {
			Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
			service(cls);
			services.get(cls).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no service " + component, e);
		}
	}
}
