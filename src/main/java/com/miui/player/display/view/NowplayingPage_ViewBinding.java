/*
 * Fills NowplayingPage's three view fields from a source view by id, and clears them again on
 * unbind before the base binding is released.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.phone.view.NowplayingContent;
import com.miui.player.phone.view.NowplayingPlayController;
import com.miui.player.phone.view.NowplayingTitleBar;

public class NowplayingPage_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private NowplayingPage target;

  public NowplayingPage_ViewBinding(NowplayingPage target) {
    // The page itself serves as the source, so the ids are searched within its own view hierarchy.
    this(target, target);
  }

  public NowplayingPage_ViewBinding(NowplayingPage target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup is required and typed, so a missing view or one of another class stops binding
    // with an error instead of leaving the field null.
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", NowplayingTitleBar.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.content_frame, "field 'mContent'", NowplayingContent.class);
    target.mPlayController = Utils.findRequiredViewAsType(source, R.id.control_layout, "field 'mPlayController'", NowplayingPlayController.class);
  }

  @Override
  public void unbind() {
    NowplayingPage target = this.target;
    // unbind may run once; a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mContent = null;
    target.mPlayController = null;

    super.unbind();
  }
}
