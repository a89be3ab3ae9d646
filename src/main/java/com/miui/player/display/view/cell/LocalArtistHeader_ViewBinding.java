/*
 * Binds LocalArtistHeader's play text and sort icon by id from the source view, and unbind clears
 * them before the superclass unbinds its own views; a second unbind throws IllegalStateException
 * because target is nulled on the first call.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;

public class LocalArtistHeader_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private LocalArtistHeader target;

  public LocalArtistHeader_ViewBinding(LocalArtistHeader target) {
    this(target, target);
  }

  public LocalArtistHeader_ViewBinding(LocalArtistHeader target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws if the id is absent from the layout or the view is not of the named type.
    target.mShuffleAll = Utils.findRequiredViewAsType(source, R.id.play_description, "field 'mShuffleAll'", TextView.class);
    target.mSort = Utils.findRequiredViewAsType(source, R.id.sort, "field 'mSort'", ImageView.class);
  }

  @Override
  public void unbind() {
    LocalArtistHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mShuffleAll = null;
    target.mSort = null;

    super.unbind();
  }
}
