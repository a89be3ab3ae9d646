/*
 * Adds only the three standard view constructors, chained to the three-argument one. All display
 * behaviour comes from BaseLinearLayoutCard.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.AttributeSet;

public class VideoListHeader extends BaseLinearLayoutCard implements IDisplayInternal {

    public VideoListHeader(Context context) {
        this(context, null);
    }

    public VideoListHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoListHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
