/*
 * Calls the Appnext native custom event directly with the Robolectric application, empty local
 * extras and varying server extras. Each listener callback is recorded in one of two lists. The
 * single test checks the order of failures: missing or empty placement id, null extras, then a
 * valid placement with a static creative type and no ad.
 */
package com.mopub.nativeads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The MoPub SDK's part: it loads the Appnext custom event with the server extras and listens. */
@RunWith(RobolectricTestRunner.class)
public class AppnextMoPubCustomEventNativeTest {
    /**
     * Failures are kept in call order, so the toString assertion checks their sequence.
     */
    final List<NativeErrorCode> failures = new ArrayList<>();
    final List<StaticNativeAd> loaded = new ArrayList<>();

    final CustomEventNative.CustomEventNativeListener listener = new CustomEventNative.CustomEventNativeListener() {
        @Override
        public void onNativeAdLoaded(StaticNativeAd nativeAd) {
            loaded.add(nativeAd);
        }

        @Override
        public void onNativeAdFailed(NativeErrorCode errorCode) {
            failures.add(errorCode);
        }
    };

    void load(Map<String, String> serverExtras) {
        new AppnextMoPubCustomEventNative().loadNativeAd(RuntimeEnvironment.getApplication(), listener,
                new HashMap<String, Object>(), serverExtras);
    }

    @Test
    public void aMissingPlacementIsAConfigurationErrorAndNoAdsIsNoFill() {
        // One map is changed between calls, so each load sees the map's contents at that moment:
        // empty, an empty id, then a filled id with a creative type.
        Map<String, String> extras = new HashMap<>();
        load(extras);
        extras.put("AppnextPlacementId", "");
        load(extras);
        load(null);
        extras.put("AppnextPlacementId", "placement-1");
        extras.put("AppnextCreativeType", "static");
        load(extras);

        // The asserts run right after the calls, so the test expects every callback to have
        // arrived already and no ad to have loaded.
        assertEquals(0, loaded.size());
        assertEquals("[NATIVE_ADAPTER_CONFIGURATION_ERROR, NATIVE_ADAPTER_CONFIGURATION_ERROR, UNSPECIFIED, NETWORK_NO_FILL]",
                failures.toString());
    }
}
