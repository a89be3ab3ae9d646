/*
 * Inflates an alert layout into the player's parent view and forwards taps on its play button to
 * an optional listener, which may be set or replaced at any time after construction.
 */
package com.belralin.android.sdk.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.player.R;

public class PlayCellularAlertView extends OverlayViewWrapper {
  public interface DataTrafficViewListener {
    void onClickPlay();
  }

  private DataTrafficViewListener mListener;

  public PlayCellularAlertView(ViewGroup parent, boolean fullScreen) {
    super(parent, fullScreen);
  }

  @Override
  protected View initView(final ViewGroup parent) {
    // With a non-null root, inflate attaches the layout to parent and returns parent itself, so
    // the lookup below searches the whole parent.
    View playCellularAlertView = LayoutInflater.from(parent.getContext()).inflate(
      R.layout.video_player_traffic_alert, parent);
    View playTipsBtnEntry = playCellularAlertView.findViewById(R.id.play_now_btn);

    ((TextView) playTipsBtnEntry).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Taps made before a listener is set are ignored.
        if (mListener != null) {
          mListener.onClickPlay();
        }
      }
    });
    return playCellularAlertView;
  }

  public void setDataTrafficViewListener(DataTrafficViewListener l) {
    mListener = l;
  }
}
