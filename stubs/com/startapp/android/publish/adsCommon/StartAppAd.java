// Stand-in for the StartApp ad SDK's StartAppAd (no ad service here: no splash ad is shown).
package com.startapp.android.publish.adsCommon;

public class StartAppAd {
    public static void disableSplash() {
    }
}
