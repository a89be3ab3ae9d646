package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;

/**
 * Page of filter choices that LoaderContainer lays over its list (ui type "filter"). Its children,
 * usually one loader_container on the filter's url, are stacked top to bottom below the item's
 * client-side top padding. It takes the touches on it, so the list below gets none.
 */
public class FilterView extends LinearLayoutContainer {

    public FilterView(Context context) {
        this(context, null);
    }

    public FilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setClickable(true);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle args) {
        super.onBindItem(item, position, args);
        setPaddingRelative(getPaddingStart(), item.uiType.getClientSidePaddingTop(), getPaddingEnd(),
                getPaddingBottom());
    }
}
