// Stand-in for the MoPub SDK's ad request parameters (none are set by the app).
package com.mopub.nativeads;

public class RequestParameters {
    public static class Builder {
        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
