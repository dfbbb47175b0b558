package prinerel.sdk.aasads.core;

import java.util.Observable;

/**
 * Carries full-screen ad events, Object[]{Long id, String action}, from AASFullscreenActivity to
 * the AASAdViewController of that ad.
 */
public class AASFullScreenAdObservable extends Observable {
    private static final AASFullScreenAdObservable instance = new AASFullScreenAdObservable();

    public static AASFullScreenAdObservable getInstance() {
        return instance;
    }

    public void post(long id, String action) {
        setChanged();
        notifyObservers(new Object[]{id, action});
    }
}
