/*
 * Finds each control the player controller declares with a binding annotation and stores it in the
 * target's fields, then nulls those fields on unbind. The seek bar is not among them; the
 * controller finds it itself. Each lookup throws if the id is missing or, where a type is given,
 * the view is of another type. The one-argument constructor searches inside the target. unbind may
 * run once; a second call throws.
 */
package com.miui.player.phone.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public class NowplayingPlayController_ViewBinding implements Unbinder {
  private NowplayingPlayController target;

  public NowplayingPlayController_ViewBinding(NowplayingPlayController target) {
    this(target, target);
  }

  public NowplayingPlayController_ViewBinding(NowplayingPlayController target, View source) {
    this.target = target;

    target.mPlayController = Utils.findRequiredViewAsType(source, R.id.play_control, "field 'mPlayController'", PlayController.class);
    target.mPlayMode = Utils.findRequiredViewAsType(source, R.id.play_mode, "field 'mPlayMode'", ImageView.class);
    target.mPlayListBtn = Utils.findRequiredViewAsType(source, R.id.play_list, "field 'mPlayListBtn'", ImageView.class);
    // The time indicator is stored as a plain View, so no type check is made.
    target.mTimeIndicator = Utils.findRequiredView(source, R.id.time_indicator, "field 'mTimeIndicator'");
    target.mCurrentTimeTextView = Utils.findRequiredViewAsType(source, R.id.currenttime, "field 'mCurrentTimeTextView'", TextView.class);
    target.mTotalTimeTextView = Utils.findRequiredViewAsType(source, R.id.totaltime, "field 'mTotalTimeTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    NowplayingPlayController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field assigned in the constructor, so the target keeps no references to these
    // views.
    target.mPlayController = null;
    target.mPlayMode = null;
    target.mPlayListBtn = null;
    target.mTimeIndicator = null;
    target.mCurrentTimeTextView = null;
    target.mTotalTimeTextView = null;
  }
}
