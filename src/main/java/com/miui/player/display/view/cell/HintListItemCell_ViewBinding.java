/*
 * Binds HintListItemCell's required delete button by id on top of the base binding's fields.
 * unbind nulls it before the base unbind, and a second unbind throws IllegalStateException because
 * target is already null.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;

public class HintListItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private HintListItemCell target;

  public HintListItemCell_ViewBinding(HintListItemCell target) {
    this(target, target);
  }

  public HintListItemCell_ViewBinding(HintListItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mHintDelete = Utils.findRequiredViewAsType(source, R.id.hint_delete, "field 'mHintDelete'", ImageView.class);
  }

  @Override
  public void unbind() {
    HintListItemCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHintDelete = null;

    super.unbind();
  }
}
