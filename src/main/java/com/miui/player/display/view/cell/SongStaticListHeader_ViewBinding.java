/*
 * Butter Knife binding for the static header: it finds the required play_all view in a source view
 * and clears it on unbind.
 */
package com.miui.player.display.view.cell;

import com.miui.player.R;

public class SongStaticListHeader_ViewBinding extends com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding {
  private com.miui.player.display.view.cell.SongStaticListHeader target;

  @android.support.annotation.UiThread
  public SongStaticListHeader_ViewBinding(com.miui.player.display.view.cell.SongStaticListHeader target) {
    this(target, target);
  }

  @android.support.annotation.UiThread
  public SongStaticListHeader_ViewBinding(com.miui.player.display.view.cell.SongStaticListHeader target, android.view.View source) {
    super(target, source);

    this.target = target;

    target.mPlayAll = butterknife.internal.Utils.findRequiredView(source, R.id.play_all, "field 'mPlayAll'");
  }

  @Override
  public void unbind() {
    com.miui.player.display.view.cell.SongStaticListHeader target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // This field is cleared before the parent binding releases its own.
    target.mPlayAll = null;

    super.unbind();
  }
}
