/*
 * Loader container that adjusts some children by index before the base class sets them up.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;

public class NestingLoaderContainer extends LoaderContainer {
    public NestingLoaderContainer(Context context) {
        super(context);
    }

    public NestingLoaderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestingLoaderContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setupChild(int index, View child) {
        if (index == 5) {
            child.setPaddingRelative(child.getPaddingStart(),
                    getResources().getDimensionPixelSize(R.dimen.nesting_loading_padding_top),
                    child.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.nesting_loading_padding_bottom));
        } else if (index == 4 || index == 3) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.width = 0;
            params.height = 0;
        }
        super.setupChild(index, child);
    }
}
