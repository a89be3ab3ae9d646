/*
 * Binds AlbumGridItemCell's cover image to the view with id image when created. On unbind it
 * clears that field and then lets the base binding clear its own; a second unbind is refused with
 * IllegalStateException.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

/**
 * @see AlbumGridItemCell
 */
public class AlbumGridItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
    private AlbumGridItemCell target;

    public AlbumGridItemCell_ViewBinding(AlbumGridItemCell cell) {
        this(cell, cell);
    }

    public AlbumGridItemCell_ViewBinding(AlbumGridItemCell target, View view) {
        super(target, view);
        this.target = target;
        target.mImage = Utils.findRequiredViewAsType(view, R.id.image, "field \'mImage\'", NetworkSwitchImage.class);
    }

    @Override
    public void unbind() {
        AlbumGridItemCell target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;
        target.mImage = null;
        super.unbind();
    }
}
