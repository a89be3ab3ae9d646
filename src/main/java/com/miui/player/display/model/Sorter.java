/*
 * Sorts lists of display items for songs and albums by add time, name or play count. Each list's
 * chosen order is saved in preferences under keys built from a prefix plus a spec string given by
 * the caller. The sort methods build a key for each item and hand the list to SortUtils; numeric
 * orders use CompoundComparable so that equal numbers fall back to the title's locale sort key.
 * getLocalSortInfoList and getSavedSortIndex pair the filters with labels and find the position of
 * the saved filter.
 */
package com.miui.player.display.model;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.xiaomi.music.util.LocaleSortUtils;
import com.xiaomi.music.util.SortUtils;
import com.xiaomi.music.util.SortUtils.SortKey;

import java.util.ArrayList;
import java.util.List;

public final class Sorter {
    @Deprecated
    public static final String PREF_SORT_ARTIST_SONG = "pref_sort_artist_song";
    @Deprecated
    public static final String PREF_SORT_ARTIST_ALBUM = "pref_sort_artist_album";
    public static final String PREF_SORT_ALBUM = "pref_sort_album_new";
    public static final String PREF_SORT_SONG = "pref_sort_song_new";
    /**
     * The spec string is appended to these prefixes, so each spec gets its own saved filter and
     * its own saved direction.
     */
    private static final String PREF_SORT_FILTER = "pref_sort_filter_";
    private static final String PREF_SORT_DESC = "pref_sort_desc_";

    public static final int SORT_BY_ADD_TIME = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_PLAY_COUNT = 3;

    private static final boolean SORT_BY_ADD_TIME_IS_DESC = true;
    private static final boolean SORT_BY_PLAY_COUNT_IS_DESC = true;
    private static final boolean SORT_BY_NAME_IS_DESC = false;
    private static final boolean SORT_BY_LANGUAGE_IS_DESC = false;

    /**
     * Default direction for each filter; a filter missing from this array reads as not descending.
     */
    static private SparseBooleanArray sSortDescArray = new SparseBooleanArray();

    static {
        sSortDescArray.put(SORT_BY_ADD_TIME, SORT_BY_ADD_TIME_IS_DESC);
        sSortDescArray.put(SORT_BY_NAME, SORT_BY_NAME_IS_DESC);
        sSortDescArray.put(SORT_BY_PLAY_COUNT, SORT_BY_PLAY_COUNT_IS_DESC);
    }

    static public boolean isSortDesc(int sortFilter) {
        return sSortDescArray.get(sortFilter, false);
    }

    /**
     * Looks up the default direction of the filter saved for spec, not the direction saved under
     * PREF_SORT_DESC that readSortDesc returns.
     */
    static public boolean isSortDesc(String spec) {
        return isSortDesc(PreferenceCache.getInt(ApplicationHelper.instance().getContext(), PREF_SORT_FILTER + spec));

    }
    private Sorter() {
    }

    public static int readSortFilter(String spec) {
        return PreferenceCache.getInt(ApplicationHelper.instance().getContext(), PREF_SORT_FILTER + spec);
    }

    public static boolean readSortDesc(String spec) {
        return PreferenceCache.getBoolean(ApplicationHelper.instance().getContext(), PREF_SORT_DESC + spec);
    }

    /**
     * Writes the filter and the direction in one editor batch, so both keys for the spec are
     * applied together.
     */
    public static void saveSortInfo(String spec, int filter, boolean desc) {
        PreferenceCache.get(ApplicationHelper.instance().getContext()).edit()
                .putInt(PREF_SORT_FILTER + spec, filter)
                .putBoolean(PREF_SORT_DESC + spec, desc)
                .apply();
    }

    /**
     * Items must carry song-type data, because the add-time and play-count keys read fields of
     * toSong(); ordering by name needs only the title. desc is passed to SortUtils negated.
     */
    public static void sortSong(List<DisplayItem> itemList, int filter, boolean desc) {
        if (itemList == null || itemList.size() == 0) {
            return;
        }

        SortKey<DisplayItem, ?> key;

        if (filter == SORT_BY_ADD_TIME) {
            key = new SortKey<DisplayItem, CompoundComparable>() {
                @Override
                public CompoundComparable get(DisplayItem toSort) {
                    return new CompoundComparable(toSort.data.toSong().mLastModified, LocaleSortUtils.getSortKey(toSort.title));
                }
            };
        } else if (filter == SORT_BY_PLAY_COUNT) {
            key = new SortKey<DisplayItem, CompoundComparable>() {
                @Override
                public CompoundComparable get(DisplayItem toSort) {
                    return new CompoundComparable(toSort.data.toSong().mPlayCount, LocaleSortUtils.getSortKey(toSort.title));
                }
            };
        } else {
            // Any filter other than add time or play count, including SORT_BY_NAME and unknown
            // values, sorts by title alone.
            key = new SortKey<DisplayItem, String>() {
                @Override
                public String get(DisplayItem toSort) {
                    return LocaleSortUtils.getSortKey(toSort.title);
                }
            };
        }

        SortUtils.sort(itemList, key, !desc);
    }

    /**
     * Same scheme as sortSong but over album data: play count uses play_count and add time uses
     * date_updated, with the title as the tie-break.
     */
    public static void sortAlbum(List<DisplayItem> itemList, int filter, boolean desc) {
        if (itemList == null || itemList.size() == 0) {
            return;
        }
        SortKey<DisplayItem, ?> key;
        if (filter == SORT_BY_PLAY_COUNT) {
            key = new SortKey<DisplayItem, CompoundComparable>() {
                @Override
                public CompoundComparable get(DisplayItem object) {
                    return new CompoundComparable(object.data.toAlbum().play_count, LocaleSortUtils.getSortKey(object.title));
                }

            };

        } else if (filter == SORT_BY_ADD_TIME) {
            key = new SortKey<DisplayItem, CompoundComparable>() {
                @Override
                public CompoundComparable get(DisplayItem object) {
                    return new CompoundComparable(object.data.toAlbum().date_updated, LocaleSortUtils.getSortKey(object.title));
                }
            };
        } else {
            key = new SortKey<DisplayItem, String>() {
                @Override
                public String get(DisplayItem object) {
                    return LocaleSortUtils.getSortKey(object.title);
                }
            };
        }

        SortUtils.sort(itemList, key, !desc);
    }

    /**
     * Pairs a filter constant with its display label for the sort-choice dialog.
     */
    public static final class SortInfo {
        public int filter;
        public String text;

        public SortInfo() {
        }

        public SortInfo(int filter, String text) {
            super();
            this.filter = filter;
            this.text = text;
        }
    }

    /**
     * Builds the three choices in a fixed order (add time, name, play count), so their indices are
     * 0, 1 and 2.
     */
    public static List<SortInfo> getLocalSortInfoList(Context context) {
        List<SortInfo> sortInfoList = new ArrayList<SortInfo>();
        sortInfoList.add(new SortInfo(SORT_BY_ADD_TIME, context.getString(R.string.dialog_song_sort_type_time)));
        sortInfoList.add(new SortInfo(SORT_BY_NAME, context.getString(R.string.dialog_song_sort_type_name)));
        sortInfoList.add(new SortInfo(SORT_BY_PLAY_COUNT, context.getString(R.string.dialog_song_sort_type_playing_times)));
        return sortInfoList;
    }

    /**
     * Returns the index of the first entry whose filter equals the saved one, or 0 if none does.
     * Example: with the local list, a saved filter of 3 gives index 2, and an unmatched value such
     * as 2 gives 0.
     */
    public static int getSavedSortIndex(List<SortInfo> sortInfoList, String spec) {
        int filter = Sorter.readSortFilter(spec);
        int selectedIndex = 0; // 未找到保存的排序方式时默认取第一项
        for (int index = 0; index < sortInfoList.size(); ++index) {
            if (filter == sortInfoList.get(index).filter) {
                selectedIndex = index;
                break;
            }
        }

        return selectedIndex;
    }

    /**
     * Orders first by number, then by the alphabet string when the numbers tie.
     */
    static final class CompoundComparable implements Comparable<CompoundComparable> {
        public final long mNum;
        public final String mAlphabet;

        public CompoundComparable(long number, String alphabet) {
            this.mAlphabet = alphabet;
            this.mNum = number;
        }

        @Override
        public int compareTo(CompoundComparable another) {
            // Only the sign of the difference is used, so the long difference is never narrowed to
            // an int. Example: (5, b) against (5, a) has a difference of 0, so it falls back to
            // comparing b with a, which gives a positive result.
            long numDiff = this.mNum - another.mNum;
            return numDiff > 0 ? 1 : (numDiff < 0 ? -1 : mAlphabet.compareTo(another.mAlphabet));
        }
    }

}
