/*
 * Connects BigImgFMListItemCell's image and play control fields to views found in a source view,
 * and clears them again on unbind.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseConstraintLayout_ViewBinding;
import com.miui.player.view.AspectSwitchImage;

public class BigImgFMListItemCell_ViewBinding extends BaseConstraintLayout_ViewBinding {
    private BigImgFMListItemCell target;

    public BigImgFMListItemCell_ViewBinding(BigImgFMListItemCell target) {
        // With no separate source, the cell's own view tree is searched.
        this(target, target);
    }

    public BigImgFMListItemCell_ViewBinding(BigImgFMListItemCell target, View source) {
        super(target, source);

        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, so the layout must
        // contain both ids.
        target.mImage = Utils.findRequiredViewAsType(source, R.id.cell_img, "field 'mImage'", AspectSwitchImage.class);
        target.mPlayController = Utils.findRequiredViewAsType(source, R.id.playcontroller, "field 'mPlayController'", PlayControlCell.class);
    }

    @Override
    public void unbind() {
        BigImgFMListItemCell target = this.target;
        // unbind can run only once, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImage = null;
        target.mPlayController = null;

        super.unbind();
    }
}
