/*
 * A ButterKnife binder that looks up the navigator and action bar views in a source view, assigns
 * them into a RootCard, and clears them on unbind.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.NavigatorView;

public class RootCard_ViewBinding implements Unbinder {
    private RootCard target;

    public RootCard_ViewBinding(RootCard target) {
        this(target, target);
    }

    /**
     * The views are found by id in the source, so they must exist there or the lookup fails with
     * the field name in its message.
     */
    public RootCard_ViewBinding(RootCard target, View source) {
        this.target = target;

        target.mNavigator = Utils.findRequiredViewAsType(source, R.id.navigator, "field 'mNavigator'", NavigatorView.class);
        target.mActionbar = Utils.findRequiredView(source, R.id.actionbar, "field 'mActionbar'");
    }

    @Override
    public void unbind() {
        RootCard target = this.target;
        // A second unbind throws, because the target reference is cleared on the first one.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mNavigator = null;
        target.mActionbar = null;
    }
}
