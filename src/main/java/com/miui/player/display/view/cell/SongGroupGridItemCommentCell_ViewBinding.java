/*
 * Adds optional lookups for the reader count, comment count and comment switcher on top of the
 * grid cell binding, so each of these fields may be null in the cell. unbind clears these three
 * fields before the parent binding clears its own, and throws if the bindings were already
 * cleared.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;

public class SongGroupGridItemCommentCell_ViewBinding extends SongGroupGridItemCell_ViewBinding {
  private SongGroupGridItemCommentCell target;

  public SongGroupGridItemCommentCell_ViewBinding(SongGroupGridItemCommentCell target) {
    // Searches the cell's own view tree.
    this(target, target);
  }

  public SongGroupGridItemCommentCell_ViewBinding(SongGroupGridItemCommentCell target, View source) {
    super(target, source);

    this.target = target;

    target.mReaderCount = Utils.findOptionalViewAsType(source, R.id.reader_count, "field 'mReaderCount'", TextView.class);
    target.mCommentCount = Utils.findOptionalViewAsType(source, R.id.comment_count, "field 'mCommentCount'", TextView.class);
    target.mComments = Utils.findOptionalViewAsType(source, R.id.comments, "field 'mComments'", TextSwitcher.class);
  }

  @Override
  public void unbind() {
    SongGroupGridItemCommentCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReaderCount = null;
    target.mCommentCount = null;
    target.mComments = null;

    super.unbind();
  }
}
