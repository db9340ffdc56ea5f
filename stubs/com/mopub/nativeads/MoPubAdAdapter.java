// Stand-in for the MoPub SDK's MoPubAdAdapter (no ad service here, so it places no ads): it passes
// the wrapped adapter's rows and its data-set changes through to the ListView unchanged.
package com.mopub.nativeads;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

public class MoPubAdAdapter extends BaseAdapter {
    private final Adapter originalAdapter;

    public MoPubAdAdapter(Context context, Adapter originalAdapter,
                          MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
        this.originalAdapter = originalAdapter;
        originalAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    /**
     * Empty in this stub, so no ad is ever placed and rows stay the wrapped adapter's; MoPub's
     * adapter loads this unit's ads and inserts them among rows.
     */
    public void loadAds(String adUnitId, RequestParameters requestParameters) {
    }

    public void clearAds() {
    }

    @Override
    public int getCount() {
        return originalAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return originalAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return originalAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return originalAdapter.getView(position, convertView, parent);
    }
}
