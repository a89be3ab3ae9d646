/*
 * Butter Knife binding for FilterItemCell. After the base linear-layout binding, it looks up the
 * aspect image under source as a required view. unbind clears that field before the base unbind
 * runs.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.AspectSwitchImage;

public class FilterItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private FilterItemCell target;

  public FilterItemCell_ViewBinding(FilterItemCell target) {
    this(target, target);
  }

  public FilterItemCell_ViewBinding(FilterItemCell target, View source) {
    super(target, source);

    this.target = target;

    // A required lookup throws IllegalStateException when the id is missing or the view has
    // another type, so a layout without R.id.image fails at bind time.
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", AspectSwitchImage.class);
  }

  @Override
  public void unbind() {
    FilterItemCell target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;

    super.unbind();
  }
}
