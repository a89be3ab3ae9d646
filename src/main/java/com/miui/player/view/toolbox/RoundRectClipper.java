/*
 * Wraps another Drawer so that its output is clipped to a rounded rectangle covering the whole
 * canvas; a radius under 1 or an API level up to KitKat skips the clip and draws directly.
 */
package com.miui.player.view.toolbox;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

public class RoundRectClipper implements Drawer {
    private final float mCornerRadii;
    private final Path mRoundPath = new Path();
    private final RectF mRoundRect = new RectF();

    private final Drawer mDrawer;

    public RoundRectClipper(Drawer drawer, float cornerRadii) {
        mCornerRadii = cornerRadii;
        mDrawer = drawer;
    }

    @Override
    public void draw(Canvas canvas) {
        //corner radius below 1, no clipping
        if (mCornerRadii < 1f) {
            mDrawer.draw(canvas);
            return;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            mDrawer.draw(canvas);
            return;
        }
        // Saving before clipping lets the restore at the end drop the rounded clip again, so
        // drawing done after this call is not clipped.
        canvas.save(Canvas.CLIP_SAVE_FLAG);

        // The path and rectangle are reused on every draw, so the path must be reset before the
        // new rounded rectangle is added.
        mRoundPath.reset();
        mRoundRect.left = 0f;
        mRoundRect.top = 0f;
        mRoundRect.right = canvas.getWidth();
        mRoundRect.bottom = canvas.getHeight();
        mRoundPath.addRoundRect(mRoundRect, mCornerRadii, mCornerRadii, Path.Direction.CW);
        canvas.clipPath(mRoundPath, Region.Op.INTERSECT);
        mDrawer.draw(canvas);
        canvas.restore();
    }
}
