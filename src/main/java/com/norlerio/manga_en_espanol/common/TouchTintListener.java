/*
 * Gives pressed feedback on touch: image views get a grey tint on press that turns fully
 * transparent on release or cancel, and other views drop to 70 percent opacity and then return to
 * full.
 */
package com.norlerio.manga_en_espanol.common;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class TouchTintListener implements View.OnTouchListener {
    /**
     * Same grey as dimTint but with alpha 0, so setting it on release clears the visible tint.
     */
    private static final int transparentTint = Color.argb(0, 185, 185, 185);
    private static final int dimTint = Color.argb(155, 185, 185, 185);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view instanceof ImageButton) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageButton) view).setColorFilter(dimTint);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ((ImageButton) view).setColorFilter(transparentTint);
            }
        } else if (view instanceof ImageView) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageView) view).setColorFilter(dimTint);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ((ImageView) view).setColorFilter(transparentTint);
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.7f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setAlpha(1.0f);
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click and press handling
        // still runs.
        return false;
    }
}
