/*
 * Binds ImageGroupItemCell's required container view by id after the base binding runs. unbind
 * nulls that field before handing over to the base unbind, and it throws IllegalStateException
 * when the bindings were already cleared.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.view.ViewGroup;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;

public class ImageGroupItemCell_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private ImageGroupItemCell target;

  public ImageGroupItemCell_ViewBinding(ImageGroupItemCell target) {
    this(target, target);
  }

  public ImageGroupItemCell_ViewBinding(ImageGroupItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mImageGroup = Utils.findRequiredViewAsType(source, R.id.imagegroup, "field 'mImageGroup'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    ImageGroupItemCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageGroup = null;

    super.unbind();
  }
}
