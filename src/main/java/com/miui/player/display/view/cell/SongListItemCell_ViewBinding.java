/*
 * Finds the views of a SongListItemCell in the source view and assigns them to its fields after
 * the base card binding runs, then nulls them on unbind. Only the play stub is required, so a
 * layout without play_stub makes construction fail. The number, menu, third title and image may be
 * absent and then stay null, which is why SongListItemCell checks them before use. The play
 * indicator and progress bar are not bound here, because the cell finds them itself after
 * inflating the stub.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

public class SongListItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private SongListItemCell target;

  public SongListItemCell_ViewBinding(SongListItemCell target) {
    this(target, target);
  }

  public SongListItemCell_ViewBinding(SongListItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mNumber = Utils.findOptionalViewAsType(source, R.id.number, "field 'mNumber'", TextView.class);
    target.mItemMenu = Utils.findOptionalViewAsType(source, R.id.item_menu, "field 'mItemMenu'", ImageView.class);
    target.mPlayStub = Utils.findRequiredViewAsType(source, R.id.play_stub, "field 'mPlayStub'", ViewStub.class);
    target.mThridTitle = Utils.findOptionalViewAsType(source, R.id.tri_title, "field 'mThridTitle'", TextView.class);
    target.mImage = Utils.findOptionalViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
  }

  @Override
  public void unbind() {
    SongListItemCell target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNumber = null;
    target.mItemMenu = null;
    target.mPlayStub = null;
    target.mThridTitle = null;
    target.mImage = null;

    super.unbind();
  }
}
