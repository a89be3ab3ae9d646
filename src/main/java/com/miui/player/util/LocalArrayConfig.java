/*
 * Holds the built-in directory lists for local file scanning, keyed by name, and expands their
 * prefixed entries into real paths. An entry starting with '+' means a MIUI folder under each
 * storage root, and one starting with '*' means the storage root itself. getStringArray returns a
 * list by key, and parsePath turns one entry into one path for each storage that StorageUtils
 * returns.
 */
package com.miui.player.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.miui.player.app.ApplicationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Default config arrays of directories used by local file scanning.
 */
public final class LocalArrayConfig {

  private LocalArrayConfig() {
  }

  public static final String KEY_FILE_SCAN_SKIP_ARRAY = "file_scan_skip_array";
  public static final String KEY_FILE_SCAN_WHITE_LIST = "file_scan_white_list";
  public static final String KEY_FOLDER_UNSELECTED = "folder_unselected";

  private static final char DIR_PREFIX_MIUI = '+';
  private static final char DIR_PREFIX_EXTERNAL = '*';

  /**
   * Adding a char to a String concatenates, so DIR_PREFIX_MIUI + "/radio/" is the string
   * "+/radio/".
   */
  private static final String[] VALUE_FILE_SCAN_SKIP_ARRAY = new String[] {
      DIR_PREFIX_MIUI + "/sound_recorder/",
      DIR_PREFIX_MIUI + "/radio/",
      DIR_PREFIX_EXTERNAL + "/183/LizhiFM/",
      DIR_PREFIX_EXTERNAL + "/ting/",
      DIR_PREFIX_EXTERNAL + "/QTBookDownloadRadio/",
      DIR_PREFIX_EXTERNAL + "/kugouFM/",
      DIR_PREFIX_EXTERNAL + "/tingshu/",
      DIR_PREFIX_EXTERNAL + "/BaiduLebo/",
      DIR_PREFIX_EXTERNAL + "/DuoTin/",
      DIR_PREFIX_EXTERNAL + "/KwTingShu/",
      DIR_PREFIX_EXTERNAL + "/善听/",
      DIR_PREFIX_EXTERNAL + "/掌阅听书/",
      DIR_PREFIX_EXTERNAL + "/RM/",
      DIR_PREFIX_EXTERNAL + "/Tencent/MicroMsg/",
  };
  private static final String[] VALUE_FILE_SCAN_WHITE_LIST = new String[] {
      String.valueOf(DIR_PREFIX_EXTERNAL),
      DIR_PREFIX_EXTERNAL + "/Android/data/com.miui.player/files/Music/",
      DIR_PREFIX_EXTERNAL + "/Android/data/com.kugou.android/kgmusic/download/",
      DIR_PREFIX_EXTERNAL + "/Android/data/cn.kuwo.player/",
      DIR_PREFIX_EXTERNAL + "/Android/data/com.tencent.qqmusic/files/qqmusic/song/",
      DIR_PREFIX_EXTERNAL + "/Android/data/fm.xiami.main/xiami/audios/",
      DIR_PREFIX_EXTERNAL + "/Android/data/com.netease.cloudmusic/files/Documents/Music/",
      DIR_PREFIX_EXTERNAL + "/Android/data/com.sds.android.ttpod/song/",
      DIR_PREFIX_EXTERNAL + "/诗歌本/",
  };

  private static final String[] VALUE_FOLDER_UNSELECTED = new String[] {
      DIR_PREFIX_MIUI + "/ringtone/",
  };

  /**
   * Filled once in the static block and only read afterwards; ArrayMap itself has no locking.
   */
  private static final Map<String, Object> DEFAULT_VALUES = new ArrayMap<String, Object>();
  static {
    DEFAULT_VALUES.put(KEY_FILE_SCAN_SKIP_ARRAY, VALUE_FILE_SCAN_SKIP_ARRAY);
    DEFAULT_VALUES.put(KEY_FILE_SCAN_WHITE_LIST, VALUE_FILE_SCAN_WHITE_LIST);
    DEFAULT_VALUES.put(KEY_FOLDER_UNSELECTED, VALUE_FOLDER_UNSELECTED);
  }

  @SuppressWarnings("unchecked")
  public static String[] getStringArray(String key) {
    // Returns the stored array itself, not a copy, so changing its elements changes the default
    // for every caller. An unknown key gives null.
    return (String[]) DEFAULT_VALUES.get(key);
  }

  /**
   * Expands a prefixed path ('+' for the MIUI folder, '*' for the storage root)
   * into the matching path on every storage.
   */
  public static Collection<String> parsePath(String path) {

    Context context = ApplicationHelper.instance().getContext();
    Collection<String> ret = new ArrayList<String>();

    if (!TextUtils.isEmpty(path)
        && (path.charAt(0) == DIR_PREFIX_MIUI || path
            .charAt(0) == DIR_PREFIX_EXTERNAL)) {
      // Example: "+/radio/" gives the prefix "/MIUI/" and the path "radio/", so storage root S
      // becomes S + "/MIUI/radio/". A bare "*", or any entry whose second character is not '/',
      // gives just S + "/".
      String prefix = "/" + ((path.charAt(0) == DIR_PREFIX_MIUI) ? "MIUI/" : "");
      path = path.length() >= 3 && path.charAt(1) == '/' ? path.substring(2) : "";
      for (String dir : StorageUtils.getAllStoragePaths(context)) {
        ret.add(dir + prefix + path);
      }
    }
    // An empty path, or one without a known prefix, returns an empty collection.
    return ret;
  }
}
