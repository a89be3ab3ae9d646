/*
 * Tracks whether stored scan results predate the current scanner version and runs the matching
 * one-off database upgrades. needUpdate compares the saved version with SCANNER_VERSION and
 * records pending work as preference flags. update then runs the local and online upgrades those
 * flags ask for, creates the preset playlist if it is still due, and saves the current version.
 * needUpdate must run before update, since it sets the flags, and any work left pending carries
 * over to a later call.
 */
package com.miui.player.scanner;

import android.content.Context;

import com.miui.player.content.MusicDBUpgradeHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.util.Configuration;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;

public class FileScanVersionHelper {
    private static final String TAG = "FileScanVersionHelper";

    /**
     * Raising this value makes every install with an older stored version redo the local audio
     * upgrade on its next needUpdate and update cycle.
     */
    private static final int SCANNER_VERSION = 11;

    public static boolean versionChanged(Context context) {
        // Only compares the versions; unlike needUpdate, it sets no flags.
        return SCANNER_VERSION > getDataVersion(context);
    }

    public static boolean needUpdate(Context context) {
        int dataVersion = getDataVersion(context);
        // Example: a stored version of 2 sets both flags (2 < 3 and 2 < 11), 5 sets only the local
        // flag, and 11 sets neither.
        if (dataVersion < 3) {
            PreferenceCache.setBoolean(context, "update_online_audio_info", true);
        }

        if (SCANNER_VERSION > dataVersion) {
            PreferenceCache.setBoolean(context, "update_local_audio_info", true);
        }

        // Flags left true by an earlier call still count here, so a deferred online update keeps
        // reporting that work is pending.
        return PreferenceCache.getBoolean(context, "update_local_audio_info")
                || PreferenceCache.getBoolean(context, "update_online_audio_info")
                || needPostHandle(context);
    }

    public static void update(Context context) {
        if (PreferenceCache.getBoolean(context, "update_local_audio_info")) {
            MusicLog.i(TAG, "update local audios from " + getDataVersion(context) + " to " + SCANNER_VERSION);
            try {
                MusicDBUpgradeHelper.updateAudiosWithScannedAudios(context);
            } catch (Throwable e) {
                MusicLog.e(TAG, "update local audios fail", e);
            } finally {
                // The flag is cleared even when the upgrade throws, so a failed local upgrade is
                // not retried.
                PreferenceCache.setBoolean(context, "update_local_audio_info", false);
            }
        }

        if (PreferenceCache.getBoolean(context, "update_online_audio_info")) {
            // Without an allowed, active network the flag stays set and the step is tried again on
            // a later update. Once the step starts, its flag is cleared whether it succeeds or
            // fails.
            if (NetworkUtil.isNetworkAllow() && NetworkUtil.isActive(context)) {
                MusicLog.i(TAG, "update online audios from " + getDataVersion(context) + " to " + SCANNER_VERSION);
                try {
                    MusicDBUpgradeHelper.updateOnlineAudiosInAudiosTable(context);
                } catch (Throwable e) {
                    MusicLog.e(TAG, "update online audios fail", e);
                } finally {
                    PreferenceCache.setBoolean(context, "update_online_audio_info", false);
                }
            }
        }

        postHandle(context);
        // The version is saved only after the upgrades, so the log lines above still show the old
        // version. It is saved even when the online step was deferred, because that step stays
        // tracked by its own flag.
        setDataVersion(context, SCANNER_VERSION);
    }

    private static int getDataVersion(Context context) {
        return PreferenceCache.getInt(context, "scan_result_version");
    }

    private static void setDataVersion(Context context, int version) {
        PreferenceCache.setInt(context, "scan_result_version", version);
    }

    private static boolean needPostHandle(Context context) {
        // Uses the same condition as postHandle, so needUpdate keeps returning true until the
        // preset playlist has been created.
        return Configuration.isSupportPresetMusic()
                && !PreferenceCache.getBoolean(context, "has_create_preset_music_playlist");
    }

    private static void postHandle(Context context) {
        if (Configuration.isSupportPresetMusic() &&
                !PreferenceCache.getBoolean(context, "has_create_preset_music_playlist")) {
            // The done flag is set only after this call returns. If it throws, the flag stays
            // false and the exception leaves update before the version is saved.
            MusicDBUpgradeHelper.initPresetMusicPlaylist(context);
            PreferenceCache.setBoolean(context, "has_create_preset_music_playlist", true);
        }
    }
}
