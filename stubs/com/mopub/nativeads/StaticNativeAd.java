// Stand-in for the MoPub SDK's StaticNativeAd: one native ad, its impression and click hooks. The
// SDK would render its texts and images and report to its ad server; neither is here.
package com.mopub.nativeads;

import android.view.View;

public abstract class StaticNativeAd {
    private boolean impressionRecorded;

    public void setTitle(String title) {
    }

    public void setText(String text) {
    }

    public void setStarRating(Double starRating) {
    }

    public void setIconImageUrl(String iconImageUrl) {
    }

    public void setMainImageUrl(String mainImageUrl) {
    }

    public void setPrivacyInformationIconClickThroughUrl(String url) {
    }

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    public void setImpressionRecorded() {
        impressionRecorded = true;
    }

    protected void notifyAdImpressed() {
    }

    protected void notifyAdClicked() {
    }

    public void prepare(View view) {
    }

    public void clear(View view) {
    }

    public void destroy() {
    }

    public void recordImpression(View view) {
    }

    public void handleClick(View view) {
    }
}
