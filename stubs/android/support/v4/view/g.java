/*
 * Stand-in for android.support.v4.view.g, a shrunk name of the support library's MenuItemCompat that the first
 * commit calls to show (b) and hide (a) the refresh spinner: the real MenuItemCompat expands and collapses the
 * item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

	public static boolean b(MenuItem item) {
		return MenuItemCompat.expandActionView(item);
	}

	public static boolean a(MenuItem item) {
		return MenuItemCompat.collapseActionView(item);
	}
}
