/*
 * Connects GridAnimSongGroupListItemCell's five view fields to views found by id in source, which
 * is the cell itself when the one-argument constructor is used. The base binding runs first for
 * the parent's fields. unbind clears these fields and then calls the base unbind. It may run only
 * once: target is nulled, so a second call throws IllegalStateException.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

/**
 * Keeps the bound cell so that unbind can null its fields, and to detect a repeated unbind.
 */
public class GridAnimSongGroupListItemCell_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private GridAnimSongGroupListItemCell target;

  public GridAnimSongGroupListItemCell_ViewBinding(GridAnimSongGroupListItemCell target) {
    this(target, target);
  }

  public GridAnimSongGroupListItemCell_ViewBinding(GridAnimSongGroupListItemCell target,
      View source) {
    super(target, source);

    this.target = target;

    // Each lookup is required: a missing id or a view of another type raises an exception that
    // names the field.
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
    target.mPlayControl = Utils.findRequiredViewAsType(source, R.id.play_control, "field 'mPlayControl'", PlayControlCell.class);
    target.mBottomBar = Utils.findRequiredViewAsType(source, R.id.bottom_bar, "field 'mBottomBar'", RelativeLayout.class);
    target.mSongsContainer = Utils.findRequiredViewAsType(source, R.id.songs, "field 'mSongsContainer'", LinearLayout.class);
    target.mSongTextView = Utils.findRequiredViewAsType(source, R.id.song, "field 'mSongTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    GridAnimSongGroupListItemCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mPlayControl = null;
    target.mBottomBar = null;
    target.mSongsContainer = null;
    target.mSongTextView = null;

    super.unbind();
  }
}
