// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): turns JSON text into
// a map or list of strings, with Android's org.json.
package com.xiaomi.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ParseUtils {

    /** A JSON object's members, each value as text; null when the text is no JSON object. */
    public static Map<String, String> toMap(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A JSON array's items as text; null when the text is no JSON array. */
    public static List<String> toList(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<String> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }
}
