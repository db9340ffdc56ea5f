/*
 * RadioButton that also draws an icon from its styled attributes, centered in the view on top of
 * the normal button drawing. The icon follows the button's drawable state and is scaled down,
 * keeping its aspect ratio, only when it is larger than the view.
 */
package com.norlerio.manga_en_espanol.segmented;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.norlerio.manga_en_espanol.R;

public class CenteredRadioImageButton extends RadioButton {

    Drawable icon;

    public CenteredRadioImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CenteredRadioImageButton, 0, 0);

        // The drawable is the second styled attribute
        icon = typedArray.getDrawable(1);
        // The TypedArray is recycled once the drawable has been read.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (icon != null) {
            // Copying the button's state lets a state-list icon show its checked or pressed
            // variant.
            icon.setState(getDrawableState());
            final int bIWidth = icon.getIntrinsicWidth();
            final int bIHeight = icon.getIntrinsicHeight();
            final int width = getWidth();
            final int height = getHeight();
            float scale = 1f;
            // For example, a 200x100 icon in a 100x100 view gets scale min(0.5, 1.0) = 0.5 and is
            // drawn at 100x50. Smaller icons keep their intrinsic size.
            if (bIWidth > width || bIHeight > height)
                scale = Math.min(
                        (float) width / bIWidth,
                        (float) height / bIHeight);

            final int newBIWidth = (int) (bIWidth * scale);
            final int newBIHeight = (int) (bIHeight * scale);
            // Integer halves of the leftover space center the icon. Continuing the example, dx is
            // 0 and dy is 25.
            int dx = (width - newBIWidth) / 2;
            int dy = (height - newBIHeight) / 2;

            icon.setBounds(dx, dy, dx + newBIWidth, dy + newBIHeight);
            icon.draw(canvas);
        }
    }
}
