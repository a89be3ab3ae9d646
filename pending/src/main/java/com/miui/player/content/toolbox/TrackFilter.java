package com.miui.player.content.toolbox;

import android.content.Context;
import android.text.TextUtils;

import com.miui.player.content.preference.PreferenceCache;

/**
 * The filter of local tracks the settings ask for: tracks in skipped or unselected folders, and,
 * when those filters are on, tracks shorter than filter_by_duration_progress seconds or smaller
 * than filter_by_size_progress bytes are hidden. Rows without a file path are never hidden.
 */
public class TrackFilter {

    private TrackFilter() {
    }

    /**
     * A where clause over _data, duration and _size, the columns shared by the scanned audios,
     * the playlist detail view and the media store. The thresholds are whole numbers from the
     * preferences and go into the text, because callers bind only their own arguments.
     */
    public static String wrapWithBlacklist(Context context) {
        String where = FolderFilter.get().getUnselectedFoldersAsSet(context);
        StringBuilder limits = new StringBuilder();
        if (PreferenceCache.getBoolean(context, "filter_by_duration")) {
            long minDuration = PreferenceCache.getInt(context, "filter_by_duration_progress") * 1000L;
            limits.append("duration>=").append(minDuration);
        }
        if (PreferenceCache.getBoolean(context, "filter_by_size")) {
            if (limits.length() > 0) {
                limits.append(" AND ");
            }
            limits.append("_size>=").append(PreferenceCache.getInt(context, "filter_by_size_progress"));
        }
        if (limits.length() == 0) {
            return where;
        }
        return "(" + where + ") AND (_data='' OR _data IS NULL OR (" + limits + "))";
    }

    public static String wrapWithBlacklist(Context context, String selection) {
        String where = wrapWithBlacklist(context);
        if (TextUtils.isEmpty(selection)) {
            return where;
        }
        return "(" + selection + ") AND (" + where + ")";
    }

    public static boolean notFilteredByDuration(Context context, int duration) {
        return !PreferenceCache.getBoolean(context, "filter_by_duration")
                || duration >= PreferenceCache.getInt(context, "filter_by_duration_progress") * 1000L;
    }

    public static boolean notFilteredBySize(Context context, int size) {
        return !PreferenceCache.getBoolean(context, "filter_by_size")
                || size >= PreferenceCache.getInt(context, "filter_by_size_progress");
    }
}
