// Stand-in for the MoPub SDK's static native ad renderer (no ad service here, so nothing to render).
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
