/*
 * Paints nothing and reports itself transparent, so it can fill a layer slot; ColorSwitchDrawable
 * expects one as its first layer.
 */
package com.xiaomi.music.widget.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws nothing; holds a layer's place.
 */
public class EmptyDrawable extends Drawable {

    public static Drawable newDrawable() {
        return new EmptyDrawable();
    }

    @Override
    public void draw(Canvas canvas) {
    }

    /**
     * Alpha and colour filter are ignored because nothing is drawn.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
