/*
 * Butter Knife binding for EmptyView. The constructor runs the base binding, then looks up the
 * image and the empty layout under source. unbind clears both fields before the base unbind. The
 * lookups are optional, so a layout without these ids leaves the fields null instead of failing.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseFrameLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

public class EmptyView_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
  private EmptyView target;

  public EmptyView_ViewBinding(EmptyView target) {
    this(target, target);
  }

  public EmptyView_ViewBinding(EmptyView target, View source) {
    super(target, source);

    this.target = target;

    target.mImage = Utils.findOptionalViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
    target.mLayoutEmpty = Utils.findOptionalViewAsType(source, R.id.layout_empty, "field 'mLayoutEmpty'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    EmptyView target = this.target;
    // target is cleared on the first unbind, so a second call throws instead of nulling fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mLayoutEmpty = null;

    super.unbind();
  }
}
