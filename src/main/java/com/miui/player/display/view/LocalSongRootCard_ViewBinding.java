/*
 * Looks up LocalSongRootCard's views in a source view, assigns them to its fields, and clears them
 * on unbind. The frame container must be present, while the home, title and search views are
 * optional and may stay null.
 */
package com.miui.player.display.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;

public class LocalSongRootCard_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private LocalSongRootCard target;

  public LocalSongRootCard_ViewBinding(LocalSongRootCard target) {
    // The card itself serves as the view source.
    this(target, target);
  }

  public LocalSongRootCard_ViewBinding(LocalSongRootCard target, View source) {
    super(target, source);

    this.target = target;

    target.mFrameContainer = Utils.findRequiredViewAsType(source, R.id.card_detail, "field 'mFrameContainer'", FrameLayout.class);
    target.mHomeAsUp = Utils.findOptionalViewAsType(source, R.id.home, "field 'mHomeAsUp'", ImageView.class);
    target.mPanelTitle = Utils.findOptionalViewAsType(source, R.id.title, "field 'mPanelTitle'", TextView.class);
    target.mSearchIcon = Utils.findOptionalViewAsType(source, R.id.search_icon, "field 'mSearchIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    LocalSongRootCard target = this.target;
    // The first unbind clears target, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFrameContainer = null;
    target.mHomeAsUp = null;
    target.mPanelTitle = null;
    target.mSearchIcon = null;

    super.unbind();
  }
}
