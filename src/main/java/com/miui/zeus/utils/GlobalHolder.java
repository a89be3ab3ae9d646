/*
 * Process-wide holder for the application context, a weak reference to the first activity passed
 * in, a random session id, and a handler on the main looper. init may be called repeatedly, since
 * each value is set only while it is still missing. getContext throws until init has run.
 */
package com.miui.zeus.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.utils.system.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.UUID;

public final class GlobalHolder {
  private static Context appContext;
  private static WeakReference<Activity> activityRef;
  private static String sessionId;

  private static Handler mainHandler;

  static {
    mainHandler = new Handler(Looper.getMainLooper());
  }

  public static void init(Context context) {
    if (appContext == null) {
      appContext = AndroidUtils.getAppContext(context);
    }
    // Only an Activity context is kept, and weakly, so the holder does not keep it alive.
    if (activityRef == null && context instanceof Activity) {
      activityRef = new WeakReference<>((Activity) context);
    }
    if (TextUtils.isEmpty(sessionId)) {
      sessionId = UUID.randomUUID().toString();
    }
  }

  public static Context getContext() {
    checkInit();
    return appContext;
  }

  public static Handler getMainHandler() {
    return mainHandler;
  }

  private static void checkInit() {
    if (appContext == null) {
      throw new IllegalStateException("GlobalHolder should be init before using");
    }
  }
}
