/*
 * Root card wrapping a tab group view: after inflation it turns on bold selected tabs, and on bind
 * it passes the same item, position and bundle to the tab group once the root card has bound them.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;

public class LocalTabGroupCard extends RootCard {
    @BindView(R.id.tab_group)
    TabGroupCard mTabGroup;

    public LocalTabGroupCard(Context context) {
        this(context, null);
    }

    public LocalTabGroupCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalTabGroupCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTabGroup.setBoldSelected(true);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle bundle) {
        super.onBindItem(item, position, bundle);
        // The tab group receives the whole item, not one of its children.
        mTabGroup.bindItem(item, position, bundle);
    }
}
