/*
 * Looks up the views of a SongGroupListItemCell in a source view, assigns them to its fields and
 * clears them again on unbind, while the base card binding handles the parent's fields. The
 * one-argument constructor uses the cell itself as the source. The play controller, the arrow and
 * the three song rows may be absent from the layout and then stay null, but the image view must
 * exist or construction fails.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;
import com.miui.player.view.NetworkCoupleImage;

public class SongGroupListItemCell_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private SongGroupListItemCell target;

  public SongGroupListItemCell_ViewBinding(SongGroupListItemCell target) {
    this(target, target);
  }

  public SongGroupListItemCell_ViewBinding(SongGroupListItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mPlayController = Utils.findOptionalViewAsType(source, R.id.playcontroller, "field 'mPlayController'", PlayControlCell.class);
    target.mArrow = Utils.findOptionalViewAsType(source, R.id.arrow, "field 'mArrow'", ImageView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", NetworkCoupleImage.class);
    // Up to three song title rows, found by the ids song1, song2 and song3, are gathered into one
    // list in that order.
    target.mSongs = Utils.listOf(
        Utils.findOptionalViewAsType(source, R.id.song1, "field 'mSongs'", TextView.class),
        Utils.findOptionalViewAsType(source, R.id.song2, "field 'mSongs'", TextView.class),
        Utils.findOptionalViewAsType(source, R.id.song3, "field 'mSongs'", TextView.class)
    );
  }

  @Override
  public void unbind() {
    SongGroupListItemCell target = this.target;
    // A second unbind call fails here because the first call cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayController = null;
    target.mArrow = null;
    target.mImage = null;
    target.mSongs = null;

    // The parent's fields are released only after this class's own, the reverse of the
    // constructor, where super binds first.
    super.unbind();
  }
}
