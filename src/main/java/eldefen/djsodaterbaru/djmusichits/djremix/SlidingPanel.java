/*
 * A LinearLayout panel that reads its animation duration from the SlidingPanel_duration XML
 * attribute and loads the fade animation when it is built. hideListener sets the panel to GONE
 * when an animation it is attached to ends. SavedState carries a visibility value through a
 * Parcel.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private int duration = 300;
	private boolean hiding = false;
	private Animation fadeAnimation = null; 

	/**
	 * Switching to GONE at the end rather than the start lets the animation play out on screen
	 * before the panel drops out of layout.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationRepeat(Animation animation) {}

		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(GONE);
		}

		@Override
		public final void onAnimationStart(Animation animation) { }
	};

	public SlidingPanel(Context context, AttributeSet attrSet) {
		super(context, attrSet);

		TypedArray a = context.obtainStyledAttributes(attrSet, R.styleable.SlidingPanel, 0, 0);

		// Falls back to 300 when the attribute is absent.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);

		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState {
		int visibility;

		/**
		 * Reads in the same order writeToParcel writes: superclass state first, then the
		 * visibility int.
		 */
		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);

			out.writeInt(visibility);
		}

        /**
         * The framework uses this creator to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {

            @Override
            public Object createFromParcel(Parcel in) {
                return new SavedState(in);
            }


            @Override
            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
	}
}
