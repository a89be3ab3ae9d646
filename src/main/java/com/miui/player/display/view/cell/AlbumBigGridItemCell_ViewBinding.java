/*
 * Wires AlbumBigGridItemCell's play control and cover image to their views by id, and nulls both
 * fields on unbind. Each lookup goes through findRequiredViewAsType, which fails when a view is
 * missing or of the wrong type. The single-argument constructor uses the cell itself as the root
 * view.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

/**
 * @see AlbumBigGridItemCell
 */
public class AlbumBigGridItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
    private AlbumBigGridItemCell target;

    public AlbumBigGridItemCell_ViewBinding(AlbumBigGridItemCell cell) {
        this(cell, cell);
    }

    public AlbumBigGridItemCell_ViewBinding(AlbumBigGridItemCell target, View view) {
        super(target, view);
        this.target = target;
        target.mPlayController = Utils.findRequiredViewAsType(view, R.id.playcontroller, "field \'mPlayController\'", PlayControlCell.class);
        target.mImage = Utils.findRequiredViewAsType(view, R.id.image, "field \'mImage\'", NetworkSwitchImage.class);
    }

    @Override
    public void unbind() {
        AlbumBigGridItemCell target = this.target;
        // Unbinding twice throws, because the first call clears target.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;
        target.mPlayController = null;
        target.mImage = null;
        super.unbind();
    }
}
