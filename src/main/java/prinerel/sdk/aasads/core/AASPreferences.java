/*
 * Keeps the SDK's persistent settings in one process-wide SharedPreferences file. Callers obtain
 * the singleton through getInstance or newInstance; typed getters read with fixed defaults, and
 * the set overloads write through one shared editor. Besides simple values, it stores response
 * caches keyed by spot id, versioned templates with a JSON index of current versions, visibility
 * statistics as a JSON string, and a generated identifier.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.sdk.AASSdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

import org.json.JSONObject;

public class AASPreferences {
    /**
     * new JSONObject().toString() yields "{}", used as the default whenever a stored JSON value is
     * absent.
     */
    private final String EMPTY_JSON_STRING = new JSONObject().toString();
    private final String KEY_PRINEREL_ID = "KEY_ID";
    private final String KEY_IS_LOG_ENABLED = "KEY_IS_LOG_ENABLED";
    private final String KEY_USER_ID = "KEY_USER_ID";
    private final String KEY_APP_ID = "KEY_APP_ID";
    private final String KEY_USER_REGISTER_DATA = "KEY_USER_REGISTER_DATA";
    private final String KEY_SERVER_DELTA_TIME = "KEY_SERVER_DELTA_TIME";
    private final String KEY_TEMPLATE_PREFIX = "KEY_TEMPLATE_PREFIX";
    private final String KEY_TEMPLATE_VERSIONS = "KEY_TEMPLATE_VERSIONS";
    private final String KEY_AD_FCAP_VALUES = "KEY_AD_FCAP_VALUES";
    private final String KEY_CAMPAIGN_TRACKED = "KEY_CAMPAIGN_TRACKED";
    private final String KEY_AD_CACHE_COUNTRY = "KEY_AD_CACHE_COUNTRY";
    private final String KEY_AD_CACHE_STATE = "KEY_AD_CACHE_STATE";
    private final String KEY_AD_CACHE_IDFA = "KEY_AD_CACHE_IDFA";
    private final String KEY_AD_CACHE_CONSENT = "KEY_AD_CACHE_CONSENT";
    private final String KEY_VISIBILITY_STATS_DATA = "KEY_AD_NETWORK_DATA";
    private static final Object lock = new Object();
    private static AASPreferences instance;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * A single editor is created lazily and reused for every write, so a change staged without
     * apply, such as one from remove, is committed by the next apply on any key.
     */
    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }

        return editor;
    }

    private String userId;

    private AASPreferences(Context context) {
        preferences = context.getSharedPreferences("AFAPREFS", Context.MODE_PRIVATE);
    }

    /**
     * Returns null only when no instance exists yet and no context is given; once created, the
     * context argument is ignored.
     */
    public static AASPreferences getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            if (context != null) {
                return newInstance(context);
            }
        }
        return null;
    }

    /**
     * Double-checked creation under the static lock, so concurrent first calls produce a single
     * instance.
     */
    public static AASPreferences newInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AASPreferences(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only stages the removal; it takes effect when a later set or apply commits the shared
     * editor.
     */
    private void remove(String key) {
        getEditor().remove(key);
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences see the value at once, so
     * an immediate read returns it.
     */
    private void set(String key, int value) {
        getEditor().putInt(key, value);
        getEditor().apply();
    }

    private void set(String key, long value) {
        getEditor().putLong(key, value);
        getEditor().apply();
    }

    private void set(String key, String value) {
        getEditor().putString(key, value);
        getEditor().apply();
    }

    private void set(String key, boolean value) {
        getEditor().putBoolean(key, value);
        getEditor().apply();
    }

    public void clearPreferences() {
        getEditor().clear();
        getEditor().apply();
    }

    public String getAppId() {
        return preferences.getString(KEY_APP_ID, "");
    }

    long getDeltaTime() {
        return preferences.getLong(KEY_SERVER_DELTA_TIME, 0);
    }

    /**
     * Created once and then persisted. nextLong() % 10000000000 lies strictly between -10000000000
     * and 10000000000, abs gives 0 to 9999999999, and the hex form has at most 9 digits; a result
     * of "0" has length 1, so it is kept.
     */
    public String getGUID() {
        String guid = preferences.getString(KEY_PRINEREL_ID, "");
        if (guid.length() < 1) {
            guid = Long.toHexString(Math.abs(new Random().nextLong() % 10000000000L));
            set(KEY_PRINEREL_ID, guid);
        }
        return guid;
    }


    String getPlanForTrackedCampaign() {
        // "-1" is returned while no campaign plan has been recorded.
        return preferences.getString(KEY_CAMPAIGN_TRACKED, "-1");
    }

    /**
     * The raw spot id is the key, matching setResponseCache; an empty entry or a parse failure
     * yields null.
     */
    AASResponseCache getResponseCacheFromPrefs(String spotId) {
        try {
            String responseData = preferences.getString(spotId, "");
            if (responseData.length() > 0) {
                return new AASResponseCache(responseData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * For example, name "banner" with version 3 reads key "KEY_TEMPLATE_PREFIX-banner-3", with ""
     * when absent.
     */
    String getTemplate(String templateName, int version) {
        return preferences.getString(KEY_TEMPLATE_PREFIX + "-" + templateName + "-" + version, "");
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, "");
    }

    String getUserRegisterData() {
        return preferences.getString(KEY_USER_REGISTER_DATA, "");
    }


    /**
     * Throws if the stored string is not valid JSON; an absent entry yields an empty object.
     */
    JSONObject getVisibilityStatsData() throws Exception {
        return new JSONObject(preferences.getString(KEY_VISIBILITY_STATS_DATA, EMPTY_JSON_STRING));
    }

    boolean isLogEnabled() {
        return preferences.getBoolean(KEY_IS_LOG_ENABLED, false);
    }


    /**
     * Overwrites the entry with "{}" instead of removing it, so later reads still parse to an
     * empty object.
     */
    void removeVisibilityStatsData() {
        try {
            set(KEY_VISIBILITY_STATS_DATA, new JSONObject().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setAppId(String appId) {
        set(KEY_APP_ID, appId);
    }

    void setCampaignTracked(String planId) {
        set(KEY_CAMPAIGN_TRACKED, planId);
    }

    void setConsentValues(AASSdk.AASSettings aasSettings) {
    }

    void setDeltaTime(long deltaTime) {
        set(KEY_SERVER_DELTA_TIME, deltaTime);
    }

    void setLogEnabled(Boolean isLogEnabled) {
        set(KEY_IS_LOG_ENABLED, isLogEnabled.booleanValue());
    }

    /**
     * A null cache or one without a JSON object is skipped silently, leaving any earlier entry in
     * place.
     */
    void setResponseCache(String spotId, AASResponseCache value) {
        if ((getEditor() != null) && (value != null) && (value.getJsonObject() != null)) {
            String responseData = value.getJsonObject().toString();
            getEditor().putString(spotId, responseData);
            getEditor().apply();
        }
    }

    /**
     * Looks up the previous version in the JSON index, removes that template's key, records the
     * new version, then stores the data. For example, old version 2 and new version 3 for "banner"
     * drop "KEY_TEMPLATE_PREFIX-banner-2" and write "KEY_TEMPLATE_PREFIX-banner-3". If the index
     * cannot be parsed, the data is still written, but the index is not updated.
     */
    void setTemplate(String name, int version, String data) {
        try {
            JSONObject jsonObject = new JSONObject(preferences.getString(KEY_TEMPLATE_VERSIONS, EMPTY_JSON_STRING));
            // optInt returns 0 for a name not yet in the index, so the first save removes the
            // nonexistent "-0" key, which is harmless.
            int oldVersion = jsonObject.optInt(name);
            remove(KEY_TEMPLATE_PREFIX + "-" + name + "-" + oldVersion);
            jsonObject.put(name, version);
            set(KEY_TEMPLATE_VERSIONS, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        set(KEY_TEMPLATE_PREFIX + "-" + name + "-" + version, data);
    }

    /**
     * Also keeps the id in memory; each of the two writes is applied separately.
     */
    void setUserRegistered(String userId, String userRegisterData) {
        this.userId = userId;
        set(KEY_USER_ID, userId);
        set(KEY_USER_REGISTER_DATA, userRegisterData);
    }

    void storeVisibilityStatsData(String jsonData) throws Exception {
        set(KEY_VISIBILITY_STATS_DATA, jsonData);
    }
}
