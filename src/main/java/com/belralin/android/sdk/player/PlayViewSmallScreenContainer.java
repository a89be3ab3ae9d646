/*
 * Sizes its first child, the player view, to the full available width and a 16:9 height, and takes
 * that same size itself.
 */
package com.belralin.android.sdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PlayViewSmallScreenContainer extends FrameLayout {
    public PlayViewSmallScreenContainer(Context context) {
        super(context);
    }

    public PlayViewSmallScreenContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayViewSmallScreenContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only the width spec's size is read and the height spec is ignored, so the height always
     * follows the width: a 1080 px width gives (int) (1080 * 9 / 16f) = 607 px. Only child 0 is
     * measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // 16:9 比例
        int measuredHeight = (int) (measuredWidth * 9 / 16f);
        View playerView = getChildAt(0);
        if (playerView != null) {
            playerView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
