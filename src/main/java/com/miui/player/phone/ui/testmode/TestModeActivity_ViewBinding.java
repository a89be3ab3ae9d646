/*
 * Binds the RecyclerView of TestModeActivity to its mRecyclerView field, and clears it in unbind.
 * The one-argument constructor searches the activity window's decor view. A second unbind call
 * throws because the first one cleared the target.
 */
package com.miui.player.phone.ui.testmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public class TestModeActivity_ViewBinding implements Unbinder {
  private TestModeActivity target;

  public TestModeActivity_ViewBinding(TestModeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TestModeActivity_ViewBinding(TestModeActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TestModeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
