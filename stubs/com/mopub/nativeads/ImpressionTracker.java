// Stand-in for the MoPub SDK's ImpressionTracker: once a tracked view is shown, its ad records the
// impression, once.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public class ImpressionTracker {
    private final Map<View, StaticNativeAd> trackedViews = new WeakHashMap<>();

    public ImpressionTracker(Context context) {
    }

    public void addView(final View view, StaticNativeAd ad) {
        trackedViews.put(view, ad);
        view.post(new Runnable() {
            @Override
            public void run() {
                StaticNativeAd tracked = trackedViews.get(view);
                if (tracked != null && view.isShown() && !tracked.isImpressionRecorded()) {
                    tracked.recordImpression(view);
                }
            }
        });
    }

    public void removeView(View view) {
        trackedViews.remove(view);
    }
}
