package com.miui.zeus.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
  private SharedPreferences prefs;

  /**
   * Reads the context at construction, so GlobalHolder.init must run first or this throws
   * IllegalStateException.
   */
  public PreferenceHelper(String prefsName) {
    prefs = GlobalHolder.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  public void putInt(String key, int value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(key, value);
    editor.apply();
  }

  public int getInt(String key, int defValue) {
    return prefs.getInt(key, defValue);
  }
}
