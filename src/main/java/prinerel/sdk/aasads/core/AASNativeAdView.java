package prinerel.sdk.aasads.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * What AASNativeAd.render hands the app to put on screen: a frame holding the app's own root view
 * of the native ad.
 */
public class AASNativeAdView extends FrameLayout {

    public AASNativeAdView(Context context, View rootView, AASNativeAd nativeAd) {
        super(context);
        AASUtil.removeFromParent(rootView);
        addView(rootView);
    }
}
