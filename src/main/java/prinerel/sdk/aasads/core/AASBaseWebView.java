/*
 * WebView base for ad content that turns off file and content access and handles JavaScript alert,
 * confirm, beforeunload and prompt by logging the message and confirming the dialog, so none is
 * shown. Third-party cookie acceptance is set again each time the view is attached to a window.
 * destroy runs at most once and can put off the real destroy by one second when delayDestroy is
 * set.
 */
package prinerel.sdk.aasads.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AASBaseWebView extends WebView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected boolean delayDestroy = false;
    protected boolean mIsDestroyed;

    public AASBaseWebView(Context context) {
        // The view is built on the application context rather than on the context passed in.
        super(context.getApplicationContext());
        restrictDeviceContentAccess();
        setDisableJSChromeClient(this); // Suppresses JS dialogs
    }

    private void delayedDestroy() {
        super.destroy();
    }

    /**
     * With clear set, loading is stopped and the page replaced before the view is paused; without
     * it, only WebView.onPause runs.
     */
    public static void onPause(WebView webView, boolean clear) {
        if (clear) {
            webView.stopLoading();
            webView.loadUrl("");
        }
        webView.onPause();
    }

    private void restrictDeviceContentAccess() {
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    @Override
    public void destroy() {
        // The flag turns later calls into no-ops; the view is detached from its parent and its
        // children are removed before it is destroyed.
        if (mIsDestroyed) return;
        mIsDestroyed = true;
        AASUtil.removeFromParent(this);
        removeAllViews();
        if (delayDestroy) {
            // The real destroy is posted to the main-looper handler and runs 1000 ms later.
            handler.postDelayed(this::delayedDestroy, 1000);
        } else {
            super.destroy();
        }
    }

    protected void enableJavascriptCaching() {
        // Enable Javascript
        getSettings().setJavaScriptEnabled(true);

        // Turn on DOM storage
        getSettings().setDomStorageEnabled(true);

        // Setup WebView cache
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    public void manageThirdPartyCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Acceptance follows showPersonalizedAds, which returns true in every case.
        cookieManager.setAcceptThirdPartyCookies(webView, AASConfigurationManager.getInstance().showPersonalizedAds());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        manageThirdPartyCookies(this);
    }

    public void setDisableJSChromeClient(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.i("AASLOG", message);
                // confirm() resolves the dialog as accepted, and returning true tells the WebView
                // the call was handled, so no dialog appears.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.i("AASLOG", message);
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                Log.i("AASLOG", message);
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.i("AASLOG", message);
                result.confirm();
                return true;
            }
        });
    }
}
