/*
 * Adapts one AppnextAd to MoPub's StaticNativeAd. The constructor copies the title, description,
 * rating and image URLs into the static ad fields. The lifecycle methods then report impressions
 * and clicks back to Appnext. Each click, and each tracked impression, finishes any held
 * AppnextMoPubAPI and creates a new one for the placement; destroy finishes the current one. When
 * trackImpression is true, the ImpressionTracker decides when recordImpression runs. When it is
 * false, prepare reports the impression to MoPub immediately.
 */
package com.mopub.nativeads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;

import com.appnext.appnextsdk.API.AppnextAd;

import java.text.NumberFormat;

class AppnextMoPubCustomNativeAd extends StaticNativeAd {
    /**
     * The only state that changes after construction. It holds the API instance from the latest
     * click or tracked impression, until that instance is replaced or destroyed.
     */
    private AppnextMoPubAPI api;
    private final ImpressionTracker mImpressionTracker;
    private final NativeClickHandler mNativeClickHandler;
    private final AppnextAd ad;
    private final String placementID;
    private final boolean trackImpression;

    @SuppressLint("LongLogTag")
    AppnextMoPubCustomNativeAd(ImpressionTracker impressionTracker,
                               NativeClickHandler nativeClickHandler,
                               AppnextAd ad,
                               String placementID,
                               boolean trackImpression) {

        mImpressionTracker = impressionTracker;
        mNativeClickHandler = nativeClickHandler;
        this.ad = ad;
        this.placementID = placementID;
        this.trackImpression = trackImpression;

        setTitle(ad.getAdTitle());
        setText(ad.getAdDescription());

        try {
            // The rating is parsed with the default locale's NumberFormat. A null or non-numeric
            // rating throws; the error is logged and the star rating stays unset.
            setStarRating(NumberFormat.getInstance().parse(ad.getStoreRating()).doubleValue());
        } catch (Exception e) {
            Log.e("AppnextMoPubCustomNativeAd", "Store Rating not number");
        }

        setIconImageUrl(ad.getImageURL());
        setMainImageUrl(ad.getWideImageURL());

        // Privacy
        setPrivacyInformationIconClickThroughUrl("https://www.appnext.com/policy.html");
    }

    @Override
    public void prepare(View view) {
        // Tracked ads wait for the tracker to call recordImpression. Untracked ads count as
        // impressed as soon as they are prepared.
        if (trackImpression) {
            mImpressionTracker.addView(view, this);
        } else {
            // This guard limits the untracked path to one notifyAdImpressed, even if prepare runs
            // again for another view.
            if (!isImpressionRecorded()) {
                setImpressionRecorded();
                notifyAdImpressed();
            }
        }
        // The click listener is set in both branches. clear, however, removes the view from the
        // tracker only in the tracked case, matching prepare.
        mNativeClickHandler.setOnClickListener(view, this);
    }

    @Override
    public void clear(View view) {
        if (trackImpression) {
            mImpressionTracker.removeView(view);
        }
        mNativeClickHandler.clearOnClickListener(view);
    }

    @Override
    public void destroy() {
        if (api != null) {
            api.finish();
            api = null;
        }
    }

    @Override
    public void handleClick(View view) {
        // The previous instance is finished before it is replaced, so at most one instance is held
        // at a time.
        if (api != null) {
            api.finish();
            api = null;
        }
        notifyAdClicked();

        Context context;
        // Prefers an Activity found by unwrapping the view's context. If none is found, the view's
        // own context is used instead.
        Activity thisActivity = getActivity(view);

        if (thisActivity == null) {
            context = view.getContext();
        } else {
            context = thisActivity;
        }

        api = new AppnextMoPubAPI(context, placementID);
        api.adClicked(ad);
    }

    @Override
    public void recordImpression(View view) {
        // This does nothing for untracked ads, whose impression prepare has already reported.
        if (trackImpression) {
            if (api != null) {
                api.finish();
                api = null;
            }

            api = new AppnextMoPubAPI(view.getContext(), placementID);
            api.adImpression(ad);
            // The ad is marked as recorded before MoPub is notified, the same order used in
            // prepare.
            setImpressionRecorded();
            notifyAdImpressed();
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext. It returns null when the chain
     * reaches a context that is not a wrapper before finding an Activity, for example when
     * starting from an Application.
     */
    private Activity getActivity(View view) {
        Context context = view.getContext();

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }
}
