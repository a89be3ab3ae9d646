/*
 * Wires AdGridItemCell's image and third-title fields to their views by id, and clears them again
 * on unbind. The single-argument constructor searches the cell itself as the root view, and the
 * base binding handles the base card's own fields in both steps.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

/**
 * @see AdGridItemCell
 */
public class AdGridItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
    private AdGridItemCell target;

    public AdGridItemCell_ViewBinding(AdGridItemCell cell) {
        this(cell, cell);
    }

    public AdGridItemCell_ViewBinding(AdGridItemCell target, View view) {
        super(target, view);
        this.target = target;
        target.mImage = Utils.findRequiredViewAsType(view, R.id.image, "field \'mImage\'", NetworkSwitchImage.class);
        target.mState = Utils.findRequiredViewAsType(view, R.id.thirdtitle, "field \'mState\'", TextView.class);
    }

    @Override
    public void unbind() {
        AdGridItemCell target = this.target;
        // A second unbind throws instead of clearing twice, because the first call sets target to
        // null.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;
        target.mImage = null;
        target.mState = null;
        super.unbind();
    }
}
