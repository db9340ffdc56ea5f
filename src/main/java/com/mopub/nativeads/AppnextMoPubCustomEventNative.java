/*
 * Loads one Appnext native ad for a MoPub custom event. It checks that the server extras carry a
 * non-empty placement id, builds an AppnextMoPubAPI for that id, and registers its listeners. It
 * then requests ads using the creative type, category and postback from the same extras. Outcomes
 * reach MoPub only through the CustomEventNativeListener. The first loaded ad is wrapped in an
 * AppnextMoPubCustomNativeAd with impression tracking on, and Appnext error messages are mapped to
 * NativeErrorCode values. Exceptions thrown while the request is being set up are also reported as
 * failures.
 */
package com.mopub.nativeads;

import android.content.Context;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;

import java.util.ArrayList;
import java.util.Map;

class AppnextMoPubCustomEventNative extends CustomEventNative {
    /**
     * Keys read from serverExtras. Only the placement id is checked; the other three are passed on
     * as they are, even when absent from the map.
     */
    private static final String PLACEMENT_ID_KEY = "AppnextPlacementId";
    private static final String CREATIVE_TYPE_KEY = "AppnextCreativeType";
    private static final String CATEGORIES_KEY = "AppnextCategories";
    private static final String POSTBACK_KEY = "AppnextPostback";

    @Override
    protected void loadNativeAd(
            final Context context,
            final CustomEventNativeListener customEventNativeListener,
            final Map<String, Object> localExtras,
            final Map<String, String> serverExtras) {

        try {
            // A null serverExtras map throws inside extrasAreValid and reaches the final catch, so
            // it is reported as UNSPECIFIED rather than as a configuration error.
            if (!extrasAreValid(serverExtras)) {
                customEventNativeListener.onNativeAdFailed(
                        NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            final AppnextMoPubAPI api = new AppnextMoPubAPI(context, placementId);
            // The click handler and impression tracker are created fresh for each load and handed
            // to the ad, which uses them in prepare and clear.
            final NativeClickHandler nativeClickHandler = new NativeClickHandler(context);
            final ImpressionTracker impressionTracker = new ImpressionTracker(context);

            api.setAdListener(new AppnextAPI.AppnextAdListener() {
                @Override
                public void onAdsLoaded(ArrayList<AppnextAd> arrayList) {
                    // One load answers once: the first returned ad is delivered with impression
                    // tracking on, and a null or empty list is a failure with no fill.
                    if (arrayList != null && !arrayList.isEmpty()) {
                        AppnextAd ad = arrayList.get(0);
                        AppnextMoPubCustomNativeAd appnextAdapter = new AppnextMoPubCustomNativeAd(
                                impressionTracker,
                                nativeClickHandler,
                                ad,
                                placementId,
                                true);

                        customEventNativeListener.onNativeAdLoaded(appnextAdapter);
                    } else {
                        customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                    }
                }

                @Override
                public void onError(String s) {
                    NativeErrorCode errorCode = NativeErrorCode.UNSPECIFIED;
                    try{
                        // Only the three exact messages are mapped. For example, "No internet
                        // connection" gives CONNECTION_ERROR, while any other text keeps
                        // UNSPECIFIED. A null message makes the string switch throw; the exception
                        // is caught, so the failure is still reported as UNSPECIFIED.
                        switch (s) {
                            case "No ads":
                                errorCode = NativeErrorCode.NETWORK_NO_FILL;
                                break;
                            case "No internet connection":
                                errorCode = NativeErrorCode.CONNECTION_ERROR;
                                break;
                            case "Failed parsing response":
                                errorCode = NativeErrorCode.INVALID_RESPONSE;
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    customEventNativeListener.onNativeAdFailed(errorCode);
                }
            });

            // Both handlers are empty, so a store opening and its errors send nothing back to
            // MoPub.
            api.setOnAdOpenedListener(new AppnextAPI.OnAdOpened() {
                @Override
                public void storeOpened() {
                }

                @Override
                public void onError(String s) {
                }
            });

            try{
                // Any exception from setCreativeType, such as one caused by a missing value, is
                // swallowed and loading continues.
                api.setCreativeType(serverExtras.get(CREATIVE_TYPE_KEY));
            } catch (Exception e){}

            AppnextAdRequest request = new AppnextAdRequest();
            // The request asks for a count of 100, while onAdsLoaded uses only the ad at index 0.
            request.setCategory(serverExtras.get(CATEGORIES_KEY))
                    .setPostback(serverExtras.get(POSTBACK_KEY))
                    .setCount(100);

            // Both listeners are registered before this call so that its results reach them.
            api.loadAds(request);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException anywhere in setup counts as a configuration error; every
            // other exception falls to UNSPECIFIED below.
            customEventNativeListener.onNativeAdFailed(
                    NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        } catch (Exception e) {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
        }
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        // True only for a non-null id of length above zero; an id made only of spaces still
        // passes.
        final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        return (placementId != null && placementId.length() > 0);
    }
}
