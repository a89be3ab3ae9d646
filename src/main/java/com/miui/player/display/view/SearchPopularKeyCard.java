/*
 * Shows an optional title above a LineWrapLayout of child displays. onBindItem reconciles the
 * layout's existing child views against the item's children: it rebinds the views it can reuse,
 * removes extra ones and creates missing ones through DisplayFactory, so views are not rebuilt on
 * every bind.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.view.LineWrapLayout;

public class SearchPopularKeyCard extends BaseLinearLayoutCard {
    public SearchPopularKeyCard(Context context) {
        this(context, null);
    }

    public SearchPopularKeyCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchPopularKeyCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @BindView(R.id.line_wrap)
    LineWrapLayout mLineWrap;

    @Override
    public void onBindItem(DisplayItem item, int index, Bundle bundle) {
        super.onBindItem(item, index, bundle);
        boolean hasTitle = !TextUtils.isEmpty(item.title);
        mTitle.setVisibility(hasTitle ? VISIBLE : GONE);
        // With a title, the wrap gets side padding and a bottom gap but no top padding. Without a
        // title, it gets only top padding.
        int paddingTitle = hasTitle ? getResources().getDimensionPixelOffset(R.dimen.display_padding) : 0;
        int paddingNonTitle = hasTitle ? 0 : getResources().getDimensionPixelOffset(R.dimen.display_padding);
        int paddingBottom = hasTitle ? getResources().getDimensionPixelOffset(R.dimen.hot_word_card_padding_bottom) : 0;
        mLineWrap.setPadding(paddingTitle, paddingNonTitle, paddingTitle, paddingBottom);
        // With no children, every view is removed and binding stops here.
        int count = item != null && item.children != null ? item.children.size() : 0;
        if (count == 0) {
            mLineWrap.removeAllViews();
            return;
        }
        int childCount = mLineWrap.getChildCount();
        // Reuses as many existing views as there are children, for example 5 views and 3 children
        // rebind views 0 to 2 with children 0 to 2.
        int bindCount = Math.min(childCount, count);
        for (int i = 0; i < bindCount; i++) {
            View child = mLineWrap.getChildAt(i);
            DisplayItem childItem = item.children.get(i);
            ((IDisplay)child).bindItem(childItem, i, bundle);
        }
        if (count < childCount) {
            // Removes from the end backwards so each remaining index stays valid, for example 5
            // views and 3 children remove position 4 and then position 3.
            for (int i = childCount - 1; i >= count; i--) {
                mLineWrap.removeViewAt(i);
            }
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Creates views only for children beyond the existing ones, each by its UI type id,
            // for example 2 views and 4 children add views for children 2 and 3.
            for (int i = childCount; i < count; i++) {
                DisplayItem childItem = item.children.get(i);
                View child = DisplayFactory.create(inflater, mLineWrap, childItem.uiType.getTypeId(), getDisplayContext());
                ((IDisplay)child).bindItem(childItem, i, bundle);
                mLineWrap.addView(child);
            }
        }
    }
}
