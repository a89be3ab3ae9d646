/*
 * Answers device and build capability questions through independent static checks: whether a file
 * extension supports ID3 tags, device feature flags, locale layout direction, and values read from
 * system settings. Each method reads its source afresh on every call, so nothing is cached between
 * calls.
 */
package com.miui.player.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.music.util.FeatureParser;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.MiuiFeatureUtils;
import com.xiaomi.music.util.MusicLog;

import java.util.Locale;

public class Configuration {
    private static final String TAG_LITE_MODE = "LiteMode";
    private static final String TAG_LIMIT_MODE = "LimitMode";
    public static final String KEY_SUPPORT_PRESET_MUSIC = "support_preset_music";
    public static final String MUSIC_IN_WHITE_LIST = "music_in_white_list";

    public static final boolean ONLINE_SWITCH_ENABLE = false;
    public static final boolean DEBUG_IMCOMPACT = false;

    /**
     * Compares the file's extension with SUPPORT_ID3_EXT ignoring case, so an extension returned
     * as "MP3" matches "mp3". A null file, or an extension outside the list, gives false.
     */
    public static boolean isSupportID3(String file) {
        if (file == null) {
            return false;
        }

        String ext = FileNameUtils.getFileExtension(file);
        for (String supportExt : SUPPORT_ID3_EXT) {
            if (supportExt.equalsIgnoreCase(ext)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSupportPresetMusic() {
        return FeatureParser.getBoolean(KEY_SUPPORT_PRESET_MUSIC, false);
    }

    public static boolean isLitMode() {
        // Verbose logging enabled for the LiteMode tag forces lite mode on, whatever the device
        // feature reports.
        if (MusicLog.isLoggable(TAG_LITE_MODE, Log.VERBOSE)) {
            return true;
        }
        return MiuiFeatureUtils.isLiteMode();
    }

    public static boolean isSupportRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isPowerSaveModeEnabled(Context context) {
        // The setting defaults to 0 when absent, so power save counts as on only when it is stored
        // as exactly 1.
        return Settings.System.getInt(context.getContentResolver(), "POWER_SAVE_MODE_OPEN", 0) == 1;
    }

    private static final String[] SUPPORT_ID3_EXT = {
            "mp3",
            "ogg",
            "flac",
            "mpc",
            "mp+",
            "ape",
            "wma"
    };

    public static boolean isSupportPriorityStorage() {
        return true;
    }

    // 在线开关是否已开启
    public static boolean isOnlineSwitchOpened(final Context context) {
        // With ONLINE_SWITCH_ENABLE set to false this branch is taken and the method returns true.
        if (!ONLINE_SWITCH_ENABLE) {
            return true;
        }

        return false;
    }

    public static boolean isMusicInWhiteList(final Context context) {
        // Unlike the power save check, a missing setting defaults to 1, so the app counts as
        // whitelisted unless some other value is stored.
        return Settings.Global.getInt(context.getContentResolver(), "music_in_white_list", 1) == 1;
    }

    public static boolean isSupportDownloadAfterFavorite() {
        return false;
    }
}
