/*
 * Connects NowplayingCircle's mContent and mCircleProgressBar fields to the views with ids content
 * and song_progress under source, failing if either is missing or of the wrong type. unbind clears
 * both fields and throws on a second call, since target is nulled on the first.
 */
package com.miui.player.view;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public class NowplayingCircle_ViewBinding implements Unbinder {
  private NowplayingCircle target;

  public NowplayingCircle_ViewBinding(NowplayingCircle target) {
    this(target, target);
  }

  public NowplayingCircle_ViewBinding(NowplayingCircle target, View source) {
    this.target = target;

    target.mContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContent'", FrameLayout.class);
    target.mCircleProgressBar = Utils.findRequiredViewAsType(source, R.id.song_progress, "field 'mCircleProgressBar'", RefreshCircleProgressBar.class);
  }

  @Override
  public void unbind() {
    NowplayingCircle target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContent = null;
    target.mCircleProgressBar = null;
  }
}
