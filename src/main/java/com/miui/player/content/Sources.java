/*
 * Numeric IDs for where music comes from, with Chinese display names and an online check. Union is
 * an ordered list of source IDs that turns into JSON array text through toString and is read back
 * through fromString.
 */
package com.miui.player.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Sources {
    public static final int INVALID_ID = 0;
    public static final int LOCAL_ID = 1;
    @Deprecated
    public static final int BAIDU_OLD_ID = 2;
    @Deprecated
    public static final int MI_ONLINE_ID = 3;
    public static final int HUNGAMA_ID = 5;
    @Deprecated
    public static final int MI_CLOUD_ID = 4;
    public static class Union {

        private List<Integer> mSources;

        public Union() {
            mSources = new ArrayList<Integer>();
        }

        /**
         * IDs are appended in order and duplicates are kept, so {1, 1} gives two entries.
         */
        public Union appendAll(int[] values) {
            for (int value : values) {
                append(value);
            }
            return this;
        }

        public Union appendAll(List<Integer> values) {
            mSources.addAll(values);
            return this;
        }

        public Union append(int source) {
            mSources.add(source);
            return this;
        }

        /**
         * Returns the backing list itself, so changes made through it change this Union.
         */
        public List<Integer> getAll() {
            return mSources;
        }

        @Override
        public String toString() {
            JSONArray jsonArray = new JSONArray();
            for(Integer i : mSources) {
                jsonArray.put(i);
            }
            return jsonArray.toString();
        }

        /**
         * A parse error is swallowed, and whatever was read before it is kept: "[1,5]" gives [1,
         * 5], "[1,\"x\"]" stops at the second element and gives [1], and text that is not a JSON
         * array gives an empty Union.
         */
        public static Union fromString(String str) {
            Union union = new Union();
            try {
                JSONArray jsonArray = new JSONArray(str);
                for (int i = 0, lengh = jsonArray.length(); i < lengh; i++) {
                    union.append(jsonArray.getInt(i));
                }
            } catch (JSONException e) {
            }
            return union;
        }
    }

    /**
     * IDs with no case here, including the deprecated 2 and 4, get the "unknown" label.
     */
    public static String getIdName(int sourceId) {
        switch (sourceId) {
            case INVALID_ID:
                return "不合法";
            case LOCAL_ID:
                return "本地";
            case MI_ONLINE_ID:
                return "在线";
            case HUNGAMA_ID:
                return "Hungama";
            default: return "未知";
        }
    }

    /**
     * True only for IDs 3 and 5; the local ID 1 and the rest are false.
     */
    public static boolean isOnline(int sourceId) {
        return sourceId == MI_ONLINE_ID || sourceId == HUNGAMA_ID;
    }
}
