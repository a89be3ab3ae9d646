/*
 * ButterKnife binding for FeedFlowAdCard: after the parent binding runs, it finds R.id.root in the
 * source view and assigns it to mAdContainer. Unbinding clears that field and then the parent's
 * bindings, and works only once.
 */
package com.miui.player.display.view;

import android.view.View;
import android.view.ViewGroup;

import butterknife.internal.Utils;

import com.miui.player.R;

public class FeedFlowAdCard_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
  private FeedFlowAdCard target;

  public FeedFlowAdCard_ViewBinding(FeedFlowAdCard target) {
    // With no separate source, the card itself is searched for its views.
    this(target, target);
  }

  public FeedFlowAdCard_ViewBinding(FeedFlowAdCard target, View source) {
    super(target, source);

    this.target = target;

    // Throws when R.id.root is missing or is not a ViewGroup.
    target.mAdContainer = Utils.findRequiredViewAsType(source, R.id.root, "field 'mAdContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    FeedFlowAdCard target = this.target;
    // A second unbind fails, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAdContainer = null;

    super.unbind();
  }
}
