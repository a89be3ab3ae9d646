/*
 * Butter Knife view binding for the three-cell grid card. The constructor looks up child1, child2
 * and child3 in the source view as grid cells and assigns them to the target's fields. Unbind
 * nulls those fields before the superclass clears its own.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.cell.GridAnimSongGroupListItemCell;

public class StaggeredStaticGrid_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private StaggeredStaticGrid target;

  public StaggeredStaticGrid_ViewBinding(StaggeredStaticGrid target) {
    this(target, target);
  }

  public StaggeredStaticGrid_ViewBinding(StaggeredStaticGrid target, View source) {
    super(target, source);
    this.target = target;

    // Each of the three views is required, so a layout that lacks any of them makes binding fail
    // here instead of leaving a null field.
    target.mFirst = Utils.findRequiredViewAsType(source, R.id.child1, "field 'mFirst'", GridAnimSongGroupListItemCell.class);
    target.mSecond = Utils.findRequiredViewAsType(source, R.id.child2, "field 'mSecond'", GridAnimSongGroupListItemCell.class);
    target.mThird = Utils.findRequiredViewAsType(source, R.id.child3, "field 'mThird'", GridAnimSongGroupListItemCell.class);
  }

  @Override
  public void unbind() {
    StaggeredStaticGrid target = this.target;
    // A second unbind throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFirst = null;
    target.mSecond = null;
    target.mThird = null;

    super.unbind();
  }
}
