/*
 * Finds the album view in the layout, stores it in the target's field and clears the field again
 * on unbind. The one-argument constructor looks the view up inside the target itself. unbind may
 * run once; a second call throws.
 */
package com.miui.player.phone.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public class NowplayingContent_ViewBinding implements Unbinder {
  private NowplayingContent target;

  public NowplayingContent_ViewBinding(NowplayingContent target) {
    this(target, target);
  }

  public NowplayingContent_ViewBinding(NowplayingContent target, View source) {
    this.target = target;

    // Throws if the layout has no album_image view or that view is not a NowplayingAlbumView.
    target.mImageAlbum = Utils.findRequiredViewAsType(source, R.id.album_image, "field 'mImageAlbum'", NowplayingAlbumView.class);
  }

  @Override
  public void unbind() {
    NowplayingContent target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageAlbum = null;
  }
}
