/*
 * Wires the bar's views and click handling from a source view. Five views are looked up by id into
 * the bar's fields. The playlist button and the bar root each get a debouncing click listener that
 * calls startPlaybackFragment. The clicked views are kept so that unbind can remove their
 * listeners and null every bound field.
 */
package com.miui.player.phone.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.CircleImageView;

public class NowplayingBar_ViewBinding implements Unbinder {
  private NowplayingBar target;

  private View view2131231061;

  private View view2131230807;

  public NowplayingBar_ViewBinding(NowplayingBar target) {
    // Uses the bar itself as the view to search.
    this(target, target);
  }

  public NowplayingBar_ViewBinding(final NowplayingBar target, View source) {
    this.target = target;

    View view;
    target.mViewPrimary = Utils.findRequiredViewAsType(source, R.id.primary_text, "field 'mViewPrimary'", TextView.class);
    target.mViewSecondary = Utils.findRequiredViewAsType(source, R.id.secondary_text, "field 'mViewSecondary'", TextView.class);
    target.mViewHint = Utils.findRequiredViewAsType(source, R.id.hint_text, "field 'mViewHint'", TextView.class);
    target.mPlayController = Utils.findRequiredViewAsType(source, R.id.play_control, "field 'mPlayController'", PlayController.class);
    target.mViewAlbum = Utils.findRequiredViewAsType(source, R.id.album, "field 'mViewAlbum'", CircleImageView.class);
    // The playlist button is both a bound field and a click target, so it is looked up once and
    // cast separately.
    view = Utils.findRequiredView(source, R.id.btn_playlist, "field 'mViewBtnPlaylist' and method 'startPlaybackFragment'");
    target.mViewBtnPlaylist = Utils.castView(view, R.id.btn_playlist, "field 'mViewBtnPlaylist'", ImageView.class);
    view2131230807 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startPlaybackFragment(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nowplaying_bar, "method 'startPlaybackFragment'");
    view2131231061 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startPlaybackFragment(p0);
      }
    });
  }

  @Override
  public void unbind() {
    NowplayingBar target = this.target;
    // A second unbind throws, since the first one clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPrimary = null;
    target.mViewSecondary = null;
    target.mViewHint = null;
    target.mPlayController = null;
    target.mViewAlbum = null;
    target.mViewBtnPlaylist = null;

    view2131230807.setOnClickListener(null);
    view2131230807 = null;
    view2131231061.setOnClickListener(null);
    view2131231061 = null;
  }
}
