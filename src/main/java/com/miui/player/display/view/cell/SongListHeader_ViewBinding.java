/*
 * Assigns the required play_all view of a SongListHeader after the base card binding runs, and
 * nulls it on unbind before the base fields are released; a layout without play_all makes
 * construction fail.
 */
package com.miui.player.display.view.cell;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;

public class SongListHeader_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private SongListHeader target;

  public SongListHeader_ViewBinding(SongListHeader target) {
    this(target, target);
  }

  public SongListHeader_ViewBinding(SongListHeader target, View source) {
    super(target, source);

    this.target = target;

    target.mPlayAll = Utils.findRequiredView(source, R.id.play_all, "field 'mPlayAll'");
  }

  @Override
  public void unbind() {
    SongListHeader target = this.target;
    // Unbinding twice throws, since the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayAll = null;

    super.unbind();
  }
}
