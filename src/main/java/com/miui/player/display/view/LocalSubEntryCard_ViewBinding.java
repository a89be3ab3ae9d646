/*
 * Assigns LocalSubEntryCard's setting and playlist views from a source view, failing if either is
 * missing, and nulls them on unbind; a second unbind throws.
 */
package com.miui.player.display.view;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;

public class LocalSubEntryCard_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private LocalSubEntryCard target;

  public LocalSubEntryCard_ViewBinding(LocalSubEntryCard target) {
    this(target, target);
  }

  public LocalSubEntryCard_ViewBinding(LocalSubEntryCard target, View source) {
    super(target, source);

    this.target = target;

    // Setting is kept as a plain View; only the playlist needs the TextView type.
    target.mSetting = Utils.findRequiredView(source, R.id.setting, "field 'mSetting'");
    target.mPlaylist = Utils.findRequiredViewAsType(source, R.id.playlist, "field 'mPlaylist'", TextView.class);
  }

  @Override
  public void unbind() {
    LocalSubEntryCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSetting = null;
    target.mPlaylist = null;

    super.unbind();
  }
}
