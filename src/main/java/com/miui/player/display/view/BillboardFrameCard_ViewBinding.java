/*
 * Binds the four view fields of a BillboardFrameCard by id on top of the superclass binding.
 * Unbind nulls them before the superclass clears its own part.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.NetworkSwitchImage;

public class BillboardFrameCard_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
  private BillboardFrameCard target;

  public BillboardFrameCard_ViewBinding(BillboardFrameCard target) {
    this(target, target);
  }

  public BillboardFrameCard_ViewBinding(BillboardFrameCard target, View source) {
    super(target, source);

    this.target = target;

    // Required lookups throw IllegalStateException naming the field when the id is missing or the
    // view has another class, so the layout must contain all four views.
    target.mInnerCard = Utils.findRequiredViewAsType(source, R.id.inner, "field 'mInnerCard'", BillboardInnerCard.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
    target.mMask = Utils.findRequiredView(source, R.id.mask, "field 'mMask'");
    target.mPrimary = Utils.findRequiredView(source, R.id.primary, "field 'mPrimary'");
  }

  @Override
  public void unbind() {
    BillboardFrameCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInnerCard = null;
    target.mImage = null;
    target.mMask = null;
    target.mPrimary = null;

    super.unbind();
  }
}
