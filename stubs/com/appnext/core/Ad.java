// Stand-in for the Appnext SDK's Ad: one ad unit of a placement, named by its traffic id (TID).
package com.appnext.core;

import android.content.Context;

public abstract class Ad {
    protected final Context context;
    protected final String placementID;

    protected Ad(Context context, String placementID) {
        this.context = context;
        this.placementID = placementID;
    }

    public abstract String getTID();
}
