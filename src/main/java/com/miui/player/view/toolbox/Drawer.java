package com.miui.player.view.toolbox;

import android.graphics.Canvas;

/**
 * One step of a view's drawing; steps wrap one another to clip or decorate what the inner step
 * draws.
 */
public interface Drawer {
    void draw(Canvas canvas);
}
