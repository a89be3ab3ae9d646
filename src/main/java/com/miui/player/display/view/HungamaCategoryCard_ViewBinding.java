/*
 * Connects the three category buttons of a HungamaCategoryCard to its clickCategory method, on top
 * of the base layout's binding. The constructor finds each required view in the source and
 * installs a debouncing click listener on it. unbind removes those listeners and drops the view
 * references before letting the base binding clean up. unbind may be called only once.
 */
package com.miui.player.display.view;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miui.player.R;

@SuppressWarnings("unchecked")
public class HungamaCategoryCard_ViewBinding extends BaseConstraintLayout_ViewBinding {
  private HungamaCategoryCard target;

  private View viewCategoryPlaylist;

  private View viewCategoryVideo;

  private View viewCategoryRadio;

  @UiThread
  public HungamaCategoryCard_ViewBinding(HungamaCategoryCard target) {
    // The single-argument form uses the card itself as the view source.
    this(target, target);
  }

  @UiThread
  public HungamaCategoryCard_ViewBinding(final HungamaCategoryCard target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the source, and the description string
    // names the method in that error.
    view = Utils.findRequiredView(source, R.id.category_playlist, "method 'clickCategory'");
    viewCategoryPlaylist = view;
    // A DebouncingOnClickListener ignores clicks that follow too quickly on an earlier one, so a
    // double tap does not open a category twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickCategory(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.category_video, "method 'clickCategory'");
    viewCategoryVideo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickCategory(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.category_radio, "method 'clickCategory'");
    viewCategoryRadio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickCategory(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws, because target is cleared on the first one.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    viewCategoryPlaylist.setOnClickListener(null);
    viewCategoryPlaylist = null;
    viewCategoryVideo.setOnClickListener(null);
    viewCategoryVideo = null;
    viewCategoryRadio.setOnClickListener(null);
    viewCategoryRadio = null;

    // This class's own listeners and fields are cleared before the base binding releases its part.
    super.unbind();
  }
}
