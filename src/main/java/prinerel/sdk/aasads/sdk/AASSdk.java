package prinerel.sdk.aasads.sdk;

import prinerel.sdk.aasads.core.AASConfiguration;

import android.content.Context;

/**
 * Entry point of the SDK. An app initialises it once with its settings; ads load only after a
 * successful initialisation.
 */
public class AASSdk {
    private static final Object lock = new Object();
    private static AASSdk instance;
    private AASConfiguration mConfiguration;

    public static AASSdk getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AASSdk();
                }
            }
        }
        return instance;
    }

    /**
     * A new call replaces the configuration of an earlier one, so a failed call leaves the SDK
     * uninitialised.
     */
    public void initialize(AASSettings settings, AASSdkListener listener) {
        mConfiguration = new AASConfiguration(settings);
        mConfiguration.initialize(listener);
    }

    public Context getContext() {
        return mConfiguration != null ? mConfiguration.getContext() : null;
    }

    public boolean isInitialised() {
        return mConfiguration != null && mConfiguration.isInitialised();
    }

    public static class AASSettings {
        private final Context mContext;
        private final String mAppId;
        private final String mExternalUserId;
        private final String mIdfa;

        public AASSettings(Context context, String appId, String externalUserId, String idfa) {
            mContext = context;
            mAppId = appId;
            mExternalUserId = externalUserId;
            mIdfa = idfa;
        }

        public Context getContext() {
            return mContext;
        }

        public String getAppId() {
            return mAppId;
        }

        public String getExternalUserId() {
            return mExternalUserId;
        }

        public String getIdfa() {
            return mIdfa;
        }
    }

    public interface AASSdkListener {
        void onInitialized();

        void onFail();
    }
}
