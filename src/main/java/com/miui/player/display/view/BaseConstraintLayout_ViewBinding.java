/*
 * Assigns the optional title and subtitle TextViews found in source to the layout's fields,
 * leaving null wherever the layout lacks them. unbind clears both fields and throws
 * IllegalStateException if it is called a second time.
 */
package com.miui.player.display.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public class BaseConstraintLayout_ViewBinding implements Unbinder {
    private BaseConstraintLayout target;

    public BaseConstraintLayout_ViewBinding(BaseConstraintLayout target) {
        this(target, target);
    }

    public BaseConstraintLayout_ViewBinding(BaseConstraintLayout target, View source) {
        this.target = target;

        target.mTitle = Utils.findOptionalViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mSubTitle = Utils.findOptionalViewAsType(source, R.id.subtitle, "field 'mSubTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        BaseConstraintLayout target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitle = null;
        target.mSubTitle = null;
    }
}
