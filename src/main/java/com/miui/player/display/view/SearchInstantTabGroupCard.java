/*
 * Supplies the tab group for the instant-search card with tabs inflated from a search-specific
 * layout. Each tab gets a background chosen by its position: one for the first tab, one for the
 * last and one for those in between.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;
import com.miui.player.view.TabGroup;

public class SearchInstantTabGroupCard extends TabGroupCard {

    public SearchInstantTabGroupCard(Context context) {
        this(context, null);
    }

    public SearchInstantTabGroupCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchInstantTabGroupCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public TabGroup.TabFactory createTabFactory() {
        return new TabGroup.SimpleTabFactory(getContext(), R.layout.tab_text_search_instant) {
            @Override
            public View createTab(ViewGroup parent, int index, int count, String text, int width) {
                View ret = super.createTab(parent, index, count, text, width);
                // index is tested before count - 1, so a lone tab (count 1) gets the first
                // background. With two tabs, no middle background is used.
                if (index == 0) {
                    ret.setBackgroundResource(R.drawable.tab_bg_first);
                } else if (index == count - 1) {
                    ret.setBackgroundResource(R.drawable.tab_bg_last);
                } else {
                    ret.setBackgroundResource(R.drawable.tab_bg_middle);
                }
                return ret;
            }
        };
    }
}
