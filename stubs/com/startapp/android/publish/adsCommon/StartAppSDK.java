// Stand-in for the StartApp ad SDK (no ad service here: it shows no ads).
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean returnAds) {
    }

    public static void enableReturnAds(boolean enable) {
    }
}
