/*
 * Binds BrowseCard's line-wrap container by id after the superclass binding and clears it on
 * unbind. The lookup throws if the layout lacks that id or the view is not a LineWrapLayout.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.LineWrapLayout;

public class BrowseCard_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
  private BrowseCard target;

  public BrowseCard_ViewBinding(BrowseCard target) {
    this(target, target);
  }

  public BrowseCard_ViewBinding(BrowseCard target, View source) {
    super(target, source);

    this.target = target;

    target.mLineWrap = Utils.findRequiredViewAsType(source, R.id.line_wrap, "field 'mLineWrap'", LineWrapLayout.class);
  }

  @Override
  public void unbind() {
    BrowseCard target = this.target;
    // Unbinding twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLineWrap = null;

    super.unbind();
  }
}
