/*
 * Butter Knife binding for the shuffle header: on construction it finds the required play-all view
 * and action layout in a source view, and unbind nulls them before the parent releases its own
 * bindings.
 */
package com.miui.player.display.view.cell;

import com.miui.player.R;

public class SongListShufflePlayHeader_ViewBinding extends com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding {
  private com.miui.player.display.view.cell.SongListShufflePlayHeader target;

  @android.support.annotation.UiThread
  public SongListShufflePlayHeader_ViewBinding(com.miui.player.display.view.cell.SongListShufflePlayHeader target) {
    // Uses the card itself as the root to search.
    this(target, target);
  }

  @android.support.annotation.UiThread
  public SongListShufflePlayHeader_ViewBinding(com.miui.player.display.view.cell.SongListShufflePlayHeader target, android.view.View source) {
    super(target, source);

    this.target = target;

    target.mPlayAll = butterknife.internal.Utils.findRequiredView(source, R.id.shuffle_play_all, "field 'mPlayAll'");
    target.mActionLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.action_layout, "field 'mActionLayout'", android.widget.LinearLayout.class);
  }

  @Override
  public void unbind() {
    com.miui.player.display.view.cell.SongListShufflePlayHeader target = this.target;
    // unbind works once; a second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayAll = null;
    target.mActionLayout = null;

    super.unbind();
  }
}
