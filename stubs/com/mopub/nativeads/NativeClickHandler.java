// Stand-in for the MoPub SDK's NativeClickHandler: a tap on the ad's view goes to the ad.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

public class NativeClickHandler {
    public NativeClickHandler(Context context) {
    }

    public void setOnClickListener(View view, final StaticNativeAd ad) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.handleClick(v);
            }
        });
    }

    public void clearOnClickListener(View view) {
        view.setOnClickListener(null);
    }
}
