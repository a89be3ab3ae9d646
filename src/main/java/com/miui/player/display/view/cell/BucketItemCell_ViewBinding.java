/*
 * Binds BucketItemCell's image field on top of the base layout's bindings and clears it on unbind.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseConstraintLayout_ViewBinding;
import com.miui.player.view.AspectSwitchImage;

public class BucketItemCell_ViewBinding extends BaseConstraintLayout_ViewBinding {
    private BucketItemCell target;

    public BucketItemCell_ViewBinding(BucketItemCell target) {
        this(target, target);
    }

    public BucketItemCell_ViewBinding(BucketItemCell target, View source) {
        super(target, source);

        this.target = target;

        // Throws if cell_img is missing or is not an AspectSwitchImage.
        target.mImage = Utils.findRequiredViewAsType(source, R.id.cell_img, "field 'mImage'", AspectSwitchImage.class);
    }

    @Override
    public void unbind() {
        BucketItemCell target = this.target;
        // A second unbind throws, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImage = null;

        super.unbind();
    }
}
