// Stand-in for the Appnext SDK's Ad: one ad unit of a placement, named by its traffic id (TID).
package com.appnext.core;

import android.content.Context;

public abstract class Ad {
    protected Ad(Context context, String placementID) {
    }

    public abstract String getTID();
}
