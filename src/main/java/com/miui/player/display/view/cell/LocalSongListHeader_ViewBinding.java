/*
 * Binds a LocalSongListHeader to its layout. The constructor finds the sort and multi-choice
 * images and the play description text, and stores them in the target's fields. It also routes
 * clicks on the sort, multi-choice and view-type views to the target's onHeaderClick. Each
 * clickable view is kept here so unbind can detach its listener; unbind clears fields and
 * listeners once, then lets the base binding clear its own.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseConstraintLayout_ViewBinding;

public class LocalSongListHeader_ViewBinding extends BaseConstraintLayout_ViewBinding {
  private LocalSongListHeader target;

  private View sortView;

  private View multiChoiceView;

  private View viewTypeView;

  /**
   * Searches the header itself as the root, for a header that is its own layout.
   */
  public LocalSongListHeader_ViewBinding(LocalSongListHeader target) {
    this(target, target);
  }

  public LocalSongListHeader_ViewBinding(final LocalSongListHeader target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, so the layout must hold all three clickable
    // ids; the string only names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.sort, "field 'mSortView' and method 'onHeaderClick'");
    target.mSortView = Utils.castView(view, R.id.sort, "field 'mSortView'", ImageView.class);
    sortView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread re-enables it, so a
    // quick double tap reaches onHeaderClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHeaderClick(p0);
      }
    });
    target.playDescription = Utils.findRequiredViewAsType(source, R.id.play_description, "field 'playDescription'", TextView.class);
    view = Utils.findRequiredView(source, R.id.multi_choice, "field 'mMultiChoice' and method 'onHeaderClick'");
    target.mMultiChoice = Utils.castView(view, R.id.multi_choice, "field 'mMultiChoice'", ImageView.class);
    multiChoiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHeaderClick(p0);
      }
    });
    // The view-type view has no field on the target; it is kept here only so its listener can be
    // removed.
    view = Utils.findRequiredView(source, R.id.view_type, "method 'onHeaderClick'");
    viewTypeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHeaderClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LocalSongListHeader target = this.target;
    // The target is nulled right after this check, so a second unbind throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSortView = null;
    target.playDescription = null;
    target.mMultiChoice = null;

    // Listeners are detached before the references are dropped, so the views no longer hold
    // listeners that capture the target.
    sortView.setOnClickListener(null);
    sortView = null;
    multiChoiceView.setOnClickListener(null);
    multiChoiceView = null;
    viewTypeView.setOnClickListener(null);
    viewTypeView = null;

    // The base binding's fields are cleared last, after this subclass's.
    super.unbind();
  }
}
