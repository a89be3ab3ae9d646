package com.miui.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view the {@link Wave} layers are drawn for; they read its size.
 */
public class WaveView extends View {
    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
