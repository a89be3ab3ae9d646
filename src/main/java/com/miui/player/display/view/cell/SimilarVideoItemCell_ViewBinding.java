/*
 * Binds SimilarVideoItemCell's mImage to the AspectSwitchImage with id image inside the source
 * view, after the base card's own bindings, and clears it again on unbind.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.AspectSwitchImage;

public class SimilarVideoItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private SimilarVideoItemCell target;

  public SimilarVideoItemCell_ViewBinding(SimilarVideoItemCell target) {
    this(target, target);
  }

  public SimilarVideoItemCell_ViewBinding(SimilarVideoItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", AspectSwitchImage.class);
  }

  @Override
  public void unbind() {
    SimilarVideoItemCell target = this.target;
    // A second unbind fails here. The subclass field is cleared before the base bindings, which is
    // the reverse of the binding order.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;

    super.unbind();
  }
}
