package prinerel.sdk.aasads.core;

/**
 * A native ad's assets as the app reads them to fill its own views.
 */
public class AASNativeAdData {
    public String callToAction;
    public String clickUrl;
    public String detail;
    public String header;
    public String iconUrl;
    public String imageUrl;
    public String videoUrl;
    public boolean autoPlay;
    public boolean sound;
    public String privacyIconUrl;
}
