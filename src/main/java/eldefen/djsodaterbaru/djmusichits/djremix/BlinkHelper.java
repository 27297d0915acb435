package eldefen.djsodaterbaru.djmusichits.djremix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval while running is set. The caller posts blinkRunnable and sets
 * running to start; it removes the callbacks and clears running to stop.
 */
public class BlinkHelper {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int interval = 500;
    public boolean running;
    public final Runnable blinkRunnable;

    public BlinkHelper(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
