/*
 * Binds the three song-list cells and the banner cell of a BillboardInnerCard by id after the
 * superclass binding. Unbind nulls them before the superclass clears its own fields.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.cell.BillboardSongListItemCell;
import com.miui.player.display.view.cell.ImageItemCell;

public class BillboardInnerCard_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private BillboardInnerCard target;

  public BillboardInnerCard_ViewBinding(BillboardInnerCard target) {
    this(target, target);
  }

  public BillboardInnerCard_ViewBinding(BillboardInnerCard target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup is required: a missing id or a view of another class throws
    // IllegalStateException naming the field.
    target.mFirst = Utils.findRequiredViewAsType(source, R.id.first, "field 'mFirst'", BillboardSongListItemCell.class);
    target.mSecond = Utils.findRequiredViewAsType(source, R.id.second, "field 'mSecond'", BillboardSongListItemCell.class);
    target.mThird = Utils.findRequiredViewAsType(source, R.id.third, "field 'mThird'", BillboardSongListItemCell.class);
    target.mBanner = Utils.findRequiredViewAsType(source, R.id.banner, "field 'mBanner'", ImageItemCell.class);
  }

  @Override
  public void unbind() {
    BillboardInnerCard target = this.target;
    // A second unbind throws rather than nulling the fields of a card that was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFirst = null;
    target.mSecond = null;
    target.mThird = null;
    target.mBanner = null;

    super.unbind();
  }
}
