/*
 * Image view that scales its drawable uniformly through an image matrix so that it covers the area
 * inside the padding. The matrix only scales and never translates, so the image stays anchored at
 * the top-left and any overflow is cut off at the right or the bottom. The matrix is recomputed
 * both when the frame is set and after layout, so the scale follows any size change.
 */
package com.sydavo.application;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TopCropImageView extends AppCompatImageView {
    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // This runs before super.setFrame, so getWidth and getHeight still give the old frame
        // here; the recompute in onLayout then applies the new size.
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void recomputeImgMatrix() {
        // With no image set yet there is nothing to scale.
        if (getDrawable() == null) {
            return;
        }
        final Matrix matrix = getImageMatrix();
        float scale;
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int drawableWidth = getDrawable().getIntrinsicWidth();
        final int drawableHeight = getDrawable().getIntrinsicHeight();

        // Cross-multiplying compares the two aspect ratios without dividing. For a 400x200
        // drawable in a 100x100 view, 400*100 > 200*100, so the scale is 100/200 = 0.5: the image
        // is drawn at 200x100 and its right half is cropped.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = (float) viewHeight / drawableHeight;
        } else {
            scale = (float) viewWidth / drawableWidth;
        }

        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }
}
