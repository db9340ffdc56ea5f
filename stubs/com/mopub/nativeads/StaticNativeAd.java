// Stand-in for the MoPub SDK's StaticNativeAd: the fields of one native ad and its impression and
// click hooks.
package com.mopub.nativeads;

import android.view.View;

public abstract class StaticNativeAd {
    private String title;
    private String text;
    private Double starRating;
    private String iconImageUrl;
    private String mainImageUrl;
    private String privacyInformationIconClickThroughUrl;
    private boolean impressionRecorded;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public void setPrivacyInformationIconClickThroughUrl(String url) {
        privacyInformationIconClickThroughUrl = url;
    }

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    public void setImpressionRecorded() {
        impressionRecorded = true;
    }

    // The SDK would report these to its ad server; there is none here.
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
