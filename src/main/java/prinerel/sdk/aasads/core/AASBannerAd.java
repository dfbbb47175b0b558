/*
 * Banner ad that holds its space, size, listener and custom data, and hands loading, readiness and
 * cleanup to an AASAdViewController built with this ad. getAdView gets the view from that
 * controller and starts viewability tracking on it. When the tracker reports the view as viewable,
 * onViewViewable makes the controller report a show, which triggers impression tracking once.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.external.AASViewabilityTracker;

import android.content.Context;
import android.view.View;

import java.util.Hashtable;

public class AASBannerAd extends AASViewabilityTracker implements AASAd {
    protected final AASAdViewController mADViewController;
    private final String mAdSpace;
    private final String mAdSize;
    private AASAd.BannerAdListener mADListener;
    private Hashtable<String, Object> customData;

    public AASBannerAd(Context context, String adSize, String space) {
        mAdSpace = space;
        mAdSize = adSize;
        mADViewController = new AASAdViewController(context, this);
    }

    @Override
    public void destroy() {
        // Tracking is stopped before the controller is cleaned up, so no viewable event starts a
        // show on it during cleanup.
        removeTracking();
        mADViewController.cleanUp();
    }

    public String getAdId() {
        return mADViewController != null ? mADViewController.getAdId() : "";
    }

    @Override
    public AASAd.BannerAdListener getAdListener() {
        return mADListener;
    }

    @Override
    public String getAdSize() {
        return mAdSize;
    }

    @Override
    public String getAdSpace() {
        return mAdSpace;
    }

    @Override
    public String getAdType() {
        return "banner";
    }

    public View getAdView() {
        // AASNativeAd subclasses get no view here; tracking starts on every call that yields a
        // view.
        if (this instanceof AASNativeAd) {
            return null;
        }
        View view = mADViewController != null ? mADViewController.getBannerView() : null;
        if (view != null) {
            startViewabilityTracking(view,false);
        }
        return view;
    }

    @Override
    public Hashtable<String, Object> getCustomData() {
        return customData;
    }

    @Override
    public boolean isLoaded() {
        return mADViewController.isLoaded();
    }

    @Override
    public boolean isParametersValid() {
        // Only "banner", "leaderboard" and "mpu" pass; any other size, or null, makes loadAd
        // report invalid parameters.
        return mAdSize != null && (mAdSize.equals("banner") || mAdSize.equals("leaderboard") || mAdSize.equals("mpu"));
    }

    @Override
    public void load() {
        mADViewController.loadAd();
    }

    @Override
    public void onViewViewable() {
        mADViewController.onShow();
    }

    @Override
    public void pause() {
        // No need
    }

    @Override
    public void resume() {
        // No need
    }

    public void setAdListener(AASAd.BannerAdListener listener) {
        mADListener = listener;
    }

    @Override
    public void setCustomData(Hashtable<String, Object> customData) {
        this.customData = customData;
    }


}
