/*
 * Checks that AASSdk initialises only with a UUID-shaped app id, that it reports each result to
 * its listener, and that stored preferences survive re-initialising with the same id but are
 * replaced when the id changes. The stored GUID serves as the marker for the stored preferences.
 */
package prinerel.sdk.aasads.core;

import prinerel.sdk.aasads.sdk.AASSdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AASConfigurationTest {
    /**
     * Shared by every initialize call in a test, so it keeps the order of the outcomes.
     */
    private final List<String> calls = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    private void initialize(String appId) {
        AASSdk.getInstance().initialize(new AASSdk.AASSettings(context, appId, "user-1", null), new AASSdk.AASSdkListener() {
            @Override
            public void onInitialized() {
                calls.add("onInitialized");
            }

            @Override
            public void onFail() {
                calls.add("onFail");
            }
        });
    }

    @Test
    public void initialisesWithUuidOnlyAndClearsPreferencesOnAppIdChange() {
        initialize("6f1c2a9e-8b7d-4e21-9a5c-0d6e7f8a9b10");
        assertTrue(AASSdk.getInstance().isInitialised());
        assertEquals(context, AASSdk.getInstance().getContext());
        String guid = AASPreferences.getInstance(context).getGUID();
        initialize("6f1c2a9e-8b7d-4e21-9a5c-0d6e7f8a9b10");
        assertEquals("the same id keeps the stored preferences", guid, AASPreferences.getInstance(context).getGUID());

        // A different app id should clear the stored preferences, so a new GUID appears.
        initialize("0b5e4c1d-2f3a-4b5c-8d7e-6f5a4b3c2d1e");
        assertNotEquals(guid, AASPreferences.getInstance(context).getGUID());

        // The last group has 11 hex digits instead of 12, so the id is not a UUID; the
        // configuration that replaces the valid one leaves the SDK uninitialised.
        initialize("6f1c2a9e-8b7d-4e21-9a5c-0d6e7f8a9b1");
        assertFalse(AASSdk.getInstance().isInitialised());
        assertEquals(List.of("onInitialized", "onInitialized", "onInitialized", "onFail"), calls);
    }
}
