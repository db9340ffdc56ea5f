// Stand-in for the Appnext SDK's AppnextAPI. There is no ad service here: a load builds the ad unit
// as the SDK does, then answers the listener with onError("No ads").
package com.appnext.appnextsdk.API;

import android.content.Context;

import com.appnext.core.Ad;

import java.util.ArrayList;

public class AppnextAPI {
    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }

    public interface OnAdOpened {
        void storeOpened();

        void onError(String error);
    }

    private final Context context;
    private final String placementID;
    private AppnextAdListener adListener;

    public AppnextAPI(Context context, String placementID) {
        this.context = context;
        this.placementID = placementID;
    }

    protected Ad createAd(Context context, String id) {
        return new Native(context, id);
    }

    public void setAdListener(AppnextAdListener listener) {
        adListener = listener;
    }

    // No ad opens the store here.
    public void setOnAdOpenedListener(OnAdOpened listener) {
    }

    public void setCreativeType(String creativeType) {
    }

    public void loadAds(AppnextAdRequest request) {
        createAd(context, placementID);
        if (adListener != null) adListener.onError("No ads");
    }

    // Impressions and clicks go to the ad service, which is not here.
    public void adImpression(AppnextAd ad) {
    }

    public void adClicked(AppnextAd ad) {
    }

    public void finish() {
        adListener = null;
    }
}
