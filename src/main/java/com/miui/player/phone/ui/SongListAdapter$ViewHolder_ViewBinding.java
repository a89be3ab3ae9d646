/*
 * Binds the four views of a song list row to the matching fields of a SongListAdapter.ViewHolder,
 * and clears them again. The constructor looks up each view by id in the given row view and
 * assigns it to its field. A missing view makes the lookup throw.
 */
package com.miui.player.phone.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public final class SongListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SongListAdapter.ViewHolder target;

  public SongListAdapter$ViewHolder_ViewBinding(SongListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.playStub = Utils.findRequiredViewAsType(source, R.id.play_stub, "field 'playStub'", ViewStub.class);
    target.operation = Utils.findRequiredViewAsType(source, R.id.operation, "field 'operation'", ImageView.class);
  }

  @Override
  public void unbind() {
    SongListAdapter.ViewHolder target = this.target;
    // The first unbind clears the target reference, so a second call throws instead of nulling
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.subtitle = null;
    target.playStub = null;
    target.operation = null;
  }
}
