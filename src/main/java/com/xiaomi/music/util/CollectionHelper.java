package com.xiaomi.music.util;

import com.alibaba.fastjson.JSONException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CollectionHelper {
    private static final String TAG = "CollectionHelper";

    private CollectionHelper() {
    }

    public interface OnceHandler<T> {
        void handle(List<T> batch);
    }

    /**
     * Hands the list to the handler in consecutive views of at most batchSize elements, e.g. 45
     * elements with 20 give 20, 20 and 5.
     */
    public static <T> void handleBatch(List<T> list, int batchSize, OnceHandler<T> handler) {
        final int size = list.size();
        for (int start = 0; start < size; start += batchSize) {
            handler.handle(list.subList(start, Math.min(start + batchSize, size)));
        }
    }

    /**
     * Removes the null elements in place.
     */
    public static <T> void filterNullElement(List<T> list) {
        Iterator<T> it = list.iterator();
        while (it.hasNext()) {
            if (it.next() == null) {
                it.remove();
            }
        }
    }

    /**
     * A copy to iterate over while the collection itself may change.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] getSnapshot(Collection<T> collection, Class<T> clazz) {
        return collection.toArray((T[]) Array.newInstance(clazz, collection.size()));
    }

    /**
     * Adds the strings of a JSON array to out; null or malformed JSON adds nothing.
     */
    public static void decodeFromJson(List<String> out, String json) {
        if (json == null) {
            return;
        }
        try {
            List<String> list = com.alibaba.fastjson.JSON.parseArray(json, String.class);
            if (list != null) {
                out.addAll(list);
            }
        } catch (JSONException e) {
            MusicLog.w(TAG, "decodeFromJson: bad json", e);
        }
    }
}
