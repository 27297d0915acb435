/*
 * Stand-in for android.support.v7.app.c, a shrunk name of the support library's alert dialog that the first commit
 * calls and no served package holds. Its builder c.a keeps the fields the app sets (a.a context, a.f title, a.k and
 * a.l negative button) and hands the work to the real appcompat AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

	public static class a {
		public final Params a;
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
			a = new Params(context);
		}

		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** The positive button. */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** The message. */
		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a() {
			builder.setTitle(a.f);
			if (a.k != null) {
				builder.setNegativeButton(a.k, a.l);
			}
			return builder.create();
		}
	}

	public static class Params {
		public final Context a;
		public CharSequence f;
		public CharSequence k;
		public DialogInterface.OnClickListener l;

		Params(Context context) {
			a = context;
		}
	}
}
