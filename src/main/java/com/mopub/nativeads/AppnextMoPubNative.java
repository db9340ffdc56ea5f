/*
 * Appnext Native ad produced by AppnextMoPubAPI.createAd; its only change is that getTID returns
 * the fixed TID constant.
 */
package com.mopub.nativeads;

import android.content.Context;

import com.appnext.appnextsdk.API.Native;

class AppnextMoPubNative extends Native {
    private final static String TID = "MoPub_NASDK";

    AppnextMoPubNative(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    public String getTID() {
        return TID;
    }

}
