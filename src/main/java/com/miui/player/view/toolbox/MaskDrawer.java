package com.miui.player.view.toolbox;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Draws the inner drawer, then the mask over the whole canvas.
 */
public class MaskDrawer implements Drawer {
    private final Drawer mDrawer;
    private final Drawable mMask;

    public MaskDrawer(Drawer drawer, Drawable mask) {
        mDrawer = drawer;
        mMask = mask;
    }

    @Override
    public void draw(Canvas canvas) {
        mDrawer.draw(canvas);
        mMask.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mMask.draw(canvas);
    }
}
