/*
 * Fills the video cell's image and stub fields from the source view and resolves its two
 * background colors through that view's context. unbind drops the target and nulls the view
 * references; the color ints are left as they are. Calling unbind a second time throws.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewStub;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.AspectSwitchImage;

public class VideoListItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private VideoListItemCell target;

  /**
   * The cell serves as both target and source, so views are looked up inside the cell itself.
   */
  public VideoListItemCell_ViewBinding(VideoListItemCell target) {
    this(target, target);
  }

  public VideoListItemCell_ViewBinding(VideoListItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", AspectSwitchImage.class);
    target.mPlayStub = Utils.findRequiredViewAsType(source, R.id.play_stub, "field 'mPlayStub'", ViewStub.class);

    Context context = source.getContext();
    target.mBgColorIsPlaying = ContextCompat.getColor(context, R.color.video_playlist_nowplaying_item_bg);
    target.mBgColorIsNotPlaying = ContextCompat.getColor(context, android.R.color.white);
  }

  @Override
  public void unbind() {
    VideoListItemCell target = this.target;
    // A second unbind finds target already null and fails instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mPlayStub = null;

    super.unbind();
  }
}
