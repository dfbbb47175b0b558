/*
 * Base class for the ad tests: one local AdServer per test class, and before each test an
 * initialised AASSdk, the aas.server property pointing at the server, and an Activity whose
 * content is an empty FrameLayout. Recorder turns each listener callback into a name in a list, so
 * tests compare the order of callbacks with a single assertEquals.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.sdk.AASSdk;

import android.app.Activity;
import android.widget.FrameLayout;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/**
 * Ad tests run against the ad server's stand-in, with the SDK initialised and an Activity on
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTestBase {
    /**
     * The same UUID-shaped id that AASConfigurationTest initialises with first; banner tests also
     * look for it in the request URI.
     */
    static final String APP_ID = "6f1c2a9e-8b7d-4e21-9a5c-0d6e7f8a9b10";
    /**
     * Static, so every test in a class uses one server and its request list keeps growing across
     * them.
     */
    static AdServer server;
    Activity activity;
    FrameLayout screen;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; address() reports the one it chose.
        server = new AdServer(0, Paths.get("stubs")).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Set before each test because a test may point it elsewhere, as the banner failure test
        // does.
        System.setProperty("aas.server", server.address());
        // Re-initialising each test undoes a failed initialisation left by an earlier test.
        AASSdk.getInstance().initialize(new AASSdk.AASSettings(RuntimeEnvironment.getApplication(), APP_ID, "user-1", "idfa-1"), null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        // Ad views are attached to this layout so that they sit in a visible window.
        activity.setContentView(screen);
    }

    /** Records each callback's name; a failure to load with its message. */
    static class Recorder implements AASAd.BannerAdListener, AASAd.FullScreenAdListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onShow() {
            calls.add("onShow");
        }

        @Override
        public void onClick() {
            calls.add("onClick");
        }

        @Override
        public void onReady() {
            calls.add("onReady");
        }

        @Override
        public void onFailToLoad(AASError error) {
            // The message is kept so that tests can tell one failure from another.
            calls.add("onFailToLoad: " + error.message);
        }

        @Override
        public void onDismiss() {
            calls.add("onDismiss");
        }

        @Override
        public void onComplete() {
            calls.add("onComplete");
        }

        @Override
        public void onFailToShow() {
            calls.add("onFailToShow");
        }
    }
}
