/*
 * Binds SearchInstantSongListItem's mPlay to the ImageView with id play inside the source view,
 * after the base card's own bindings, and clears it again on unbind.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;

public class SearchInstantSongListItem_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private SearchInstantSongListItem target;

  public SearchInstantSongListItem_ViewBinding(SearchInstantSongListItem target) {
    this(target, target);
  }

  public SearchInstantSongListItem_ViewBinding(SearchInstantSongListItem target, View source) {
    super(target, source);

    this.target = target;

    target.mPlay = Utils.findRequiredViewAsType(source, R.id.play, "field 'mPlay'", ImageView.class);
  }

  @Override
  public void unbind() {
    SearchInstantSongListItem target = this.target;
    // A second unbind fails here. The subclass field is cleared before the base bindings, which is
    // the reverse of the binding order.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlay = null;

    super.unbind();
  }
}
