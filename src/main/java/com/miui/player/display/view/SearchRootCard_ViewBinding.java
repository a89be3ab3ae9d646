/*
 * Looks up SearchRootCard's navigator and action bar by id when bound and clears them on unbind,
 * with the base card binding handling inherited fields.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.NavigatorView;

public class SearchRootCard_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private SearchRootCard target;

  public SearchRootCard_ViewBinding(SearchRootCard target) {
    this(target, target);
  }

  public SearchRootCard_ViewBinding(SearchRootCard target, View source) {
    super(target, source);

    this.target = target;

    // A missing id, or a navigator view of the wrong type, fails here with a message naming the
    // field.
    target.mNavigator = Utils.findRequiredViewAsType(source, R.id.navigator, "field 'mNavigator'", NavigatorView.class);
    target.mActionbar = Utils.findRequiredView(source, R.id.actionbar, "field 'mActionbar'");
  }

  @Override
  public void unbind() {
    SearchRootCard target = this.target;
    // A second unbind throws, because the target is cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNavigator = null;
    target.mActionbar = null;

    super.unbind();
  }
}
