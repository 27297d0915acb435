/*
 * Stand-in for the app's ad service, which is not rebuilt here: it loads no ads and only marks the ad area with a
 * plain placeholder text.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdManager {

	public static void loadAds(Activity activity, LinearLayout layout) {
		if (layout != null && layout.getChildCount() == 0) {
			TextView text = new TextView(activity);
			text.setText("Ad");
			layout.addView(text);
		}
	}

	public static void refresh() {
	}
}
