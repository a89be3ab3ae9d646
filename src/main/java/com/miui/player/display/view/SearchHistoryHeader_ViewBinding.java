/*
 * A ButterKnife binder that adds the clear-all view to the bindings of its base card binder and
 * clears it before the base bindings on unbind.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;

public class SearchHistoryHeader_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
    private SearchHistoryHeader target;

    public SearchHistoryHeader_ViewBinding(SearchHistoryHeader target) {
        this(target, target);
    }

    public SearchHistoryHeader_ViewBinding(SearchHistoryHeader target, View source) {
        // The base binder runs first, so its fields are bound before the clear-all view is looked
        // up.
        super(target, source);
        this.target = target;

        target.mClearAll = Utils.findRequiredView(source, R.id.search_history_clear_all, "field 'mClearAll'");
    }

    @Override
    public void unbind() {
        SearchHistoryHeader target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mClearAll = null;

        // This card's field is cleared first, then the base class clears its own; a second unbind
        // throws before anything is cleared.
        super.unbind();
    }
}
