/*
 * Binds NowplayingListFrame's mList to the R.id.list view found in the source view and clears it
 * on unbind; a missing or mistyped view fails during binding.
 */
package com.miui.player.phone.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.mobeta.android.dslv.DragSortListView;

public class NowplayingListFrame_ViewBinding implements Unbinder {
  private NowplayingListFrame target;

  public NowplayingListFrame_ViewBinding(NowplayingListFrame target) {
    this(target, target);
  }

  public NowplayingListFrame_ViewBinding(NowplayingListFrame target, View source) {
    this.target = target;

    target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", DragSortListView.class);
  }

  @Override
  public void unbind() {
    NowplayingListFrame target = this.target;
    // A binding can be cleared only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mList = null;
  }
}
