/*
 * Exercises AASBannerAd against the local AdServer: a successful load, its request URI, the
 * impression and track requests once the view is attached, tap-gated clicks, closing, each load
 * failure the listener sees, and silence after destroy. Every check reads either the Recorder's
 * callback names or the server's list of request URIs. The server is shared by the whole class, so
 * its request list also holds earlier tests' requests.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aas.R;
import prinerel.sdk.aasads.sdk.AASSdk;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AASBannerAdTest extends AdServerTestBase {

    /**
     * Returns once the first callback arrives or after Host.runUntil's 10 s limit; the result of
     * runUntil is ignored, so a load with no callback leaves the list empty and the caller's
     * assertEquals fails.
     */
    private Recorder load(String size, String space) {
        AASBannerAd banner = new AASBannerAd(activity, size, space);
        Recorder recorder = new Recorder();
        banner.setAdListener(recorder);
        banner.load();
        Host.runUntil(() -> !recorder.calls.isEmpty());
        return recorder;
    }

    @Test
    public void loadsShowsTracksClicksAndCloses() {
        AASBannerAd banner = new AASBannerAd(activity, "banner", "wonder-banner");
        Recorder recorder = new Recorder();
        banner.setAdListener(recorder);
        banner.load();
        assertTrue(Host.runUntil(banner::isLoaded));
        // The ad request is the newest entry, because the shared request list still holds earlier
        // loads.
        String load = server.requests.get(server.requests.size() - 1);
        assertTrue(load, load.startsWith("/adx/ad.ashx?k=wonder-banner&uId="));
        // APP_ID and "user-1" are the app id and external user id that setUp gives AASSdk.
        assertTrue(load, load.contains("&version=5.1.4&ei=") && load.contains("&fe_src_app_id=" + APP_ID + "&fe_amr_user_id=user-1"));

        ViewGroup adView = (ViewGroup) banner.getAdView();
        screen.addView(adView);
        // Attaching the view to the on-screen layout is what should send both the impression and
        // the track request.
        assertTrue(Host.runUntil(() -> server.requests.contains("/thirdparty/imp?ad=b-1001")
                && server.requests.contains("/adx/track.ashx?pbk=PBK-BANNER-1001&g=1")));
        WebView page = (WebView) adView.getChildAt(0);
        // 50 dp converted to pixels, so at density 2.0 the expected height is 100.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), page.getLayoutParams().height);

        // Without a tap first, following the page's link is not taken over as a click and starts
        // no activity.
        assertFalse("a navigation with no tap is no click", Host.followLink(page));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.tap(page);
        assertTrue(Host.followLink(page));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The ad's "{server}" is replaced with the Host header the client sent, so the click URL
        // starts with this server's address.
        assertEquals(server.address() + "/click?ad=b-1001", browser.getDataString());
        assertFalse("the tap is used up", Host.followLink(page));

        adView.findViewById(R.id.aas_close_button).performClick();
        assertNull(adView.getParent());
        assertEquals(List.of("onReady", "onShow", "onClick", "onDismiss"), recorder.calls);
    }

    @Test
    public void failuresReachTheListenerAndDestroyStopsCallbacks() throws Exception {
        // "skyscraper" is not a size the banner accepts, so the load fails before any ad request.
        assertEquals(List.of("onFailToLoad: Invalid parameters ..!"), load("skyscraper", "wonder-banner").calls);
        // The server has no ad for this space and answers {}.
        assertEquals(List.of("onFailToLoad: AAS Ad load result is not suitable for any type ..."), load("banner", "no-such-space").calls);
        assertEquals(List.of("onFailToLoad: Mraid ad not supported : mraid"), load("mpu", "wonder-mraid").calls);

        AASBannerAd destroyed = new AASBannerAd(activity, "banner", "wonder-banner");
        Recorder recorder = new Recorder();
        destroyed.setAdListener(recorder);
        int requests = server.requests.size();
        // destroy() comes straight after load(), so the response is still in flight.
        destroyed.load();
        destroyed.destroy();
        Host.runUntil(() -> server.requests.size() > requests);
        // The sleep lets the response come back, and idling the main looper runs any callback it
        // posted; none is expected.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), recorder.calls);

        // Pointing aas.server at a server that is then stopped makes the request fail to connect;
        // setUp sets it back for the next test.
        AdServer gone = new AdServer(0, Paths.get("stubs")).start();
        System.setProperty("aas.server", gone.address());
        gone.stop();
        assertEquals(List.of("onFailToLoad: Load Request Failed"), load("banner", "wonder-banner").calls);

        // An app id that is not a UUID fails initialisation, so the next load is refused.
        AASSdk.getInstance().initialize(new AASSdk.AASSettings(activity, "not-a-uuid", null, null), null);
        assertEquals(List.of("onFailToLoad: AdServer is not initialized ..!"), load("banner", "wonder-banner").calls);
    }
}
