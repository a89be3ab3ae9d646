/*
 * Binds the mHybridContainer field of a HybridCard to the R.id.container view found in the source,
 * and clears that field again on unbind. The binding can be cleared only once; a second unbind
 * throws.
 */
package com.miui.player.display.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.core.HybridFragmentLayout;

public class HybridCard_ViewBinding implements Unbinder {
  private HybridCard target;

  @UiThread
  public HybridCard_ViewBinding(HybridCard target) {
    this(target, target);
  }

  @UiThread
  public HybridCard_ViewBinding(HybridCard target, View source) {
    this.target = target;

    // Fails when the view is absent or is not a HybridFragmentLayout.
    target.mHybridContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mHybridContainer'", HybridFragmentLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HybridCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHybridContainer = null;
  }
}
