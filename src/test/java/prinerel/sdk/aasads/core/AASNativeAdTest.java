/*
 * Checks AASNativeAd with the "mpu" size: it loads the ad data, downloads the icon and image to
 * files, binds them into views the caller supplies, and reports show and click. It also checks
 * that the main asset is cached between loads, that a missing main asset or a 404 download fails
 * the load, and that video and sound-icon taps toggle playback and sound. Each view gets a
 * generated id so setClickableViews can name it.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aas.R;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AASNativeAdTest extends AdServerTestBase {

    /**
     * Waits only for the first callback, which is either onReady or onFailToLoad.
     */
    private AASNativeAd load(String space, Recorder recorder) {
        AASNativeAd nativeAd = new AASNativeAd(activity, "mpu", space);
        nativeAd.setAdListener(recorder);
        nativeAd.load();
        Host.runUntil(() -> !recorder.calls.isEmpty());
        return nativeAd;
    }

    /**
     * setClickableViews takes ids, so each view needs a unique one; the fixed 100×50 size keeps it
     * from measuring as zero.
     */
    private static <T extends View> T add(LinearLayout root, T view) {
        view.setId(View.generateViewId());
        root.addView(view, 100, 50);
        return view;
    }

    @Test
    public void loadsAssetsRendersAndOpensTheClickUrl() {
        Recorder recorder = new Recorder();
        AASNativeAd nativeAd = load("wonder-native", recorder);
        AASNativeAdData data = nativeAd.getData();
        assertEquals("Wonder Travel", data.header);
        // Both assets must already be on disk once onReady arrives.
        assertTrue(AASUtil.getFile(activity, data.iconUrl).exists() && AASUtil.getFile(activity, data.imageUrl).exists());

        LinearLayout root = new LinearLayout(activity);
        TextView title = add(root, new TextView(activity));
        TextView callToAction = add(root, new TextView(activity));
        nativeAd.setTitle(title);
        nativeAd.setCallToAction(callToAction);
        nativeAd.setMediaView(add(root, new ImageView(activity)));
        // Only the title is listed as clickable.
        nativeAd.setClickableViews(new int[]{title.getId()});
        screen.addView(nativeAd.render(root));
        assertTrue(Host.runUntil(() -> recorder.calls.contains("onShow")));
        callToAction.performClick();
        // The expected list has a single onClick, so the call-to-action tap, which is not in the
        // clickable ids, adds none.
        title.performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(data.clickUrl, browser.getDataString());
        assertEquals(List.of("onReady", "onShow", "onClick"), recorder.calls);

        // Download requests so far, counted before the second load.
        int downloads = (int) server.requests.stream().filter(uri -> uri.startsWith("/files/")).count();
        Recorder again = new Recorder();
        load("wonder-native", again);
        assertEquals(List.of("onReady"), again.calls);
        // The second load of the same space reports onReady without another request under /files/.
        assertEquals("a cached main asset is not fetched again", downloads,
                server.requests.stream().filter(uri -> uri.startsWith("/files/")).count());
    }

    @Test
    public void failsWithoutMainAssetOrWhenTheDownloadIsRefused() {
        Recorder noAsset = new Recorder();
        load("wonder-native-noasset", noAsset);
        assertEquals(List.of("onFailToLoad: MPU doesn't have main asset!"), noAsset.calls);
        Recorder refused = new Recorder();
        load("wonder-native-refused", refused);
        // The server answers 404 for a file it does not have, and the load fails with that code.
        assertEquals(List.of("onFailToLoad: downloadFile error response : 404"), refused.calls);
    }

    @Test
    public void soundIconAndVideoTapsToggle() {
        AASNativeAd nativeAd = load("wonder-native", new Recorder());
        LinearLayout root = new LinearLayout(activity);
        TextView title = add(root, new TextView(activity));
        VideoView video = add(root, new VideoView(activity));
        ImageView sound = add(root, new ImageView(activity));
        nativeAd.setTitle(title);
        // The title also serves as the call-to-action.
        nativeAd.setCallToAction(title);
        nativeAd.setMediaView(video);
        nativeAd.setSoundIcon(sound);
        nativeAd.setClickableViews(new int[]{video.getId(), sound.getId()});
        // The ad starts muted, so the first tap on the sound icon shows icon_soundon and the
        // second shows icon_soundoff.
        nativeAd.playWithSound(false);
        nativeAd.render(root);
        assertTrue("autoPlay starts the video", video.isPlaying());

        video.performClick();
        assertFalse(video.isPlaying());
        nativeAd.resume();
        // resume() must not restart a video the user paused.
        assertFalse("a user's pause holds", video.isPlaying());
        video.performClick();
        assertTrue(video.isPlaying());

        sound.performClick();
        assertEquals(R.drawable.icon_soundon, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertEquals(R.drawable.icon_soundoff, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }
}
