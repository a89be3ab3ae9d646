/*
 * Routes the app's JSON work to fastjson, converting between text, fastjson objects, org.json
 * objects and beans. org.json values cross over as text, so each such conversion is a serialize
 * and re-parse.
 */
package com.xiaomi.music.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.json.JSONException;

import java.util.List;

/**
 * The app's JSON entry point, a thin facade over fastjson. Malformed text throws fastjson's
 * JSONException, as fastjson does.
 */
public final class JSON {

    private JSON() {
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return com.alibaba.fastjson.JSON.parseObject(text, clazz);
    }

    public static <T> T parseObject(JSONObject json, Class<T> clazz) {
        // Null in gives null out, while the text overload leaves null handling to fastjson.
        return json == null ? null : json.toJavaObject(clazz);
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        return com.alibaba.fastjson.JSON.parseArray(text, clazz);
    }

    public static String stringify(Object obj) {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }

    /**
     * JSON text, an org.json object, a map or a bean as a fastjson JSONObject.
     */
    public static JSONObject toJSONObject(Object obj) {
        if (obj == null || obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        if (obj instanceof String) {
            return com.alibaba.fastjson.JSON.parseObject((String) obj);
        }
        if (obj instanceof org.json.JSONObject) {
            return com.alibaba.fastjson.JSON.parseObject(obj.toString());
        }
        // Maps and beans go through fastjson's toJSON. The cast throws ClassCastException for
        // input that converts to something else, such as a list becoming a JSONArray.
        return (JSONObject) com.alibaba.fastjson.JSON.toJSON(obj);
    }

    public static JSONArray toJSONArray(String text) {
        return com.alibaba.fastjson.JSON.parseArray(text);
    }

    public static JSONArray toJSONArray(org.json.JSONArray array) {
        return array == null ? null : com.alibaba.fastjson.JSON.parseArray(array.toString());
    }

    public static org.json.JSONObject toOrgJSONObject(JSONObject json) throws JSONException {
        // Round-trips through text, so the result shares no objects with json.
        return json == null ? null : new org.json.JSONObject(json.toJSONString());
    }
}
