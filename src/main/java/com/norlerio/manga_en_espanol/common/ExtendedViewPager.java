/*
 * A ViewPager whose canScroll asks a TouchImageView child whether it can still pan horizontally,
 * so a zoomed image scrolls before the pager changes pages. Other views keep ViewPager's default
 * check.
 */
package com.norlerio.manga_en_espanol.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Lets a zoomed TouchImageView pan before the pager takes the swipe.
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // A true result makes the pager leave the drag to the image instead of turning the
            // page.
            return ((TouchImageView) v).canPanHorizontally(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }

    }
}
