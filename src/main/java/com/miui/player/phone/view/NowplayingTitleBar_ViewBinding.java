/*
 * Assigns the back and more buttons and the title and subtitle views from the layout to the
 * target's fields, then nulls them on unbind. The one-argument constructor looks inside the target
 * itself. Each lookup throws if the id is missing or the view is not of the expected type. unbind
 * throws if it runs a second time.
 */
package com.miui.player.phone.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public class NowplayingTitleBar_ViewBinding implements Unbinder {
  private NowplayingTitleBar target;

  public NowplayingTitleBar_ViewBinding(NowplayingTitleBar target) {
    this(target, target);
  }

  public NowplayingTitleBar_ViewBinding(NowplayingTitleBar target, View source) {
    this.target = target;

    target.mViewBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mViewBack'", ImageView.class);
    target.mMore = Utils.findRequiredViewAsType(source, R.id.more, "field 'mMore'", ImageView.class);
    target.mViewTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mViewTitle'", TextView.class);
    target.mViewSubTitle = Utils.findRequiredViewAsType(source, R.id.sub_title, "field 'mViewSubTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    NowplayingTitleBar target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later unbind call fails the check above.
    this.target = null;

    target.mViewBack = null;
    target.mMore = null;
    target.mViewTitle = null;
    target.mViewSubTitle = null;
  }
}
