/*
 * Drives the SDK from end to end inside a Robolectric test. One activity hosts a vertical layout,
 * the SDK is initialised, and then a banner, a native and a rewarded ad are each loaded, shown,
 * clicked and closed in turn. Each ad gets its own Printer, whose flags change as callbacks
 * arrive. Host.runUntil polls those flags, or the ad's isLoaded, to decide when the next step may
 * go. Each show method destroys its ad before the next one starts, and it returns early when
 * runUntil answers false.
 */
package com.brimeno.wonder;

import prinerel.sdk.aas.R;
import prinerel.sdk.aasads.core.AASAd;
import prinerel.sdk.aasads.core.AASBannerAd;
import prinerel.sdk.aasads.core.AASError;
import prinerel.sdk.aasads.core.AASFullScreenAd;
import prinerel.sdk.aasads.core.AASFullscreenActivity;
import prinerel.sdk.aasads.core.AASNativeAd;
import prinerel.sdk.aasads.core.AASNativeAdData;
import prinerel.sdk.aasads.core.AASUtil;
import prinerel.sdk.aasads.sdk.AASSdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's side of the SDK, run under Robolectric against the ad server's stand-in: it
 * initialises the SDK, then loads and shows a banner, a native and a rewarded ad, printing every
 * callback. Start it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Shared vertical layout that receives the banner's and the native ad's views, one below the
     * other.
     */
    private LinearLayout screen;

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so it can take a content
        // view and start other activities.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);

        // The SDK settings take the Application rather than the activity, plus three identifying
        // strings; the listener only prints the outcome.
        AASSdk.getInstance().initialize(new AASSdk.AASSettings(activity.getApplication(),
                "6f1c2a9e-8b7d-4e21-9a5c-0d6e7f8a9b10", "wonder-user-42", "38400000-8cf0-11bd-b23e-10b96e40000d"),
                new AASSdk.AASSdkListener() {
                    @Override
                    public void onInitialized() {
                        System.out.println("[sdk] onInitialized");
                    }

                    @Override
                    public void onFail() {
                        System.out.println("[sdk] onFail");
                    }
                });

        // The three ads run strictly one after another, because each method destroys its ad before
        // returning.
        showBanner(activity);
        showNative(activity);
        showRewarded(activity);
    }

    private void showBanner(Activity activity) {
        AASBannerAd banner = new AASBannerAd(activity, "banner", "wonder-banner");
        Printer printer = new Printer("banner");
        banner.setAdListener(printer);
        banner.load();
        // The wait ends on either outcome: done is set by a failed load, and isLoaded turns true
        // on success. A false answer from runUntil skips the rest of the banner steps.
        if (!Host.runUntil(() -> printer.done || banner.isLoaded())) return;
        // The cast and the getChildAt(0) below assume the ad view is a container whose first child
        // is the ad's WebView.
        ViewGroup adView = (ViewGroup) banner.getAdView();
        screen.addView(adView);
        Host.runUntil(() -> printer.shown);
        WebView page = (WebView) adView.getChildAt(0);
        // The tap comes before the link, so the navigation that follows counts as a user click
        // rather than a page redirect.
        Host.tap(page);
        Host.followLink(page);
        // Pressing the container's close button closes the banner the way a user would, before it
        // is destroyed.
        adView.findViewById(R.id.aas_close_button).performClick();
        banner.destroy();
    }

    private void showNative(Activity activity) {
        AASNativeAd nativeAd = new AASNativeAd(activity, "mpu", "wonder-native");
        Printer printer = new Printer("native");
        nativeAd.setAdListener(printer);
        nativeAd.load();
        // Native ads report onReady, which sets ready, instead of being checked through isLoaded.
        if (!Host.runUntil(() -> printer.done || printer.ready)) return;
        AASNativeAdData data = nativeAd.getData();
        System.out.println("[native] data: " + data.header + " / " + data.detail + " / " + data.callToAction + " -> " + data.clickUrl);

        // The app's own layout for the native ad; the SDK is only told which of these views hold
        // which asset.
        LinearLayout root = new LinearLayout(activity);
        TextView title = addView(root, new TextView(activity));
        TextView description = addView(root, new TextView(activity));
        TextView callToAction = addView(root, new TextView(activity));
        ImageView icon = addView(root, new ImageView(activity));
        ImageView image = addView(root, new ImageView(activity));
        ImageView sound = addView(root, new ImageView(activity));
        title.setText(data.header);
        description.setText(data.detail);
        callToAction.setText(data.callToAction);
        // getFile maps the asset URL to the same cache file that downloadFile writes. If that file
        // is missing, decodeFile yields null and the view stays empty.
        icon.setImageBitmap(BitmapFactory.decodeFile(AASUtil.getFile(activity, data.iconUrl).getPath()));
        image.setImageBitmap(BitmapFactory.decodeFile(AASUtil.getFile(activity, data.imageUrl).getPath()));
        nativeAd.setTitle(title);
        nativeAd.setDescription(description);
        nativeAd.setCallToAction(callToAction);
        nativeAd.setIconImageView(icon);
        nativeAd.setMediaView(image);
        nativeAd.setSoundIcon(sound);
        // The ids given by addView let the SDK find the clickable views inside root; all six of
        // them, the sound icon included, take clicks.
        nativeAd.setClickableViews(new int[]{title.getId(), description.getId(), callToAction.getId(), icon.getId(), image.getId(), sound.getId()});
        // render wraps root in the view that goes on screen; root is detached from any earlier
        // parent first.
        screen.addView(nativeAd.render(root));
        Host.runUntil(() -> printer.shown);
        title.performClick();
        sound.performClick();
        // Reads the mute state after the sound icon's click, so it shows whether that click
        // toggled it.
        System.out.println("[native] sound " + (nativeAd.isVideoSoundMuted() ? "off" : "on"));
        nativeAd.destroy();
    }

    private void showRewarded(Activity activity) {
        AASFullScreenAd rewarded = new AASFullScreenAd(activity, "rewarded", "wonder-rewarded");
        Printer printer = new Printer("rewarded");
        rewarded.setAdListener(printer);
        rewarded.load();
        if (!Host.runUntil(() -> printer.done || rewarded.isLoaded())) return;
        rewarded.show();
        // The host opens the activity that the SDK started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The rewarded ad's container is shown by the activity built here, from the intent that
        // show() tried to start.
        Activity fullScreen = Robolectric.buildActivity(AASFullscreenActivity.class, intent).setup().get();
        // Closing reports complete and then dismiss for this ad, and finishes the activity.
        fullScreen.findViewById(R.id.aas_close_button).performClick();
        rewarded.destroy();
    }

    /**
     * Gives the view a fresh id, adds it to the parent at a fixed 120x60 px and returns it typed
     * as passed, so calls can be chained.
     */
    private static <T extends View> T addView(ViewGroup parent, T view) {
        view.setId(View.generateViewId());
        parent.addView(view, new ViewGroup.LayoutParams(120, 60));
        return view;
    }

    /**
     * One per ad: it prints each callback with the ad's name and keeps the flags that the runUntil
     * conditions read.
     */
    private static class Printer implements AASAd.BannerAdListener, AASAd.FullScreenAdListener {
        private final String name;
        /**
         * ready comes from onReady and shown from onShow; done is set by any end state: failed
         * load, dismiss or failed show.
         */
        boolean ready, shown, done;

        Printer(String name) {
            this.name = name;
        }

        private void print(String callback) {
            System.out.println("[" + name + "] " + callback);
        }

        @Override
        public void onShow() {
            shown = true;
            print("onShow");
        }

        @Override
        public void onClick() {
            print("onClick");
        }

        @Override
        public void onReady() {
            ready = true;
            print("onReady");
        }

        @Override
        public void onFailToLoad(AASError error) {
            done = true;
            print("onFailToLoad " + error.errorCode + " " + error.message);
        }

        @Override
        public void onDismiss() {
            done = true;
            print("onDismiss");
        }

        @Override
        public void onComplete() {
            print("onComplete");
        }

        @Override
        public void onFailToShow() {
            done = true;
            print("onFailToShow");
        }
    }
}
