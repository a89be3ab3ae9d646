/*
 * Binds the frame card's title and subtitle fields as optional views from a source hierarchy, so
 * either one can end up null. unbind clears them once and throws IllegalStateException if called
 * again.
 */
package com.miui.player.display.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public class BaseFrameLayoutCard_ViewBinding implements Unbinder {
    private BaseFrameLayoutCard target;

    public BaseFrameLayoutCard_ViewBinding(BaseFrameLayoutCard target) {
        // Uses the card itself as the root for the view lookups.
        this(target, target);
    }

    public BaseFrameLayoutCard_ViewBinding(BaseFrameLayoutCard target, View source) {
        this.target = target;

        target.mTitle = Utils.findOptionalViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mSubTitle = Utils.findOptionalViewAsType(source, R.id.subtitle, "field 'mSubTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        BaseFrameLayoutCard target = this.target;
        // A second unbind fails here because target was set to null the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitle = null;
        target.mSubTitle = null;
    }
}
