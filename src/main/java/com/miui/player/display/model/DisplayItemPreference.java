package com.miui.player.display.model;

import android.content.Context;

import com.miui.player.content.preference.PreferenceCache;
import com.xiaomi.music.util.Strings;

/**
 * Remembers, per root item, which child (tab or page) was shown last and when each child was last
 * selected, so a root page reopens on the child the user left. Keys are built from the item's own
 * page type and id (not its parents', which are not linked yet when the root is built), e.g.
 * "pref_last_child_index_artist42" for the page of artist 42.
 */
public final class DisplayItemPreference {
    private static final String PREF_LAST_CHILD_INDEX = "pref_last_child_index_";
    private static final String PREF_CHILD_LAST_TIME = "pref_child_last_time_";

    private DisplayItemPreference() {
    }

    /**
     * Returns defaultIndex when nothing was saved for root, or when the saved index no longer
     * points at one of its children.
     */
    public static int getLastSelectedChildIndex(Context context, DisplayItem root, int defaultIndex) {
        int index = PreferenceCache.get(context).getInt(PREF_LAST_CHILD_INDEX + key(root), -1);
        int count = root.children != null ? root.children.size() : 0;
        return index >= 0 && index < count ? index : defaultIndex;
    }

    public static void markLastChildIndex(Context context, DisplayItem item, int index) {
        PreferenceCache.setInt(context, PREF_LAST_CHILD_INDEX + key(item), index);
    }

    /**
     * Stores the current time as the moment the child at position was last selected.
     */
    public static void markChildLastTime(Context context, DisplayItem item, int position) {
        PreferenceCache.setLong(context,
                PREF_CHILD_LAST_TIME + key(item) + "_" + position,
                System.currentTimeMillis());
    }

    private static String key(DisplayItem item) {
        return Strings.nullToEmpty(item.page_type) + Strings.nullToEmpty(item.id);
    }
}
