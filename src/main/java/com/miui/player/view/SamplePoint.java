package com.miui.player.view;

import android.graphics.Point;

/**
 * A point of a {@link Wave}: its place in the view and its signed amplitude.
 */
final class SamplePoint extends Point {
    int amplitude;

    SamplePoint(int amplitude, int x, int y) {
        super(x, y);
        this.amplitude = amplitude;
    }
}
