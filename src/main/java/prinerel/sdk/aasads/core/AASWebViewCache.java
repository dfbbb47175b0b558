package prinerel.sdk.aasads.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds each loaded web view ad under its callback identifier until its view is taken to be shown.
 */
public class AASWebViewCache {
    private static final AASWebViewCache instance = new AASWebViewCache();
    private final Map<Long, AASWebViewController> mCache = new HashMap<>();

    public static AASWebViewCache getInstance() {
        return instance;
    }

    public synchronized void addToCache(long id, AASWebViewController controller) {
        mCache.put(id, controller);
    }

    /**
     * Takes the controller out of the cache: null for an id never cached or already taken.
     */
    public synchronized AASWebViewController getFromCache(long id) {
        return mCache.remove(id);
    }
}
