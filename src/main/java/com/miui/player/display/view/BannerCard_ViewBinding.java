/*
 * Finds the pager and indicator in source by id and assigns them to the card's fields; both
 * lookups are optional, so a layout without them leaves null. unbind clears the two fields and
 * then the base bindings, and a second unbind throws IllegalStateException.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.SeekBarIndicator;
import com.miui.player.view.core.CycleViewPager;

public class BannerCard_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
    private BannerCard target;

    public BannerCard_ViewBinding(BannerCard target) {
        // Uses the card itself as the view root to search.
        this(target, target);
    }

    public BannerCard_ViewBinding(BannerCard target, View source) {
        super(target, source);

        this.target = target;

        target.mViewPager = Utils.findOptionalViewAsType(source, R.id.view_pager, "field 'mViewPager'", CycleViewPager.class);
        target.mPagerIndicator = Utils.findOptionalViewAsType(source, R.id.page_indicator, "field 'mPagerIndicator'", SeekBarIndicator.class);
    }

    @Override
    public void unbind() {
        BannerCard target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
        target.mPagerIndicator = null;

        super.unbind();
    }
}
