/*
 * Base for views drawn over the player. The constructor builds the view through initView and then
 * applies the initial full-screen state, and both hooks do nothing here.
 */
package com.belralin.android.sdk.player;

import android.view.View;
import android.view.ViewGroup;

public class OverlayViewWrapper {
  private View mView;

  public OverlayViewWrapper(ViewGroup parent, boolean fullScreen) {
    mView = initView(parent);
    onFullScreenChanged(fullScreen);
  }

  public void onFullScreenChanged(boolean fullScreen) {

  }

  protected View initView(ViewGroup parent) {
    return null;
  }

}
