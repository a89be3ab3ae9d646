/*
 * Converts between three quality levels (0 is the best, 2 the lowest) and their nominal bitrates,
 * and parses comma-separated bitrate strings into sorted quality lists that are cached per input
 * string. fromBitrate and toBitrate are the two directions of one mapping, and the other helpers
 * build on the same constants.
 */
package com.miui.player.util;

import android.content.Context;
import android.util.ArrayMap;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Deprecated
public final class QualityUtils {

    public static final int QUALITY_UHD = 0;

    public static final int QUALITY_HD = 1;

    public static final int QUALITY_NORMAL = 2;

    public static final int QUALITY_UNINIT = -1;

    public static final int[] QUALITY_ARR = {
        QUALITY_UHD,
        QUALITY_NORMAL
    };

    public static final int[] QUALITY_PLAYABLE_ARR = {
            QUALITY_UHD,
            QUALITY_HD,
            QUALITY_NORMAL
    };

    public static final int CMD_STREAM = 1;

    public static final int CMD_DOWNLOAD = 2;

    /**
     * Caches each raw bitrate string with its parsed quality list. ArrayMap is not thread-safe, so
     * every access goes through a lock on the map.
     */
    private static final Map<String, List<Integer>> sBitratesToQualities = new ArrayMap<String, List<Integer>>();

    public static final int BITRATE_UHD = 320;

    public static final int BITRATE_HD = 192;

    public static final int BITRATE_NORMAL = 128;

    static {
        // Seeds the cache so that a null or empty bitrate string yields all three qualities rather
        // than an empty parse.
        sBitratesToQualities.put("", Arrays.asList(QUALITY_UHD, QUALITY_HD, QUALITY_NORMAL));
    }

    /**
     * The binary search requires QUALITY_PLAYABLE_ARR to stay sorted in ascending order; 0, 1 and
     * 2 pass and -1 fails.
     */
    public static boolean isValid(int quality) {
        return Arrays.binarySearch(QUALITY_PLAYABLE_ARR, quality) >= 0;
    }

    /**
     * Only UHD has its own label; HD, QUALITY_UNINIT and any other value get the normal-quality
     * string.
     */
    public static CharSequence getQualityName(int quality) {
        Context context = ApplicationHelper.instance().getContext();
        switch (quality) {
            case QUALITY_UHD:
                return context.getString(R.string.ultra_high_quality);
            default:
                return context.getString(R.string.normal_quality);
        }
    }

    /**
     * Parses each comma-separated entry, maps it through fromBitrate, drops entries that fail to
     * parse and sorts the rest in ascending order, so the best quality comes first. For example,
     * "320,abc,128" gives [0, 2]. Duplicates stay, so "320,320" gives [0, 0]. Integer.valueOf does
     * not trim, so " 128" is dropped. The unmodifiable result is cached under the exact input
     * string.
     */
    public static List<Integer> fromBitrates(String str) {
        if (str == null) {
            str = "";
        }
        synchronized(sBitratesToQualities) {
            List<Integer> expectedList = sBitratesToQualities.get(str);
            if (expectedList != null) {
                return expectedList;
            }
            List<String> list = Arrays.asList(str.split(","));
            // Lists.transform and Collections2.filter are lazy views, so the parsing actually runs
            // when newArrayList copies the filtered view.
            ArrayList<Integer> bitrates = Lists.newArrayList(Collections2.filter(Lists.transform(list,
                    new Function<String, Integer>() {
                        @Override
                        public Integer apply(String bitrate) {
                            try {
                                return QualityUtils.fromBitrate(Integer.valueOf(bitrate));
                            } catch (NumberFormatException e) {
                                return null;
                            }
                        }
                    }), new Predicate<Integer>() {
                @Override
                public boolean apply(Integer input) {
                    return input != null;
                }
            }));
            Collections.sort(bitrates);
            List<Integer> result = Collections.unmodifiableList(bitrates);
            sBitratesToQualities.put(str, result);
            return result;
        }
    }

    /**
     * Despite the parameter name, each value is compared against BITRATE_UHD, so callers pass
     * bitrates: {128, 320} returns true, and null or an empty array returns false.
     */
    public static boolean hasUHQ(int[] qualities) {
        if (qualities == null) {
            return false;
        }
        for (int quality : qualities) {
            if (quality >= BITRATE_UHD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns rhs - lhs, so a sort that uses it puts larger values first.
     */
    public static int compare(int lhs, int rhs) {
        return -(lhs - rhs);
    }

    /**
     * Checks thresholds from the top: 320 and above is UHD, 192 to 319 is HD, and anything lower,
     * including zero and negative values, is NORMAL. For example, 256 gives HD.
     */
    public static int fromBitrate(int bitrate) {
        if (bitrate >= BITRATE_UHD) {
            return QUALITY_UHD;
        } else if (bitrate >= BITRATE_HD) {
            return QUALITY_HD;
        } else {
            return QUALITY_NORMAL;
        }
    }

    /**
     * Any value other than UHD or HD, including QUALITY_UNINIT, maps to BITRATE_NORMAL.
     */
    public static int toBitrate(int quality) {
        switch (quality) {
            case QUALITY_UHD:
                return BITRATE_UHD;
            case QUALITY_HD:
                return BITRATE_HD;
            default:
                return BITRATE_NORMAL;
        }
    }

    /**
     * Steps down one level, from UHD to HD and from HD to NORMAL. NORMAL and any other value give
     * QUALITY_UNINIT, which marks that no lower level exists.
     */
    public static int getLowerQuality(int quality) {
        switch (quality) {
            case QUALITY_UHD:
                return QUALITY_HD;
            case QUALITY_HD:
                return QUALITY_NORMAL;
            default:
                return QUALITY_UNINIT;
        }
    }
}
