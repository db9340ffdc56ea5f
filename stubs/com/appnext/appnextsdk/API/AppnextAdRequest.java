// Stand-in for the Appnext SDK's ad request: category, postback and how many ads to ask for. No
// ad service reads it here.
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {
    public AppnextAdRequest setCategory(String category) {
        return this;
    }

    public AppnextAdRequest setPostback(String postback) {
        return this;
    }

    public AppnextAdRequest setCount(int count) {
        return this;
    }
}
