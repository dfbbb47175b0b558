/*
 * Loads rewarded and interstitial AASFullScreenAds from the local server and shows them. show()
 * only records an Intent under Robolectric, so each test builds AASFullscreenActivity from that
 * Intent itself and then presses its close button. It also checks that a size meant for banners is
 * rejected, and that a second activity opened for the same ad fails to show.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aas.R;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AASFullScreenAdTest extends AdServerTestBase {

    /** Loads and shows the ad; answers the activity that the host opens for it. */
    private Activity show(AASFullScreenAd ad, Recorder recorder) {
        ad.setAdListener(recorder);
        ad.load();
        assertTrue(Host.runUntil(ad::isLoaded));
        ad.show();
        // Robolectric records the started Intent without launching it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // setup() runs create, start and resume, which is when the activity takes the ad's view.
        return Robolectric.buildActivity(AASFullscreenActivity.class, intent).setup().get();
    }

    @Test
    public void rewardedShowsAndCompletesOnClose() {
        Recorder recorder = new Recorder();
        Activity fullScreen = show(new AASFullScreenAd(activity, "rewarded", "wonder-rewarded"), recorder);
        // The rewarded ad's track request shows the ad reached the screen before it is closed.
        assertTrue(Host.runUntil(() -> server.requests.contains("/adx/track.ashx?pbk=PBK-REWARD-3002&g=1")));
        fullScreen.findViewById(R.id.aas_close_button).performClick();
        assertTrue(fullScreen.isFinishing());
        // Only the rewarded ad reports onComplete, and it does so before onDismiss.
        assertEquals(List.of("onReady", "onShow", "onComplete", "onDismiss"), recorder.calls);
    }

    @Test
    public void interstitialHasNoCompleteAndAMissingViewFailsToShow() {
        Recorder recorder = new Recorder();
        AASFullScreenAd interstitial = new AASFullScreenAd(activity, "interstitial", "wonder-interstitial");
        Activity fullScreen = show(interstitial, recorder);
        fullScreen.findViewById(R.id.aas_close_button).performClick();
        assertEquals(List.of("onReady", "onShow", "onDismiss"), recorder.calls);

        // "banner" is not a full-screen size, so the parameters are invalid.
        assertFalse(new AASFullScreenAd(activity, "banner", "wonder-interstitial").isParametersValid());

        Recorder missing = new Recorder();
        AASFullScreenAd ad = new AASFullScreenAd(activity, "interstitial", "wonder-interstitial");
        ad.setAdListener(missing);
        ad.load();
        assertTrue(Host.runUntil(ad::isLoaded));
        ad.show();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A second activity for the same ad finds its view already taken.
        Robolectric.buildActivity(AASFullscreenActivity.class, intent).setup();
        // The first activity has already shown the ad, hence onShow; this second one finishes at
        // once and reports onFailToShow.
        Activity again = Robolectric.buildActivity(AASFullscreenActivity.class, intent).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(List.of("onReady", "onShow", "onFailToShow"), missing.calls);
    }
}
