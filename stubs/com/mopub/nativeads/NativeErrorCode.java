// Stand-in for the MoPub SDK's native ad error codes.
package com.mopub.nativeads;

public enum NativeErrorCode {
    UNSPECIFIED,
    NETWORK_NO_FILL,
    CONNECTION_ERROR,
    INVALID_RESPONSE,
    NATIVE_ADAPTER_CONFIGURATION_ERROR
}
