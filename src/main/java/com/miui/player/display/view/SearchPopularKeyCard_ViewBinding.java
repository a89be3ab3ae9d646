/*
 * Looks up SearchPopularKeyCard's line wrap view after the base card's bindings and clears it
 * again on unbind. The one-argument constructor searches the card itself for the view.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.LineWrapLayout;

public class SearchPopularKeyCard_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
    private SearchPopularKeyCard target;

    public SearchPopularKeyCard_ViewBinding(SearchPopularKeyCard target) {
        this(target, target);
    }

    public SearchPopularKeyCard_ViewBinding(SearchPopularKeyCard target, View source) {
        super(target, source);
        this.target = target;

        // Throws if the source has no line_wrap view or that view is not a LineWrapLayout.
        target.mLineWrap = Utils.findRequiredViewAsType(source, R.id.line_wrap, "field 'mLineWrap'", LineWrapLayout.class);
    }

    @Override
    public void unbind() {
        SearchPopularKeyCard target = this.target;
        // target is nulled on the first unbind, so any later unbind call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLineWrap = null;

        super.unbind();
    }
}
