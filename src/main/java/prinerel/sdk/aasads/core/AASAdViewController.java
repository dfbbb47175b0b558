/*
 * Drives one ad from its load request to its listener callbacks. loadAd checks state and
 * parameters, builds a query string and sends an async load request. The JSON reply becomes an
 * AASAdLoadResult stamped with this controller's identifier. evaluateResponse then renders HTML
 * into a web view controller cached under that identifier, hands native results to the native ad,
 * or fails; getBannerView later takes the cached controller back out by the same key, and
 * showInterstitial subscribes to the shared full-screen observable. Every outcome goes through
 * returnCallback, which delivers each action at most once, while mStatus moves from available
 * through loading, onReady, fullscreenOpen and fullscreenOpenShowCalled.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.html.AASHtmlController;
import prinerel.sdk.aasads.html.BaseWebViewListener;
import prinerel.sdk.aasads.model.AASAdLoadResult;
import prinerel.sdk.aasads.sdk.AASSdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class AASAdViewController {
    /**
     * Holds one of the Status constants; loadAd only proceeds from available, and both failToLoad
     * and cleanUp put it back there.
     */
    private int mStatus = Status.available;
    private Context mContext;
    /**
     * Taken once at construction and used both as the AASWebViewCache key and as the identifier
     * stamped into the load result, so cached views and full-screen events can be matched back to
     * this controller.
     */
    private final long mCallbackIdentifier = hashCode();
    /**
     * Records every action already delivered; no shown code removes entries, not even cleanUp, so
     * an action such as ACTION_AD_READY reaches the listener at most once for this controller's
     * lifetime, even across reloads.
     */
    private Hashtable<String, Boolean> mCallbackFired = new Hashtable<>();
    private AASAdLoadResult mAdLoadResponse;
    private AASAd mAd;
    private AASWebViewController mWebViewController;
    /**
     * Receives an Object[] of {long callback id, String action} from the full-screen observable
     * and ignores events whose id differs from the identifier stamped into this controller's load
     * result.
     */
    private final Observer mFullScreenCallbackObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            Object[] data = (Object[]) arg;
            long id = (long) data[0];
            String action = (String) data[1];
            Log.i("AASLOG", "AASCallBack : " + data[0] + " - " + data[1]);
            if (mAdLoadResponse != null && mAdLoadResponse.getCallBackIdentifier() == id) {
                if (action.equals("ACTION_AD_SHOW")) {
                    // Only the first show after showInterstitial set fullscreenOpen is forwarded;
                    // the status moves on so a repeated show event returns here.
                    if (mStatus == Status.fullscreenOpen) {
                        mStatus = Status.fullscreenOpenShowCalled;
                    } else {
                        return;
                    }
                } else if (!action.equals("ACTION_AD_CLICK") && !action.equals("ACTION_AD_DISMISS")
                        && (action.equals("ACTION_AD_COMPLETE") ? !mAd.getAdType().equals("rewarded") : !action.equals("ACTION_AD_FAIL_TO_SHOW"))) {
                    // Only click, dismiss, fail-to-show and (for rewarded ads) complete are forwarded
                    return;
                }

                returnCallback(action, null);
            }
        }
    };

    public AASAdViewController(Context context, AASAd ad) {
        mContext = context;
        mAd = ad;
    }

    /**
     * Web-view results with format "html" get an AASHtmlController whose listener turns a load
     * failure into fail-to-load and a successful load into ready; "mraid" and any other format
     * fail with code 999. Results not shown in a web view are accepted only when the ad is an
     * AASNativeAd.
     */
    private void evaluateResponse() {
        final AASAdLoadResult result = mAdLoadResponse;
        if (mAdLoadResponse.showInWebView()) {
            String adFormat = result.getAdFormat();
            if ("html".equals(adFormat)) {
                AASWebViewController webViewController = new AASHtmlController(mContext);
                webViewController.setAASWebViewListener(new BaseWebViewListener() {
                    @Override
                    public void onFailedToLoad(int errorCode) {
                        failToLoad(new AASError(errorCode, "HTML Load Error"));
                    }

                    @Override
                    public void onLoaded(View view) {
                        // The status becomes onReady only when a listener exists; without one the
                        // ad stays in loading and isLoaded stays false.
                        if (mAd != null && mAd.getAdListener() != null) {
                            mStatus = Status.onReady;
                            Log.i("AASLOG", String.format(Locale.ENGLISH, "Ad : %s ** %s", mCallbackIdentifier, "Ad Loaded"));
                            returnCallback("ACTION_AD_READY", null);
                        }
                    }
                });

                try {
                    if (result != null) {
                        webViewController.fillContent(result, result.getViewabilityVendors(), null);
                        // The key equals mCallbackIdentifier, because onAdResponseReceived stamped
                        // it on the result; getBannerView reads the cache with that same value.
                        AASWebViewCache.getInstance().addToCache(result.getCallBackIdentifier(), webViewController);
                    } else {
                        failToLoad(new AASError(101, "HTML Load Error."));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    failToLoad(new AASError(101, "HTML Load Error.."));
                } catch (Error e) {
                    e.printStackTrace();
                    failToLoad(new AASError(101, "HTML Load Error..."));
                }
            } else if ("mraid".equals(adFormat)) {
                failToLoad(new AASError(999, "Mraid ad not supported : " + result.getAdFormatForLog()));
            } else {
                failToLoad(new AASError(999, "Load Error (AdType) : " + result.getAdFormatForLog()));
            }
        } else {
            if (mAd instanceof AASNativeAd) {
                ((AASNativeAd) mAd).cacheFilesAndReturn(mAdLoadResponse);
            } else {
                failToLoad(new AASError(999, "Undefined Ad Type/Format : " + result.getAdFormatForLog()));
            }
        }
    }

    /**
     * Resetting to available lets loadAd run again, although the fail-to-load callback itself only
     * reaches the listener once per controller.
     */
    private void failToLoad(AASError error) {
        mStatus = Status.available;
        returnCallback("ACTION_AD_FAIL_TO_LOAD", error);
    }

    /**
     * Builds the query string that starts with "?". Custom data is appended last: String values
     * are URL-encoded as UTF-8, Integer and Long values are written as text, and null or any other
     * type is sent with an empty value. For example, {"age": 30, "tag": "a b", "x": 1.5} adds
     * "&age=30&tag=a+b&x=" in Hashtable iteration order. An exception inside the loop stops the
     * remaining entries but keeps those already appended.
     */
    private String generateBaseRequestParams() {
        // Screen width is sent in dp
        DisplayMetrics dm = AASSdk.getInstance().getContext().getResources().getDisplayMetrics();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("?k=").append(mAd.getAdSpace());
        stringBuilder.append("&uId=").append(AASPreferences.getInstance(AASSdk.getInstance().getContext()).getGUID());
        // The width in dp is truncated; for example, 1080 px at density 2.625 gives 411.43, which
        // is sent as 411.
        int dpWidth = (int) (dm.widthPixels / dm.density);
        stringBuilder.append("&w=" + dpWidth);
        stringBuilder.append("&channel=3");
        stringBuilder.append("&sdk=1");
        stringBuilder.append("&gsm_op=").append(AASUtil.networkOperatorName(AASSdk.getInstance().getContext()));
        stringBuilder.append("&version=").append(AASUtil.appVersion(AASSdk.getInstance().getContext()));
        String idfa = AASConfigurationManager.getInstance().getIdfa();
        // The IDFA is passed through AASUtil.encrypt together with a value from
        // AASUtil.getAlphaNumericString16, and the result is appended as it is returned.
        stringBuilder.append("&ei=").append(AASUtil.encrypt(idfa, "YOUR_16_CHAR_KEY", AASUtil.getAlphaNumericString16()));
        stringBuilder.append("&fe_device_model=").append(AASUtil.deviceModel());
        stringBuilder.append("&fe_device_brand=").append(AASUtil.deviceBrand());
        stringBuilder.append("&fe_os_version=").append(Build.VERSION.SDK_INT);
        stringBuilder.append("&fe_locale=").append(Locale.getDefault().toString().toLowerCase(Locale.ENGLISH));
        // Formatting with the English locale keeps a "." as the decimal separator, whatever the
        // device locale is.
        stringBuilder.append("&fe_tz=").append(NumberFormat.getNumberInstance(Locale.ENGLISH).format(AASUtil.timeZone()));
        stringBuilder.append("&fe_src_app_id=").append(AASConfigurationManager.getInstance().getApplicationId());
        stringBuilder.append("&fe_amr_user_id=").append(AASConfigurationManager.getInstance().getPrinerelUserId());
        // The returned text is appended with no separator of its own, so it goes directly after
        // the previous value.
        stringBuilder.append(AASUtil.getNetworkClass(AASSdk.getInstance().getContext())); // network class is added at the end of url
        if (mAd.getCustomData() != null && mAd.getCustomData().size() > 0) {
            String val;
            try {
                for (Map.Entry<String, Object> entry : mAd.getCustomData().entrySet()) {
                    val = "";
                    Object valObject = entry.getValue();
                    if (valObject != null) {
                        if (valObject instanceof String) {
                            val = URLEncoder.encode(((String) valObject), "UTF8");
                        } else if ((valObject instanceof Integer) || (valObject instanceof Long)) {
                            val = valObject + "";
                        }
                    }
                    stringBuilder.append("&").append(entry.getKey()).append("=").append(val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * A response that arrives after cleanUp has cleared the context is dropped here; otherwise it
     * is stored and stamped with the identifier that the cache and the full-screen observer rely
     * on.
     */
    private void onAdResponseReceived(AASAdLoadResult result) {
        if (mContext == null) return;
        mAdLoadResponse = result;
        mAdLoadResponse.setCallBackIdentifier(mCallbackIdentifier);
        evaluateResponse();
    }

    /**
     * Sends up to two async tracking requests: one to the server's track endpoint when the
     * impression id is longer than 10 characters, and one to the third-party URL when it starts
     * with "http". Responses are only logged. The only caller is the first ACTION_AD_SHOW in
     * returnCallback, so each controller tracks once.
     */
    private void trackImpression() {
        final String pbk = mAdLoadResponse != null ? mAdLoadResponse.getImpTrackingId() : null;
        if (pbk != null && pbk.length() > 10) {
            new AASAPIRequest.TaskRunner().executeAsync(new AASAPIRequest(AASAPIRequest.RequestName.AAS_TRACK_REQUEST, AASAPIRequest.serverUrl() + "/adx/track.ashx?pbk=" + pbk + "&g=1", ""),
                    data -> {
                        Log.w("AASLOG", "IMP AAS_TRACK_REQUEST(PBK) : " + (data == null ? "NoData" : data));
                    });
        }

        final String impUrl = mAdLoadResponse != null ? mAdLoadResponse.getThirdPartyImpURL() : null;
        if (impUrl != null && impUrl.length() > 0 && impUrl.startsWith("http")) {
            new AASAPIRequest.TaskRunner().executeAsync(new AASAPIRequest(AASAPIRequest.RequestName.AAS_TRACK_REQUEST, impUrl, ""),
                    data -> {
                        Log.w("AASLOG", "IMP AAS_TRACK_REQUEST(ThirdParty) : " + (data == null ? "NoData" : data));
                    });
        }
    }

    /**
     * Once mAd is null, returnCallback finds no listener and only logs, so late load replies or
     * events after cleanup reach no one.
     */
    public void cleanUp() {
        Log.w("AASLOG", "cleanup worked ..!");
        mContext = null;
        mAd = null;
        mAdLoadResponse = null;
        mStatus = Status.available;
        mWebViewController = null;
        AASFullScreenAdObservable.getInstance().deleteObserver(mFullScreenCallbackObserver);
    }

    protected String getAdId() {
        if (mAdLoadResponse != null) {
            return mAdLoadResponse.getAdID();
        }
        return "";
    }

    /**
     * Requires a finished load, because mAdLoadResponse is dereferenced without a null check. The
     * first call takes the cached web view controller and replaces its load-time listener with one
     * that maps clicks to ACTION_AD_CLICK and close to ACTION_AD_DISMISS; later calls reuse the
     * same controller. Non-web-view results return null.
     */
    public View getBannerView() {
        if (mAdLoadResponse.showInWebView()) {
            if (mWebViewController == null) {
                mWebViewController = AASWebViewCache.getInstance().getFromCache(mCallbackIdentifier);
                mWebViewController.setAASWebViewListener(new BaseWebViewListener() {
                    @Override
                    public void onClicked(String redirectUrl) {
                        super.onClicked(redirectUrl);
                        returnCallback("ACTION_AD_CLICK", null);
                    }

                    @Override
                    public void onClose() {
                        Log.i("AASLOG", "Close button PRESSED ..!");
                        returnCallback("ACTION_AD_DISMISS", null);
                        // Dismiss is reported before the removal; if the container has no parent,
                        // the call throws and the exception is caught.
                        try {
                            ((ViewGroup) mWebViewController.getAdContainer().getParent()).removeView(mWebViewController.getAdContainer());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVideoDuration(double videoDuration, double endCardDuration) {
                        // No need
                    }

                    @Override
                    public void onExpand() {
                        super.onExpand();
                    }

                    @Override
                    public void onResize(boolean closeVisible) {
                        super.onResize(closeVisible);
                    }
                });
            }
            // Setting close button visibility
            mWebViewController.showCloseButton(mAdLoadResponse);
            return mWebViewController.getAdContainer();
        } else {
            return null;
        }
    }

    protected Context getContext() {
        return mContext;
    }

    public boolean isLoaded() {
        return mStatus == Status.onReady;
    }

    /**
     * Each of the three guards reports fail-to-load and returns: the SDK is not initialised, a
     * load is already in flight or the ad is ready or open, or the ad is missing or its parameters
     * are invalid.
     */
    public void loadAd() {
        if (!AASSdk.getInstance().isInitialised()) {
            returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(999, "AdServer is not initialized ..!"));
            return;
        }
        if (mStatus != Status.available) {
            returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(999, "Illegal State for Ad Load ..!"));
            return;
        }
        if (mAd != null && mAd.isParametersValid()) {
            mStatus = Status.loading;
        } else {
            returnCallback("ACTION_AD_FAIL_TO_LOAD", new AASError(999, "Invalid parameters ..!"));
            return;
        }

        String requestParams = generateBaseRequestParams();

        try {
            new AASAPIRequest.TaskRunner().executeAsync(new AASAPIRequest(AASAPIRequest.RequestName.AAS_LOAD_REQUEST, null, requestParams),
                    data -> {
                        AASError aasError = null;
                        boolean isFailed = true;

                        if (data instanceof JSONObject) {
                            AASAdLoadResult adResult = new AASAdLoadResult((JSONObject) data, mContext, mAd != null ? mAd.getAdSize() : null);
                            if (adResult.isAdAvailable()) {
                                if (mContext != null) {
                                    onAdResponseReceived(adResult);
                                    isFailed = false;
                                } else {
                                    aasError = new AASError(996, "Ad already destroyed ..!");
                                }
                            } else {
                                aasError = new AASError(999, "AAS Ad load result is not suitable for any type ...");
                            }
                        }

                        if (isFailed) {
                            Log.i("AASLOG", String.format(Locale.ENGLISH, "Ad : %s ** %s", mCallbackIdentifier, "Load request failed"));
                            failToLoad(aasError == null ? new AASError(999, "Load Request Failed") : aasError);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the show first, which also starts impression tracking the first time, and then
     * notifies the web view controller if getBannerView has created one.
     */
    public void onShow() {
        returnCallback("ACTION_AD_SHOW", null);

        if (mWebViewController != null) {
            mWebViewController.onShow();
        }
    }

    /**
     * Central dispatch for all actions. A missing listener drops the action without recording it,
     * so it can still fire later; otherwise the action is recorded before the listener call, so a
     * repeat is ignored. Dismiss and fail-to-show also unsubscribe the full-screen observer.
     * Complete reaches onComplete only for rewarded ads whose listener is a FullScreenAdListener,
     * and any other action is recorded but delivered nowhere.
     */
    protected void returnCallback(final String action, AASError error) {
        final AASAd.AASAdListener adListener = mAd != null ? mAd.getAdListener() : null;

        if (adListener == null) {
            Log.w("AASLOG", "no listener to return callback ..!");
            return;
        }

        if (error != null) {
            Log.w("AASLOG", action + " - " + error.errorCode + " - " + error.message);
        }

        if (mCallbackFired.containsKey(action)) {
            Log.w("AASLOG", action + " - Already fired");
            return;
        }

        Log.i("AASLOG", "Ad : " + mCallbackIdentifier + " ** " + action);

        mCallbackFired.put(action, true);

        if (action.equals("ACTION_AD_SHOW")) {
            trackImpression();
            adListener.onShow();
        } else if (action.equals("ACTION_AD_CLICK")) {
            adListener.onClick();
        } else if (action.equals("ACTION_AD_READY")) {
            adListener.onReady();
        } else if (action.equals("ACTION_AD_FAIL_TO_LOAD")) {
            adListener.onFailToLoad(error);
        } else if (action.equals("ACTION_AD_DISMISS")) {
            adListener.onDismiss();
            AASFullScreenAdObservable.getInstance().deleteObserver(mFullScreenCallbackObserver);
        } else if (adListener instanceof AASAd.FullScreenAdListener) {
            final AASAd.FullScreenAdListener fullScreenListener = (AASAd.FullScreenAdListener) mAd.getAdListener();
            if (action.equals("ACTION_AD_COMPLETE") && mAd.getAdType().equals("rewarded")) {
                fullScreenListener.onComplete();
            } else if (action.equals("ACTION_AD_FAIL_TO_SHOW")) {
                fullScreenListener.onFailToShow();
                AASFullScreenAdObservable.getInstance().deleteObserver(mFullScreenCallbackObserver);
            }
        }
    }

    /**
     * Acts only from onReady. The status moves to fullscreenOpen, which the observer needs before
     * it forwards ACTION_AD_SHOW, and the observer is subscribed before the activity starts so
     * that events the activity posts are received.
     */
    public void showInterstitial() {
        if (mStatus == Status.onReady) {
            mStatus = Status.fullscreenOpen;
            AASFullScreenAdObservable.getInstance().addObserver(mFullScreenCallbackObserver);
            AASFullscreenActivity.start(mContext, mAdLoadResponse);
        }
    }

    /**
     * Plain int constants stored in mStatus; isLoaded is true only for onReady.
     */
    private static class Status {
        static final int available = 0;
        static final int loading = 1;
        static final int onReady = 2;
        static final int fullscreenOpen = 3;
        static final int fullscreenOpenShowCalled = 4;
    }
}
