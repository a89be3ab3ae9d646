package com.miui.player.view;

/**
 * A point of a {@link Wave}: its signed amplitude and its place in the view.
 */
final class SamplePoint {
    int amplitude;
    int x;
    int y;

    SamplePoint(int amplitude, int x, int y) {
        this.amplitude = amplitude;
        this.x = x;
        this.y = y;
    }
}
