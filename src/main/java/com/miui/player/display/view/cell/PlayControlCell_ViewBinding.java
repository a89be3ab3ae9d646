/*
 * Binds PlayControlCell's play image by id and clears it on unbind; a second unbind throws. It
 * implements Unbinder directly, with no base binding to call.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public class PlayControlCell_ViewBinding implements Unbinder {
  private PlayControlCell target;

  public PlayControlCell_ViewBinding(PlayControlCell target) {
    this(target, target);
  }

  public PlayControlCell_ViewBinding(PlayControlCell target, View source) {
    this.target = target;

    // Required and type-checked: a layout without an ImageView at this id fails here.
    target.mPlay = Utils.findRequiredViewAsType(source, R.id.play, "field 'mPlay'", ImageView.class);
  }

  @Override
  public void unbind() {
    PlayControlCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlay = null;
  }
}
