package prinerel.sdk.aasads.core;

import java.util.Hashtable;

/**
 * What an AASAdViewController drives: an ad of one type, size and space with its listener.
 */
public interface AASAd {
    void destroy();

    AASAdListener getAdListener();

    String getAdSize();

    String getAdSpace();

    String getAdType();

    Hashtable<String, Object> getCustomData();

    boolean isLoaded();

    boolean isParametersValid();

    void load();

    void pause();

    void resume();

    void setCustomData(Hashtable<String, Object> customData);

    interface AASAdListener {
        void onShow();

        void onClick();

        void onReady();

        void onFailToLoad(AASError error);

        void onDismiss();
    }

    interface BannerAdListener extends AASAdListener {
    }

    interface FullScreenAdListener extends AASAdListener {
        /** Rewarded ads only: the user may be rewarded. */
        void onComplete();

        void onFailToShow();
    }
}
