/*
 * Subclasses the Appnext API so that every ad it creates through createAd is an
 * AppnextMoPubNative, which returns its own getTID value.
 */
package com.mopub.nativeads;

import android.content.Context;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.core.Ad;

class AppnextMoPubAPI extends AppnextAPI {
    AppnextMoPubAPI(Context context, String placementID) {
        super(context, placementID);
    }

    /**
     * Method creating AppnextMoPubNative
     */
    @Override
    protected Ad createAd(Context context, String id) {
        return new AppnextMoPubNative(context, id);
    }
}
