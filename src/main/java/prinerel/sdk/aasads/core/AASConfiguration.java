/*
 * Holds the SDK settings and context and checks the app id during initialize. Construction clears
 * stored preferences when a previously saved, non-empty app id differs from the new one.
 * initialize succeeds only for a valid UUID; it then saves the app id, registers this object with
 * AASConfigurationManager so ad requests can read the settings, and calls onInitialized.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.sdk.AASSdk;

import android.content.Context;
import android.util.Log;

public class AASConfiguration {
    private AASSdk.AASSettings mSettings;
    private Context mContext;
    private boolean isInitialised;

    public AASConfiguration(AASSdk.AASSettings settings) {

        // Clear Preference data if application id is changed
        String prevAppId = AASPreferences.getInstance(settings.getContext()).getAppId();

        if (!prevAppId.equals("") && !prevAppId.equals(settings.getAppId())) {
            Log.w("AASLOG", "Preference data cleared because of application Id change : " + prevAppId + " -> " + settings.getAppId());
            AASPreferences.getInstance(settings.getContext()).clearPreferences();
        }

        updateSettings(settings);
    }

    private void initCompleted(AASSdk.AASSdkListener listener) {
        isInitialised = true;
        AASPreferences.getInstance(mContext).setAppId(mSettings.getAppId());
        // After this call the manager's getters return values from these settings.
        AASConfigurationManager.getInstance().setConfiguration(this);

        if (listener != null) {
            listener.onInitialized();
        }
    }

    /**
     * Only the context is cleared; the settings and the initialised flag stay as they were.
     */
    public void destroy() {
        mContext = null;
    }

    public Context getContext() {
        return mContext;
    }

    protected AASSdk.AASSettings getSettings() {
        return mSettings;
    }

    public void initialize(AASSdk.AASSdkListener listener) {
        if (!AASUtil.isValidUUID(mSettings.getAppId())) {
            // On failure this configuration is not given to AASConfigurationManager, so the
            // manager's getters need an earlier successful initialize.
            isInitialised = false;
            Log.w("AASLOG", "Application id is not a valid UUID");
            if (listener != null) {
                listener.onFail();
            }
            return;
        }

        initCompleted(listener);
    }

    public boolean isInitialised() {
        return isInitialised;
    }

    public void updateSettings(AASSdk.AASSettings settings) {
        mContext = settings.getContext();
        mSettings = settings;
    }
}
