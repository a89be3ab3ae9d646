/*
 * Binds the fragment's three view fields to views in the inflated layout by id, and fails if any
 * view is missing or has the wrong type. unbind clears those fields and may run only once.
 */
package com.miui.player.phone.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.NetworkSwitchImage;
import com.miui.player.view.TitleView;

public class ModifyPlaylistFragment_ViewBinding implements Unbinder {
  private ModifyPlaylistFragment target;

  @UiThread
  public ModifyPlaylistFragment_ViewBinding(ModifyPlaylistFragment target, View source) {
    this.target = target;

    target.mEditTitle = Utils.findRequiredViewAsType(source, R.id.edt_title, "field 'mEditTitle'", EditText.class);
    target.mPlaylistCover = Utils.findRequiredViewAsType(source, R.id.playlist_cover, "field 'mPlaylistCover'", NetworkSwitchImage.class);
    target.mActionBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mActionBar'", TitleView.class);
  }

  @Override
  public void unbind() {
    ModifyPlaylistFragment target = this.target;
    // A second unbind throws, because the target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditTitle = null;
    target.mPlaylistCover = null;
    target.mActionBar = null;
  }
}
