/*
 * Binds LocalSongListItem's menu image and play stub by id after the base card binding. On unbind
 * it clears both fields before the base clears its own, and a second unbind throws.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;

public class LocalSongListItem_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
    private LocalSongListItem target;

    public LocalSongListItem_ViewBinding(LocalSongListItem target) {
        this(target, target);
    }

    public LocalSongListItem_ViewBinding(LocalSongListItem target, View source) {
        super(target, source);

        this.target = target;

        // Both ids are required and type-checked; a layout missing either, or holding another view
        // class there, fails here.
        target.mItemMenu = Utils.findRequiredViewAsType(source, R.id.item_menu, "field 'mItemMenu'", ImageView.class);
        target.mPlayStub = Utils.findRequiredViewAsType(source, R.id.play_stub, "field 'mPlayStub'", ViewStub.class);
    }

    @Override
    public void unbind() {
        LocalSongListItem target = this.target;
        if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
        this.target = null;

        target.mItemMenu = null;
        target.mPlayStub = null;

        super.unbind();
    }
}
