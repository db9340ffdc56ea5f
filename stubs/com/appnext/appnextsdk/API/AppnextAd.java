// Stand-in for the Appnext SDK's AppnextAd: the texts and images of one ad.
package com.appnext.appnextsdk.API;

public class AppnextAd {
    private String adTitle;
    private String adDescription;
    private String storeRating;
    private String imageURL;
    private String wideImageURL;

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public String getStoreRating() {
        return storeRating;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getWideImageURL() {
        return wideImageURL;
    }
}
