/*
 * Applies a hi-fi mode switch to one MediaPlayer by calling its setParameters method through
 * reflection. The constructor sends a fixed parameter and then the current hi-fi state read from
 * AudioManager, and registers itself as a receiver. After that, broadcasts that carry the toggle
 * command update the cached state and apply it. resetState re-sends the fixed parameter and the
 * cached state after the player has been reset. release() unregisters the receiver.
 */
package com.xiaomi.music.asyncplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.music.util.MusicLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class HifiHelper extends BroadcastReceiver {

  private static final String TAG = "HifiHelper";

  private static final String MODE_HIFI = "hifi_mode";

  public static final String COMMEND_VALUE_TOGGLE_HIFI = "toggleHiFi";

  private static final String KEY_COMMEND = "command";

  private static final String ACTION_SERVICE_COMMEND = "com.miui.player.musicservicecommand";

  private final Context mContext;
  private final MediaPlayer mMediaPlayer;
  /**
   * This is written by onReceive and read by resetState; it holds a full "hifi_mode=true|false"
   * string, or the raw empty value from a broadcast.
   */
  private String mCachedHifiState;

  HifiHelper(Context context, MediaPlayer mediaPlayer) {
    // The receiver is registered against the application context, not against the caller's
    // context.
    mContext = context.getApplicationContext();
    mMediaPlayer = mediaPlayer;
    setParameter(mMediaPlayer, "xiaomi=miuimusic");
    mCachedHifiState = getHiFiState();
    setParameter(mMediaPlayer, mCachedHifiState);

    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_SERVICE_COMMEND);
    // This registration is undone only by release().
    mContext.registerReceiver(this, filter);
  }

  /**
   * Reads a system property through reflection because SystemProperties is hidden from the public
   * SDK. Any reflection failure returns false. An empty result keeps the default, which contains
   * "false". A value such as "true" or "TRUE" returns true.
   */
  public static boolean isSupportHiFi() {
    String hifi = "default_hifi_support=false";
    try {
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      Method getHiFi = clazz.getDeclaredMethod("get", String.class);
      Object result = getHiFi.invoke(null, "ro.audio.hifi");
      if (!TextUtils.isEmpty((String)result)) {
        hifi = (String)result;
      }
      Log.i(TAG, "get ro.audio.hifi from reflect: " + hifi);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
            | IllegalArgumentException | InvocationTargetException e) {
      // this should not happened
      MusicLog.e(TAG, "", e);
      return false;
    }
    // 返回是否包含 true
    return hifi.toLowerCase().contains("true");
  }

  private String getHiFiState() {
    // 获取当前mode hifi 状态信息
    String parameter = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
            .getParameters(MODE_HIFI);

    // null 就是false
    if (parameter == null) {
      parameter = "default_hifi_mode=false";
    }
    MusicLog.d(TAG, "HIFI mode get: " + parameter);
    // Any answer not containing "false" counts as on; for example, "hifi_mode=1" becomes
    // "hifi_mode=true", and a null answer becomes "hifi_mode=false".
    return "hifi_mode=" + !parameter.contains("false");
  }

  // 只保留 hifi_mode 的开关状态
  private static String toHifiModeParameter(String state) {
    // A null or empty state is passed through unchanged; resetState then skips it, but onReceive
    // still sends it to the player.
    if (TextUtils.isEmpty(state)) {
      return state;
    }
    return MODE_HIFI + "=" + !state.contains("false");
  }

  /**
   * The method is looked up on the player's runtime class; a missing method or a failed call is
   * only logged, and the player is left unchanged.
   */
  private static void setParameter(MediaPlayer mediaPlayer, String parameters) {
    try {
      // 设置Player 的params
      Method setParameters = mediaPlayer.getClass().getMethod("setParameters", String.class);
      setParameters.invoke(mediaPlayer, parameters);
      MusicLog.i(TAG, "setParameter, param=" + parameters);
    } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
              | InvocationTargetException e) {
      MusicLog.e(TAG, "", e);
    }
  }

  void resetState() {
    // The fixed parameter is sent before the hi-fi state, which is the same order the constructor
    // uses.
    setParameter(mMediaPlayer, "xiaomi=miuimusic");
    if (!TextUtils.isEmpty(mCachedHifiState)) {
      setParameter(mMediaPlayer, mCachedHifiState);
    }
  }

  void release() {
    mContext.unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String command = intent.getStringExtra(KEY_COMMEND);
    if (COMMEND_VALUE_TOGGLE_HIFI.equals(command)) {
      // The cache is updated before the state is applied, so a later resetState re-sends the
      // latest toggle.
      mCachedHifiState = toHifiModeParameter(intent.getStringExtra("hifi_state"));
      setParameter(mMediaPlayer, mCachedHifiState);
    }
  }
}
