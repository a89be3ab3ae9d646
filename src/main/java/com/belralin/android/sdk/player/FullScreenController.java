/*
 * Drives a player activity's requested orientation so that full screen means landscape. Callers
 * forward lifecycle, configuration and back-press events to it. The controller reads the current
 * orientation from the activity's resources and responds by locking landscape, locking portrait,
 * or, after a delay, handing rotation back to the user's setting. A delayed task on a handler
 * bound to the constructing thread's looper performs that handback, and onDestroy must come last
 * because it drops the activity.
 */
package com.belralin.android.sdk.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;

import com.xiaomi.music.util.MusicLog;

public class FullScreenController {
  private Handler mHandler = new Handler();
  /**
   * Rechecks the orientation when it fires, so if the screen turned back to landscape during the
   * delay, the landscape lock stays.
   */
  private Runnable mResetTask = new Runnable() {
    @Override
    public void run() {
      if (!isFullScreen()) {
        resetSensor();
      }
    }
  };
  private Activity mActivity;

  public FullScreenController(Activity activity) {
    mActivity = activity;
  }

  public void onResume() {
    resetSensor();
  }

  public void onPause() {
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
  }

  public void onConfigurationChanged(Configuration config) {
    MusicLog.i("FullScreenController", "onConfigurationChanged, new orientation="
      + config.orientation);
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      mHandler.removeCallbacks(mResetTask);
      toFullScreen();
    } else {
      // In portrait, unlocking waits 3000 ms. For example, back in landscape locks portrait, the
      // configuration turns portrait, and three seconds later rotation follows the user again.
      // Rotating back to landscape first cancels this in the branch above.
      mHandler.postDelayed(mResetTask, 3000);
    }
  }

  private void resetSensor() {
    MusicLog.i("FullScreenController", "resetSensor");
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
  }

  private void toFullScreen() {
    MusicLog.i("FullScreenController", "toFullScreen");
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  private void toSmallScreen() {
    MusicLog.i("FullScreenController", "toSmallScreen");
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  private boolean isFullScreen() {
    return mActivity.getResources().getConfiguration().orientation
      == Configuration.ORIENTATION_LANDSCAPE;
  }

  public void fullScreenChange() {
    if (!isFullScreen()) {
      toFullScreen();
    } else {
      toSmallScreen();
    }
  }

  public void onDestroy() {
    // Cancelled before the activity is dropped, because the task calls isFullScreen on it.
    mHandler.removeCallbacks(mResetTask);
    mActivity = null;
  }

  /**
   * Returns true only when it consumed the press by leaving full screen.
   */
  public boolean onBackPressed() {
    if (isFullScreen()) {
      toSmallScreen();
      return true;
    }
    return false;
  }

  public Activity getActivity() {
    return mActivity;
  }
}
