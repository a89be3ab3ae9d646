/*
 * Binds GridItemCell's single required image view by id after the base binding. unbind nulls it
 * and then defers to the base, throwing IllegalStateException if called twice.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

public class GridItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private GridItemCell target;

  public GridItemCell_ViewBinding(GridItemCell target) {
    this(target, target);
  }

  public GridItemCell_ViewBinding(GridItemCell target, View source) {
    super(target, source);

    this.target = target;

    // A missing R.id.image, or a view that is not a NetworkSwitchImage, makes binding fail.
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
  }

  @Override
  public void unbind() {
    GridItemCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;

    super.unbind();
  }
}
