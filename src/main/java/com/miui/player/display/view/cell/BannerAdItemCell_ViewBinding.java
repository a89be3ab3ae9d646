/*
 * Finds the R.id.root view of a BannerAdItemCell and stores it in mAdContainer, then clears that
 * field on unbind before the parent binding clears the inherited ones.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.view.ViewGroup;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseFrameLayoutCard_ViewBinding;

public class BannerAdItemCell_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
  private BannerAdItemCell target;

  public BannerAdItemCell_ViewBinding(BannerAdItemCell target) {
    // The one-argument form searches the cell's own view tree.
    this(target, target);
  }

  public BannerAdItemCell_ViewBinding(BannerAdItemCell target, View source) {
    super(target, source);

    this.target = target;

    // Throws if R.id.root is missing or is not a ViewGroup.
    target.mAdContainer = Utils.findRequiredViewAsType(source, R.id.root, "field 'mAdContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    BannerAdItemCell target = this.target;
    // A second unbind throws, because target is set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAdContainer = null;

    super.unbind();
  }
}
