/*
 * A JUnit test under Robolectric with native graphics, so drawing makes real pixels. AppHost
 * builds the launcher activity and plays the system's part, and advance lets main-looper time pass
 * while the services receive their intents. The screen's state is read from its views only after
 * that time has passed, and the decor view is given a fixed 480×800 size before it is drawn into a
 * bitmap.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the app's host. It opens the launcher screen as Android would, lets the app do its own
 * work for a few seconds, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		// Passing null gives a fresh launch with no saved instance state.
		Audio278083 screen = host.open(null).get();
		// This is 3000 ms of main-looper time, taken in 100 ms steps, with started intents served
		// after each step.
		host.advance(3000);

		System.out.println("Toolbar:     " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// getChildCount counts only the rows the RecyclerView has laid out, not every item in its
		// adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ":       " + texts(list.getChildAt(i)));
		}
		System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText() + "  "
				+ ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
				+ ((TextView) screen.findViewById(R.id.time_total)).getText());
		// The pause button is the one shown while playing, so its visibility stands in for the
		// play state.
		System.out.println("Button:      " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
				? "pause (playing)" : "play"));

		View root = screen.getWindow().getDecorView();
		// Measuring and laying out with EXACTLY specs gives the decor view the same size as the
		// bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory; if target does not exist,
		// FileOutputStream throws FileNotFoundException.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen:      " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first and joins non-empty texts with " | "; a row holding a
	 * TextView "Track One" and an empty TextView gives "Track One", and a view that is neither a
	 * TextView nor a group gives "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (text.length() > 0) {
					all.append(all.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return all.toString();
	}
}
