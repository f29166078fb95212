package com.evretec.alert.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Represents a sliding panel that hides itself when its animation ends.
 *
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean shown = false;
    private Animation fadeAnimation = null;


    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 300 is used when the duration attribute is absent. The array is recycled right after
        // reading.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = ta.getInt(R.styleable.SlidingPanel_duration, 300);
        ta.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /** Fades the panel out; it is GONE when the fade ends. */
    public void hide() {
        shown = false;
        startAnimation(fadeAnimation);
    }

    /** Shows the panel; a fade still running is stopped. */
    public void show() {
        shown = true;
        clearAnimation();
        setVisibility(VISIBLE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // Unless show() came since, the panel ends up GONE, so it takes no layout space once
            // the animation finishes. A fade that show() stops ends here too (on a device, after
            // show() has returned).
            if (!shown) {
                setVisibility(GONE);
            }
        }
    };

    /**
     * Keeps the view's visibility with the superclass state so that it survives a parcel round
     * trip.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes: the superclass data first, then the
            // visibility int.
            visibility = in.readInt();
        }
    }

}
