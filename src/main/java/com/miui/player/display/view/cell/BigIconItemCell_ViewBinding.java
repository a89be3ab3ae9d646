/*
 * Finds the image (R.id.image) and the play control (R.id.playcontroller) in a BigIconItemCell and
 * assigns them to its fields. On unbind it clears both fields before the parent binding clears its
 * own.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.AspectSwitchImage;

public class BigIconItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private BigIconItemCell target;

  public BigIconItemCell_ViewBinding(BigIconItemCell target) {
    // The cell itself is the view tree that gets searched.
    this(target, target);
  }

  public BigIconItemCell_ViewBinding(BigIconItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", AspectSwitchImage.class);
    // Both views are required, so a missing or wrongly typed view throws here rather than leaving
    // a field null.
    target.mPlayController = Utils.findRequiredViewAsType(source, R.id.playcontroller, "field 'mPlayController'", PlayControlCell.class);
  }

  @Override
  public void unbind() {
    BigIconItemCell target = this.target;
    // Unbinding twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mPlayController = null;

    super.unbind();
  }
}
