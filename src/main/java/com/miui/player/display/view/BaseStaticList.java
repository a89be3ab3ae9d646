package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;

/**
 * Single-column list of an item whose children are already at hand, the static counterpart of
 * BaseDynamicList: binding the item shows its children, with no loader.
 */
public class BaseStaticList extends DisplayRecyclerView {

    public BaseStaticList(Context context) {
        this(context, null);
    }

    public BaseStaticList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseStaticList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle state) {
        super.onBindItem(item, position, state);
        setLayoutManager(new LinearLayoutManager(getContext()));
        setUseThickDivider(item.uiType.getParamInt("list_thick_divider") == 1);
    }
}
