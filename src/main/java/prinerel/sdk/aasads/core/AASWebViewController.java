/*
 * Base for controllers that show an ad in a web view inside a container inflated from a layout
 * resource. fillContent fixes the order of steps: the subclass builds mWebView in createWebView,
 * the optional cache listener receives that view, and only then does doFillContent load the ad
 * result. Pause and resume toggle mIsPaused and pass the call on to the web view when one exists.
 * destroy pauses with force only if the controller is not already paused.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aas.R;
import prinerel.sdk.aasads.external.AASViewabilityVendor;
import prinerel.sdk.aasads.html.BaseWebViewListener;
import prinerel.sdk.aasads.model.AASAdLoadResult;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Set;

public abstract class AASWebViewController {

    protected BaseWebViewListener mBaseWebViewListener;
    protected final Context mContext;
    protected final ConstraintLayout mDefaultAdContainer;
    protected AASBaseWebView mWebView;
    /**
     * Starts true, so calling destroy before any resume does not pause the web view.
     */
    protected boolean mIsPaused = true;

    public interface WebViewCacheListener {
        void onReady(AASBaseWebView webView);
    }

    public AASWebViewController(Context context) {
        mContext = context;
        // Inflated with no parent and not attached, so the container stays detached until a caller
        // adds the view returned by getAdContainer.
        mDefaultAdContainer = (ConstraintLayout) LayoutInflater.from(mContext).inflate(R.layout.webview_container_layout, null, false);
    }

    protected abstract void createWebView();

    protected void destroy() {
        if (!mIsPaused) pause(true);
    }

    protected abstract void doFillContent(final AASAdLoadResult adsLoadResult);

    public final void fillContent(final AASAdLoadResult adLoadResult, Set<AASViewabilityVendor> mAASViewabilityVendors, WebViewCacheListener listener) {
        createWebView();
        // The listener sees the web view before content is loaded, and gets null if createWebView
        // left mWebView unset.
        if (listener != null) listener.onReady(mWebView);
        this.doFillContent(adLoadResult);
    }

    public View getAdContainer() {
        return mDefaultAdContainer;
    }

    public BaseWebViewListener getBaseWebViewListener() {
        return mBaseWebViewListener;
    }

    public Context getContext() {
        return mContext;
    }

    protected abstract ViewGroup.LayoutParams getLayoutParams();

    public void loadJavascript(String js) {
    }

    protected abstract void onShow();

    protected abstract void onSkip();

    protected void pause(boolean force) {
        mIsPaused = true;
        if (mWebView != null) AASBaseWebView.onPause(mWebView, force);
    }

    protected void resume() {
        mIsPaused = false;
        if (mWebView != null) mWebView.onResume();
    }

    public void setAASWebViewListener(BaseWebViewListener listener) {
        mBaseWebViewListener = listener;
    }

    protected abstract void setDimensions(int width, int height);

    protected abstract void showCloseButton(AASAdLoadResult adsLoadResult);

    protected abstract void showSkipButton(AASAdLoadResult adsLoadResult);

    protected abstract void updateCountDown(int totalTime);
}
