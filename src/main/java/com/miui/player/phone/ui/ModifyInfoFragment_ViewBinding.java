/*
 * Connects ModifyInfoFragment's four view fields to views found by id in the inflated layout,
 * failing if a required view is missing, and clears them again on unbind. The constructor keeps
 * the target so that unbind can null its fields only once.
 */
package com.miui.player.phone.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.TitleView;

public class ModifyInfoFragment_ViewBinding implements Unbinder {
  private ModifyInfoFragment target;

  public ModifyInfoFragment_ViewBinding(ModifyInfoFragment target, View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleView'", TitleView.class);
    target.mSongNameLine = Utils.findRequiredView(source, R.id.song_name_line, "field 'mSongNameLine'");
    target.mArtistNameLine = Utils.findRequiredView(source, R.id.artist_name_line, "field 'mArtistNameLine'");
    target.mAlbumNameLine = Utils.findRequiredView(source, R.id.album_name_line, "field 'mAlbumNameLine'");
  }

  @Override
  public void unbind() {
    ModifyInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any second unbind throw instead of clearing the fields again.
    this.target = null;

    target.mTitleView = null;
    target.mSongNameLine = null;
    target.mArtistNameLine = null;
    target.mAlbumNameLine = null;
  }
}
