package prinerel.sdk.aasads.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server response kept in the preferences as JSON text.
 */
public class AASResponseCache {
    private final JSONObject mJsonObject;

    public AASResponseCache(String json) throws JSONException {
        mJsonObject = new JSONObject(json);
    }

    public JSONObject getJsonObject() {
        return mJsonObject;
    }
}
