/*
 * An ImageView fixed to FIT_XY scaling that also computes an image matrix stretching a bitmap to
 * given dimensions, either the view's current size when a bitmap is set or the sizes passed to
 * adjustMatrix.
 */
package com.miui.player.phone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.xiaomi.music.widget.drawable.DrawableHelper;

public final class ScaleImageView extends ImageView {
    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Sets only the left padding and resets the top, right and bottom padding to 0.
     */
    public void setPaddingLeft(int padding) {
        setPadding(padding, 0, 0, 0);
    }

    public Bitmap getBitmap() {
        return DrawableHelper.getBitmap(getDrawable());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            Matrix matrix = new Matrix();
            // Scales each axis to the view size. A 200x100 bitmap in a 400x300 view gives factors
            // 2.0 and 3.0; before layout the view size is 0, giving factors of 0.
            matrix.postScale((float) getWidth() / bm.getWidth(), (float) getHeight() / bm.getHeight());
            setImageMatrix(matrix);
        }
        if (bm != null) {
            super.setImageBitmap(bm);
        } else {
            // A null bitmap clears the image with a null drawable and leaves the previous matrix
            // in place.
            super.setImageDrawable(null);
        }
    }

    /**
     * Rescales the current bitmap to the given width and height instead of the view size; does
     * nothing when no bitmap is obtained from the drawable.
     */
    public void adjustMatrix(int oldWidth, int oldHeight) {
        Bitmap bm = getBitmap();
        if (bm != null) {
            Matrix matrix = new Matrix();
            matrix.postScale((float) oldWidth / bm.getWidth(), (float) oldHeight / bm.getHeight());
            setImageMatrix(matrix);
        }
    }
}
