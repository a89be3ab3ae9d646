/*
 * Binds AlbumListItemCell's cover, third-title text and play control to their views by id, each
 * through findRequiredViewAsType, which fails when a view is missing or has another type.
 * Unbinding nulls the three fields before the base binding clears its own, and a second unbind
 * throws because target is already null.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

/**
 * @see AlbumListItemCell
 */
public class AlbumListItemCell_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
    private AlbumListItemCell target;

    public AlbumListItemCell_ViewBinding(AlbumListItemCell cell) {
        this(cell, cell);
    }

    /**
     * The view argument is the root searched for ids; the one-argument constructor passes the cell
     * itself.
     */
    public AlbumListItemCell_ViewBinding(AlbumListItemCell target, View view) {
        super(target, view);
        this.target = target;
        target.mImage = Utils.findRequiredViewAsType(view, R.id.image, "field \'mImage\'", NetworkSwitchImage.class);
        target.mThirdTitle = Utils.findRequiredViewAsType(view, R.id.thirdtitle, "field \'mThirdTitle\'", TextView.class);
        target.mPlayController = Utils.findRequiredViewAsType(view, R.id.playcontroller, "field \'mPlayController\'", PlayControlCell.class);
    }

    @Override
    public void unbind() {
        AlbumListItemCell target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;
        target.mImage = null;
        target.mThirdTitle = null;
        target.mPlayController = null;
        super.unbind();
    }
}
