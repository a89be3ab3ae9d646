/*
 * Butter Knife binding for GenreItemCell. After the base frame-layout binding, it looks up the
 * image by R.id.cell_img as a required view. unbind clears the field before the base unbind.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseFrameLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

public class GenreItemCell_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
  private GenreItemCell target;

  public GenreItemCell_ViewBinding(GenreItemCell target) {
    this(target, target);
  }

  public GenreItemCell_ViewBinding(GenreItemCell target, View source) {
    super(target, source);

    this.target = target;

    // The lookup is required and throws IllegalStateException if cell_img is missing or is not a
    // NetworkSwitchImage.
    target.mImage = Utils.findRequiredViewAsType(source, R.id.cell_img, "field 'mImage'", NetworkSwitchImage.class);
  }

  @Override
  public void unbind() {
    GenreItemCell target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;

    super.unbind();
  }
}
