/*
 * Binds SearchHistoryListItemCell's mRemove to the view with id search_history_remove inside the
 * source view, after the base card's own bindings, and clears it again on unbind.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;

public class SearchHistoryListItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private SearchHistoryListItemCell target;

  public SearchHistoryListItemCell_ViewBinding(SearchHistoryListItemCell target) {
    this(target, target);
  }

  public SearchHistoryListItemCell_ViewBinding(SearchHistoryListItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mRemove = Utils.findRequiredView(source, R.id.search_history_remove, "field 'mRemove'");
  }

  @Override
  public void unbind() {
    SearchHistoryListItemCell target = this.target;
    // A second unbind fails here. The subclass field is cleared before the base bindings, which is
    // the reverse of the binding order.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRemove = null;

    super.unbind();
  }
}
