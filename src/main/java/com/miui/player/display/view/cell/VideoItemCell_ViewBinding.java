/*
 * Butter Knife binding for the video cell: it finds the required image, typed as
 * AspectSwitchImage, and the album view in a source view, and nulls both on unbind.
 */
package com.miui.player.display.view.cell;

import com.miui.player.R;

public class VideoItemCell_ViewBinding extends com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding {
  private com.miui.player.display.view.cell.VideoItemCell target;

  @android.support.annotation.UiThread
  public VideoItemCell_ViewBinding(com.miui.player.display.view.cell.VideoItemCell target) {
    this(target, target);
  }

  @android.support.annotation.UiThread
  public VideoItemCell_ViewBinding(com.miui.player.display.view.cell.VideoItemCell target, android.view.View source) {
    super(target, source);

    this.target = target;

    // A type-checked lookup that throws if the view with this id is not an AspectSwitchImage.
    target.mImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", com.miui.player.view.AspectSwitchImage.class);
    target.mViewAlbum = butterknife.internal.Utils.findRequiredView(source, R.id.view_album, "field 'mViewAlbum'");
  }

  @Override
  public void unbind() {
    com.miui.player.display.view.cell.VideoItemCell target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mViewAlbum = null;

    super.unbind();
  }
}
