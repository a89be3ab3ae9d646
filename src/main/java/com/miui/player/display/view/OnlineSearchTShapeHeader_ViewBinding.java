/*
 * Butter Knife binding for OnlineSearchTShapeHeader: the constructor looks up the required tab
 * group view in the source and stores it in mTabGroup, and unbind clears that field before the
 * parent binding unbinds.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;

public class OnlineSearchTShapeHeader_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private OnlineSearchTShapeHeader target;

  public OnlineSearchTShapeHeader_ViewBinding(OnlineSearchTShapeHeader target) {
    this(target, target);
  }

  public OnlineSearchTShapeHeader_ViewBinding(OnlineSearchTShapeHeader target, View source) {
    super(target, source);

    this.target = target;

    target.mTabGroup = Utils.findRequiredViewAsType(source, R.id.tab_group, "field 'mTabGroup'", TabGroupCard.class);
  }

  @Override
  public void unbind() {
    OnlineSearchTShapeHeader target = this.target;
    // A second call to unbind throws, because the first call clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.mTabGroup = null;

    super.unbind();
  }
}
