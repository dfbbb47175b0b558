package prinerel.sdk.aasads.html;

import android.view.View;

/**
 * What a web view ad reports to its owner. Each method does nothing here; owners override those
 * they need.
 */
public class BaseWebViewListener {
    public void onFailedToLoad(int errorCode) {
    }

    public void onLoaded(View view) {
    }

    public void onClicked(String redirectUrl) {
    }

    public void onClose() {
    }

    public void onVideoDuration(double videoDuration, double endCardDuration) {
    }

    public void onExpand() {
    }

    public void onResize(boolean closeVisible) {
    }
}
