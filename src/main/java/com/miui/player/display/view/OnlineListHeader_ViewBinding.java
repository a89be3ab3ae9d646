/*
 * Connects OnlineListHeader's views and clicks. Three fields are filled by id, and the views with
 * ids search and online_header get debounced click listeners that both call startSearch with the
 * clicked view. Both clickable views are also kept in fields so that unbind can remove their
 * listeners and drop every reference. After that a second unbind throws.
 */
package com.miui.player.display.view;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.RedNewIconView;

public class OnlineListHeader_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private OnlineListHeader target;

  /**
   * Holds the search view so unbind can clear its listener; view2131231072 does the same for the
   * online_header view.
   */
  private View view2131231147;

  private View view2131231072;

  public OnlineListHeader_ViewBinding(OnlineListHeader target) {
    this(target, target);
  }

  public OnlineListHeader_ViewBinding(final OnlineListHeader target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Required lookups fail with an error when a view is missing or has another class, rather than
    // leaving a field null.
    target.mSlidingMenuRedNewIcon = Utils.findRequiredViewAsType(source, R.id.sliding_menu_red_new_icon, "field 'mSlidingMenuRedNewIcon'", RedNewIconView.class);
    target.mActivityIcon = Utils.findRequiredViewAsType(source, R.id.activity_icon, "field 'mActivityIcon'", ImageView.class);
    target.mActivityRedNewIcon = Utils.findRequiredViewAsType(source, R.id.activity_red_new_icon, "field 'mActivityRedNewIcon'", RedNewIconView.class);
    view = Utils.findRequiredView(source, R.id.search, "method 'startSearch'");
    view2131231147 = view;
    // DebouncingOnClickListener ignores a click that follows too closely on one it just handled,
    // so a quick double tap opens search once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The clicked view is passed on because startSearch switches on its id to decide what to
        // do.
        target.startSearch(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.online_header, "method 'startSearch'");
    view2131231072 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.startSearch(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    OnlineListHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSlidingMenuRedNewIcon = null;
    target.mActivityIcon = null;
    target.mActivityRedNewIcon = null;

    // Each listener is detached before its reference is dropped, so these views no longer call
    // back into the header.
    view2131231147.setOnClickListener(null);
    view2131231147 = null;
    view2131231072.setOnClickListener(null);
    view2131231072 = null;

    super.unbind();
  }
}
