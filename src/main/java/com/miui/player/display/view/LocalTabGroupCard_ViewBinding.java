/*
 * Finds the required tab group view in a source view and assigns it to the card, failing if it is
 * missing or not a TabGroupCard; unbind nulls it and a second unbind throws.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;

public class LocalTabGroupCard_ViewBinding extends RootCard_ViewBinding {
  private LocalTabGroupCard target;

  public LocalTabGroupCard_ViewBinding(LocalTabGroupCard target) {
    this(target, target);
  }

  public LocalTabGroupCard_ViewBinding(LocalTabGroupCard target, View source) {
    super(target, source);

    this.target = target;

    target.mTabGroup = Utils.findRequiredViewAsType(source, R.id.tab_group, "field 'mTabGroup'", TabGroupCard.class);
  }

  @Override
  public void unbind() {
    LocalTabGroupCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabGroup = null;

    super.unbind();
  }
}
