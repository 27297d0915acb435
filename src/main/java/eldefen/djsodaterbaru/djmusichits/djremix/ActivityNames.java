package eldefen.djsodaterbaru.djmusichits.djremix;

import android.content.Context;

/**
 * The app's name and colours as the screens show them.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The app's label from its manifest.
     */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.getColorAttribute(context, R.attr.colorAccent);
    }
}
