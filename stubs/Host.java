/*
 * Stand-in for what the Android host does beside Robolectric, for the example and the tests:
 * a renderer that finishes each page a web view is given (Robolectric renders none), the user's
 * finger, and the main loop while the SDK waits on the network. robolectric.properties installs
 * the renderer.
 */
package stubs;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private static final Pattern LINK = Pattern.compile("href='([^']*)'");

    /** Runs the main loop until the condition holds, 10 s at most; answers the condition. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** A user's tap in the middle of the view. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The page goes to its first link, as it does when that link is tapped or a script follows it. */
    public static boolean followLink(WebView webView) {
        ShadowWebView page = Shadow.extract(webView);
        Matcher link = LINK.matcher(page.getLastLoadDataWithBaseURL().data);
        return link.find() && page.getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
    }

    /** Finishes loading each page: onPageStarted and onPageFinished reach the web view's client. */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }
}
