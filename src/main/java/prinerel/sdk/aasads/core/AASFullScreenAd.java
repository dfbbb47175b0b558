/*
 * Full-screen ad (interstitial or rewarded) that hands load, show, isLoaded and destroy to its
 * AASAdViewController. The controller reads back this ad's type, space, size, listener and custom
 * data. pause and resume do nothing, since the ad lives in its own activity.
 */
package prinerel.sdk.aasads.core;

import android.content.Context;

import java.util.Hashtable;

/**
 * Interstitial or rewarded ad backed by an AASAdViewController, shown full screen by
 * AASFullscreenActivity.
 */
public class AASFullScreenAd implements AASAd {
    protected final AASAdViewController mADViewController;
    private final String mAdSpace;
    private final String mAdType;
    private AASAd.FullScreenAdListener mADListener;
    private Hashtable<String, Object> customData;

    public AASFullScreenAd(Context context, String adType, String space) {
        mAdSpace = space;
        mAdType = adType;
        // Space and type are assigned before the controller is built with this, so they are
        // already set if it reads them during construction.
        mADViewController = new AASAdViewController(context, this);
    }

    @Override
    public void destroy() {
        mADViewController.cleanUp();
    }

    @Override
    public AASAd.FullScreenAdListener getAdListener() {
        return mADListener;
    }

    /**
     * A size that is none of the banner sizes makes the ad fill the screen.
     */
    @Override
    public String getAdSize() {
        // The type serves as the size. "interstitial" and "rewarded" match no banner size, so
        // AASAdLoadResult gives MATCH_PARENT for both dimensions.
        return mAdType;
    }

    @Override
    public String getAdSpace() {
        return mAdSpace;
    }

    @Override
    public String getAdType() {
        return mAdType;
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
        // Only these two type strings count as valid; any other type, null included, fails.
        return "interstitial".equals(mAdType) || "rewarded".equals(mAdType);
    }

    @Override
    public void load() {
        mADViewController.loadAd();
    }

    @Override
    public void pause() {
        // No need
    }

    @Override
    public void resume() {
        // No need
    }

    /**
     * The listener stays null until set, so it is best set before load() is called.
     */
    public void setAdListener(AASAd.FullScreenAdListener listener) {
        mADListener = listener;
    }

    @Override
    public void setCustomData(Hashtable<String, Object> customData) {
        this.customData = customData;
    }

    public void show() {
        // Normally leads to AASFullscreenActivity being started for the loaded ad.
        mADViewController.showInterstitial();
    }
}
