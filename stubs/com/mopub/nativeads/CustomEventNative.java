// Stand-in for the MoPub SDK's CustomEventNative: the SDK (the host) calls loadNativeAd on a
// network adapter and hears back through the listener.
package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventNative {
    public interface CustomEventNativeListener {
        void onNativeAdLoaded(StaticNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }

    protected abstract void loadNativeAd(Context context,
                                         CustomEventNativeListener customEventNativeListener,
                                         Map<String, Object> localExtras,
                                         Map<String, String> serverExtras);
}
