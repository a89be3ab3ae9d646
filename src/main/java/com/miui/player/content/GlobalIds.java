/*
 * Builds and splits ids of the form source$id, where the source is a single leading digit.
 */
package com.miui.player.content;

import android.text.TextUtils;

public final class GlobalIds {
    public static final long INVALID_ID = -1;

    public static final String SPLIT = "$";

    private static final int SPLIT_LEN = SPLIT.length();

    public static String toGlobalId(String id, int source) {
        // For example, toGlobalId("123", 3) gives "3$123".
        return source + SPLIT + id;
    }

    /**
     * Reads the first character as a digit, so "3$123" gives 3.
     */
    public static int getSource(String globalId) {
        return globalId.charAt(0) - '0';
    }

    /**
     * Skips the digit and the separator: "3$123" gives "123".
     */
    public static String getId(String globalId) {
        return globalId.substring(SPLIT_LEN + 1);
    }

    public static boolean equals(String globalId1, String globalId2) {
        return TextUtils.equals(globalId1, globalId2);
    }

    /**
     * Valid only when the source is 1 to 9 and the id is non-empty and not the text null.
     */
    public static boolean isValid(String globalId) {
        if (TextUtils.isEmpty(globalId)) {
            return false;
        }
        int source = getSource(globalId);
        String id = getId(globalId);
        return !(source <= 0 || source > 9 || TextUtils.isEmpty(id) || "null".equals(id));
    }

}
