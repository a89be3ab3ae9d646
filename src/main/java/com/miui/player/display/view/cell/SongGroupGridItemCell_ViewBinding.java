/*
 * Extends the image cell binding with lookups for the tags, play controller, individuation stub,
 * arrow and three song views. All of these lookups are optional, so any of these fields may be
 * null in the cell. The three song lookups form one list in id order, which may hold null entries
 * that the cell filters out. unbind clears these fields once, then the parent's, and throws if
 * called again.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;

public class SongGroupGridItemCell_ViewBinding extends ImageItemCell_ViewBinding {
  private SongGroupGridItemCell target;

  public SongGroupGridItemCell_ViewBinding(SongGroupGridItemCell target) {
    this(target, target);
  }

  public SongGroupGridItemCell_ViewBinding(SongGroupGridItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mTags = Utils.findOptionalViewAsType(source, R.id.tags, "field 'mTags'", TextView.class);
    target.mPlayController = Utils.findOptionalViewAsType(source, R.id.playcontroller, "field 'mPlayController'", PlayControlCell.class);
    target.mIndividuationStub = Utils.findOptionalViewAsType(source, R.id.individuation_stub, "field 'mIndividuationStub'", ViewStub.class);
    target.mArrow = Utils.findOptionalViewAsType(source, R.id.arrow, "field 'mArrow'", ImageView.class);
    // The list order makes song1 the first line and song3 the last.
    target.mSongs = Utils.listOf(
        Utils.findOptionalViewAsType(source, R.id.song1, "field 'mSongs'", TextView.class), 
        Utils.findOptionalViewAsType(source, R.id.song2, "field 'mSongs'", TextView.class), 
        Utils.findOptionalViewAsType(source, R.id.song3, "field 'mSongs'", TextView.class));
  }

  @Override
  public void unbind() {
    SongGroupGridItemCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTags = null;
    target.mPlayController = null;
    target.mIndividuationStub = null;
    target.mArrow = null;
    target.mSongs = null;

    super.unbind();
  }
}
