/*
 * HTML ad controller that puts an AASBaseWebView at the bottom of the default ad container, under
 * its close button, and loads the ad's markup into it. Touches feed a gesture detector. A page
 * navigation is treated as a click only when a tap came before it: the URL then opens in an
 * outside activity, and the listener hears onClicked. Page loaded, load errors and the close
 * button are reported to the same listener.
 */
package prinerel.sdk.aasads.html;

import prinerel.sdk.aas.R;
import prinerel.sdk.aasads.core.AASBaseWebView;
import prinerel.sdk.aasads.core.AASViewGestureDetector;
import prinerel.sdk.aasads.core.AASWebViewController;
import prinerel.sdk.aasads.model.AASAdLoadResult;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Shows an HTML ad's markup in an AASBaseWebView inside the ad container. A page navigation that
 * follows the user's tap is a click: it opens in the browser.
 */
public class AASHtmlController extends AASWebViewController {
    /**
     * Records the user's taps on the web view; shouldOverrideUrlLoading reads it to tell a click
     * from a redirect.
     */
    private final AASViewGestureDetector mGestureDetector;
    private final View mCloseButton;
    /**
     * Web view size in px; it fills the container until setDimensions gives the ad's size.
     */
    private int mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int mHeight = ViewGroup.LayoutParams.MATCH_PARENT;

    public AASHtmlController(Context context) {
        super(context);
        mGestureDetector = new AASViewGestureDetector(context);
        // The close button is part of the default container's layout, which the base controller
        // supplies.
        mCloseButton = mDefaultAdContainer.findViewById(R.id.aas_close_button);
        mCloseButton.setOnClickListener(v -> {
            if (mBaseWebViewListener != null) mBaseWebViewListener.onClose();
        });
    }

    @Override
    protected void createWebView() {
        mWebView = new AASBaseWebView(mContext);
        // Returning false leaves the touch to the web view too, so the page still scrolls and
        // reacts.
        mWebView.setOnTouchListener((v, event) -> {
            mGestureDetector.onTouchEvent(event);
            return false;
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mBaseWebViewListener != null) mBaseWebViewListener.onLoaded(view);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w("AASLOG", "HTML ad error " + errorCode + " : " + description);
                if (mBaseWebViewListener != null) mBaseWebViewListener.onFailedToLoad(errorCode);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no tap before it, the navigation loads inside the web view as usual.
                if (!mGestureDetector.isClicked()) return false;
                // Resetting means one tap allows one click; a later redirect without a new tap
                // stays in the page.
                mGestureDetector.onResetUserClick();
                try {
                    // Starting the activity can fail, for example when nothing handles the URL;
                    // the click is still reported.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mBaseWebViewListener != null) mBaseWebViewListener.onClicked(url);
                // true keeps the web view from loading the link itself.
                return true;
            }
        });
        // Behind the close button
        mDefaultAdContainer.addView(mWebView, 0, getLayoutParams());
    }

    @Override
    protected void doFillContent(AASAdLoadResult adsLoadResult) {
        // The size is set before the markup loads, so the page is laid out at the ad's width and
        // height.
        setDimensions(adsLoadResult.getWidth(), adsLoadResult.getHeight());
        showCloseButton(adsLoadResult);
        // A null base URL loads the markup with no page origin.
        mWebView.loadDataWithBaseURL(null, adsLoadResult.getMarkup(), "text/html", "UTF-8", null);
    }

    @Override
    protected ViewGroup.LayoutParams getLayoutParams() {
        // Constraining all four sides to the parent centres the web view when it is smaller than
        // the container.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(mWidth, mHeight);
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        return params;
    }

    @Override
    protected void onShow() {
        // Showing only resumes the web view; HTML ads have no countdown or skip.
        resume();
    }

    @Override
    protected void onSkip() {
    }

    @Override
    protected void setDimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Before createWebView runs, only the size is stored; getLayoutParams applies it when the
        // view is added.
        if (mWebView != null) mWebView.setLayoutParams(getLayoutParams());
    }

    @Override
    protected void showCloseButton(AASAdLoadResult adsLoadResult) {
        // The answer's "close" flag decides it: false, or a missing flag, hides the button and
        // frees its space.
        mCloseButton.setVisibility(adsLoadResult.isShowCloseButton() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void showSkipButton(AASAdLoadResult adsLoadResult) {
    }

    @Override
    protected void updateCountDown(int totalTime) {
    }
}
