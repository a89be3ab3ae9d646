/*
 * Binds ImageItemCell's views after the base binding. The image is required, while the arrow and
 * play icons are optional and stay null when the layout lacks them. unbind nulls all three and
 * then the base fields, and throws IllegalStateException on a second call.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

public class ImageItemCell_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private ImageItemCell target;

  public ImageItemCell_ViewBinding(ImageItemCell target) {
    this(target, target);
  }

  public ImageItemCell_ViewBinding(ImageItemCell target, View source) {
    super(target, source);

    this.target = target;

    // An optional lookup returns null for an absent id instead of throwing, which is why the cell
    // checks mArrow for null.
    target.mArrow = Utils.findOptionalViewAsType(source, R.id.right_row, "field 'mArrow'", ImageView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
    target.mPlay = Utils.findOptionalViewAsType(source, R.id.play, "field 'mPlay'", ImageView.class);
  }

  @Override
  public void unbind() {
    ImageItemCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mArrow = null;
    target.mImage = null;
    target.mPlay = null;

    super.unbind();
  }
}
