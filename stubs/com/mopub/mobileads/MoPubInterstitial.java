// Stand-in for the MoPub SDK's interstitial (no ad service here): a load never fills, so the ad
// never becomes ready and show() shows nothing.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private InterstitialAdListener listener;
    private boolean failed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void load() {
        failed = true;
        if (listener != null) listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
    }

    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
        if (failed && listener != null) listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
    }
}
