/*
 * Binds PlaylistHeader's play-all row, new-playlist button and play-all image after the base card
 * binding. On unbind it clears them before the base clears its own, and a second unbind throws.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;

public class PlaylistHeader_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private PlaylistHeader target;

  public PlaylistHeader_ViewBinding(PlaylistHeader target) {
    this(target, target);
  }

  public PlaylistHeader_ViewBinding(PlaylistHeader target, View source) {
    super(target, source);

    this.target = target;

    // Each id is required and type-checked. The layout must hold a LinearLayout at play_all and
    // ImageViews at the other two ids, or binding throws here.
    target.mPlayAll = Utils.findRequiredViewAsType(source, R.id.play_all, "field 'mPlayAll'", LinearLayout.class);
    target.mNewPlaylist = Utils.findRequiredViewAsType(source, R.id.new_playlist, "field 'mNewPlaylist'", ImageView.class);
    target.mPlayAllImage = Utils.findRequiredViewAsType(source, R.id.play_all_image, "field 'mPlayAllImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    PlaylistHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the target fields are nulled; listeners PlaylistHeader set on these views are left in
    // place.
    target.mPlayAll = null;
    target.mNewPlaylist = null;
    target.mPlayAllImage = null;

    super.unbind();
  }
}
