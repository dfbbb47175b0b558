/*
 * Lazily created singleton, built with double-checked locking, that exposes the app id, external
 * user id and IDFA from the configuration registered after a successful initialize. Its getters
 * dereference mConfiguration directly, so setConfiguration must be called first.
 * showPersonalizedAds returns true in every case.
 */
package prinerel.sdk.aasads.core;

public class AASConfigurationManager {
    private static final Object lock = new Object();
    private static AASConfigurationManager instance;
    private AASConfiguration mConfiguration;

    protected static AASConfigurationManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AASConfigurationManager();
                }
            }
        }
        return instance;
    }

    public String getPrinerelUserId() {
        return mConfiguration.getSettings().getExternalUserId();
    }

    public String getApplicationId() {
        return mConfiguration.getSettings().getAppId();
    }

    protected String getIdfa() {
        return mConfiguration.getSettings().getIdfa();
    }

    protected void setConfiguration(AASConfiguration configuration) {
        mConfiguration = configuration;
    }

    public boolean showPersonalizedAds() {
        return true;
    }
}
