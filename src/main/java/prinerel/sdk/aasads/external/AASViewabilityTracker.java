/*
 * Checks whether a view is on screen by testing again on every global layout and pre-draw pass, at
 * most once per interval. The result goes to subclass hooks: resume and onViewViewable when the
 * view is visible, pause when it is not. For non-video ads, tracking stops after the first visible
 * result. For video ads it goes on, so later pauses and resumes follow the view. The interval
 * rises from 1000 to 3000 ms after more than five invisible checks in a row.
 */
package prinerel.sdk.aasads.external;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

public abstract class AASViewabilityTracker {

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    private long mVisibilityCheckInterval = 1000;

    private View mTrackingView;
    private boolean mIsVisible;
    private long mLastVisibilityCheckedAt;
    private final Rect mClipRect = new Rect();
    private boolean mCheckVisibilityScheduled = false;
    private int mInvisibleCount;
    private boolean mIsVideoAd;

    private synchronized void checkVisibility() {
        if (mTrackingView == null) return;

        // A call that comes inside the interval is not dropped. One delayed check is posted on the
        // main looper, and the scheduled flag stops further calls from posting more until that one
        // runs a full interval later.
        if ((System.currentTimeMillis() - mLastVisibilityCheckedAt) < mVisibilityCheckInterval) {
            if (mCheckVisibilityScheduled) return;

            mCheckVisibilityScheduled = true;

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkVisibility();
                }
            }, mVisibilityCheckInterval);

            return;
        }

        mCheckVisibilityScheduled = false;
        mLastVisibilityCheckedAt = System.currentTimeMillis();
        // The minimum is given as 10 pixels, so the pixel rule decides and the 10 percent argument
        // is not used.
        boolean isVisible = isVisible(mTrackingView.getRootView(), mTrackingView, 10, 10);

        Log.i("AASLOG", "is view visible : " + isVisible + " resource : " + getClass().hashCode());

        if (isVisible) {
            resume();
            onViewViewable();
            mInvisibleCount = 0;
            mVisibilityCheckInterval = 1000;
        } else{
            mInvisibleCount++;
            // Example: the sixth invisible check in a row makes the count 6 and the interval 3000
            // ms, and a visible check sets it back to 1000.
            if (mInvisibleCount > 5) mVisibilityCheckInterval = 3000;
            else mVisibilityCheckInterval = 1000;
            pause();
        }

        if (isVisible && !mIsVideoAd) removeTracking();
    }

    private boolean isVisible(View rootView, View view, int minPercent, Integer minPixels) {
        boolean visible = (rootView != null && view != null && view.getVisibility() == View.VISIBLE && rootView.getParent() != null);
        if (visible) {
            if (view.getGlobalVisibleRect(mClipRect)) {
                // Long arithmetic keeps height times width, and the later times 100, from
                // overflowing int.
                long visibleViewArea = (long) mClipRect.height() * mClipRect.width();
                long totalViewArea = (long) view.getHeight() * view.getWidth();

                if (totalViewArea <= 0) return false;

                if (minPixels != null && minPixels > 0) return visibleViewArea >= minPixels;

                // Example: a 100x100 view with 1000 pixels visible gives 100000 >= 10 * 10000, so
                // it passes at 10 percent.
                return visibleViewArea * 100 >= minPercent * totalViewArea;
            }
        }

        return false;
    }

    public abstract void onViewViewable();
    public abstract void pause();

    public void removeTracking() {
        // Both observers are removed together, and a second call does nothing because the view is
        // then null.
        if (mTrackingView != null && mGlobalLayoutListener != null) {
            Log.i("AASLOG", "removeTracking " + getClass().hashCode());
            mTrackingView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            mTrackingView.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
            mTrackingView = null;
            mGlobalLayoutListener = null;
            mPreDrawListener = null;
        }
    }

    public abstract void resume();

    public void startViewabilityTracking(View view, boolean isVideoAd) {
        mIsVisible = false;
        mInvisibleCount = 0;
        mIsVideoAd = isVideoAd;
        mTrackingView = view;

        if (mTrackingView != null) {
            ViewTreeObserver viewTreeObserver = mTrackingView.getViewTreeObserver();

            viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    checkVisibility();
                }
            });

            viewTreeObserver.addOnPreDrawListener(mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    checkVisibility();
                    // Returning true lets the draw go ahead, so the listener only observes.
                    return true;
                }
            });
        }
    }
}
