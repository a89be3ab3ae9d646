/*
 * Butter Knife view binding for the picker header. The constructor looks up the required
 * local_song TextView in the source view and assigns it to the target's field. Unbind clears that
 * field before the superclass clears its own, and the one-argument constructor uses the card
 * itself as the source.
 */
package com.miui.player.display.view;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;

public class SonggroupPickerHeader_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private SonggroupPickerHeader target;

  public SonggroupPickerHeader_ViewBinding(SonggroupPickerHeader target) {
    this(target, target);
  }

  public SonggroupPickerHeader_ViewBinding(SonggroupPickerHeader target, View source) {
    super(target, source);
    this.target = target;

    target.mLocalSong = Utils.findRequiredViewAsType(source, R.id.local_song, "field 'mLocalSong'", TextView.class);
  }

  @Override
  public void unbind() {
    SonggroupPickerHeader target = this.target;
    // Unbind works only once, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLocalSong = null;

    super.unbind();
  }
}
