/*
 * Wraps the platform gesture detector around a listener that only records whether a single tap has
 * happened. Callers feed touch events to the detector, then poll isClicked and clear the flag with
 * onResetUserClick or setClicked.
 */
package prinerel.sdk.aasads.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class AASViewGestureDetector extends GestureDetector {

    private GestureListener mGestureListener;

    public AASViewGestureDetector(Context context) {
        this(context, new GestureListener());
    }

    private AASViewGestureDetector(Context context, GestureListener listener) {
        super(context, listener);
        mGestureListener = listener;
        // Long press is off, so a press held before lifting still reaches onSingleTapUp instead of
        // being taken as a long press.
        setIsLongpressEnabled(false);
    }

    public boolean isClicked() {
        return mGestureListener.isClicked();
    }

    public void onResetUserClick() {
        mGestureListener.onResetUserClick();
    }

    public void setClicked(boolean isClicked) {
        mGestureListener.mIsClicked = isClicked;
    }

    static class GestureListener extends GestureDetector.SimpleOnGestureListener {

        boolean mIsClicked = false;

        boolean isClicked() {
            return mIsClicked;
        }

        void onResetUserClick() {
            mIsClicked = false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // The flag stays true until a caller resets it, and further taps do not count up.
            mIsClicked = true;
            return super.onSingleTapUp(event);
        }
    }
}
