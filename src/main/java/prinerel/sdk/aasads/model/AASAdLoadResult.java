package prinerel.sdk.aasads.model;

import prinerel.sdk.aasads.external.AASViewabilityVendor;

import android.content.Context;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The ad server's answer to a load request: {"id", "format" ("html", "mraid" or "native"),
 * "markup", "close", "pbk", "impUrl"} and, for native ads, {"title", "desc", "cta", "ctaUrl",
 * "icon", "image", "video", "autoPlay", "muted", "privacy"}. An answer without an id and a format
 * holds no ad.
 */
public class AASAdLoadResult {
    private final JSONObject mJson;
    private final int mWidth;
    private final int mHeight;
    private long mCallBackIdentifier;

    /**
     * The ad's size in px: banner 320x50 dp, leaderboard 728x90 dp, mpu 300x250 dp; any other
     * size fills the screen.
     */
    public AASAdLoadResult(JSONObject json, Context context, String adSize) {
        mJson = json;
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
        int[] dp = "banner".equals(adSize) ? new int[]{320, 50}
                : "leaderboard".equals(adSize) ? new int[]{728, 90}
                : "mpu".equals(adSize) ? new int[]{300, 250} : null;
        mWidth = dp != null ? Math.round(dp[0] * density) : ViewGroup.LayoutParams.MATCH_PARENT;
        mHeight = dp != null ? Math.round(dp[1] * density) : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public String getAdFormat() {
        return mJson.optString("format");
    }

    public String getAdFormatForLog() {
        return getAdFormat().isEmpty() ? "<none>" : getAdFormat();
    }

    public String getAdID() {
        return mJson.optString("id");
    }

    public long getCallBackIdentifier() {
        return mCallBackIdentifier;
    }

    public String getCtaText() {
        return mJson.optString("cta");
    }

    public String getCtaURL() {
        return mJson.optString("ctaUrl");
    }

    public String getDesc() {
        return mJson.optString("desc");
    }

    public int getHeight() {
        return mHeight;
    }

    public String getIconURL() {
        return mJson.optString("icon");
    }

    public String getImageURL() {
        return mJson.optString("image");
    }

    public String getImpTrackingId() {
        return mJson.optString("pbk");
    }

    public String getMarkup() {
        return mJson.optString("markup");
    }

    public String getPrivacyURL() {
        return mJson.optString("privacy");
    }

    public String getThirdPartyImpURL() {
        return mJson.optString("impUrl");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getVideoURL() {
        return mJson.optString("video");
    }

    public Set<AASViewabilityVendor> getViewabilityVendors() {
        return new HashSet<>();
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean isAdAvailable() {
        return !getAdID().isEmpty() && !getAdFormat().isEmpty();
    }

    public boolean isAutoPlay() {
        return mJson.optBoolean("autoPlay");
    }

    public boolean isMuted() {
        return mJson.optBoolean("muted");
    }

    public boolean isShowCloseButton() {
        return mJson.optBoolean("close");
    }

    public void setCallBackIdentifier(long callBackIdentifier) {
        mCallBackIdentifier = callBackIdentifier;
    }

    /**
     * Every format but native is shown in a web view.
     */
    public boolean showInWebView() {
        return !"native".equals(getAdFormat());
    }
}
