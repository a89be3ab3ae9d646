/*
 * Finds the R.id.image NetworkSwitchImage in a BannerItemCell and stores it in mImage. On unbind
 * it nulls that field once, then lets the parent binding clear the rest.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseFrameLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

public class BannerItemCell_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
  private BannerItemCell target;

  public BannerItemCell_ViewBinding(BannerItemCell target) {
    // The one-argument form searches the cell's own view tree.
    this(target, target);
  }

  public BannerItemCell_ViewBinding(BannerItemCell target, View source) {
    super(target, source);

    this.target = target;

    // Throws if the view is missing or has a different type.
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
  }

  @Override
  public void unbind() {
    BannerItemCell target = this.target;
    // Calling unbind twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;

    super.unbind();
  }
}
