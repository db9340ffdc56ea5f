// Stand-in for the Appnext SDK's ad request: category, postback and how many ads to ask for.
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {
    private String category;
    private String postback;
    private int count = 1;

    public AppnextAdRequest setCategory(String category) {
        this.category = category;
        return this;
    }

    public AppnextAdRequest setPostback(String postback) {
        this.postback = postback;
        return this;
    }

    public AppnextAdRequest setCount(int count) {
        this.count = count;
        return this;
    }
}
