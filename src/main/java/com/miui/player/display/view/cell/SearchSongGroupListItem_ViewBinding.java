/*
 * Binds SearchSongGroupListItem's mImage to the NetworkSwitchImage with id image inside the source
 * view, after the base card's own bindings, and clears it again on unbind.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

public class SearchSongGroupListItem_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private SearchSongGroupListItem target;

  public SearchSongGroupListItem_ViewBinding(SearchSongGroupListItem target) {
    this(target, target);
  }

  public SearchSongGroupListItem_ViewBinding(SearchSongGroupListItem target, View source) {
    super(target, source);

    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
  }

  @Override
  public void unbind() {
    SearchSongGroupListItem target = this.target;
    // A second unbind fails here. The subclass field is cleared before the base bindings, which is
    // the reverse of the binding order.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;

    super.unbind();
  }
}
