/*
 * Full-screen host for an ad that is already loaded. start passes only the ad's callback
 * identifier. onCreate uses it to take the ad's controller out of AASWebViewCache and put its
 * container on screen. Show, click, complete, dismiss or failed show are then posted under that id
 * to AASFullScreenAdObservable, where the ad's controller matches them up.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.html.BaseWebViewListener;
import prinerel.sdk.aasads.model.AASAdLoadResult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Shows a loaded full-screen ad's container and reports what happens to it through
 * AASFullScreenAdObservable.
 */
public class AASFullscreenActivity extends Activity {
    /**
     * Intent extra key that carries the callback identifier.
     */
    private static final String EXTRA_CALLBACK_IDENTIFIER = "AAS_CALLBACK_IDENTIFIER";
    private AASWebViewController mWebViewController;

    public static void start(Context context, AASAdLoadResult result) {
        Intent intent = new Intent(context, AASFullscreenActivity.class);
        intent.putExtra(EXTRA_CALLBACK_IDENTIFIER, result.getCallBackIdentifier());
        // NEW_TASK lets start be called with a non-activity context, such as the Application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, which finds no cached controller and so ends in a failed
        // show.
        final long id = getIntent().getLongExtra(EXTRA_CALLBACK_IDENTIFIER, 0);
        // getFromCache removes the entry, so a second creation with the same id, such as a
        // re-created activity, finds null and reports a failed show.
        mWebViewController = AASWebViewCache.getInstance().getFromCache(id);
        if (mWebViewController == null) {
            AASFullScreenAdObservable.getInstance().post(id, "ACTION_AD_FAIL_TO_SHOW");
            finish();
            return;
        }
        mWebViewController.setAASWebViewListener(new BaseWebViewListener() {
            @Override
            public void onClicked(String redirectUrl) {
                AASFullScreenAdObservable.getInstance().post(id, "ACTION_AD_CLICK");
            }

            @Override
            public void onClose() {
                // Complete is posted before dismiss, so a rewarded ad's listener hears onComplete
                // before the ad goes away.
                AASFullScreenAdObservable.getInstance().post(id, "ACTION_AD_COMPLETE");
                AASFullScreenAdObservable.getInstance().post(id, "ACTION_AD_DISMISS");
                finish();
            }
        });
        // The container may still be attached elsewhere; a view that already has a parent can't be
        // set as content.
        AASUtil.removeFromParent(mWebViewController.getAdContainer());
        setContentView(mWebViewController.getAdContainer(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebViewController.onShow();
        AASFullScreenAdObservable.getInstance().post(id, "ACTION_AD_SHOW");
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate found nothing cached and finished early.
        if (mWebViewController != null) mWebViewController.destroy();
        super.onDestroy();
    }
}
