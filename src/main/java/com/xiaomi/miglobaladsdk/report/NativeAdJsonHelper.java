/*
 * Turns a list of native ads into a JSON array string, with one object per ad holding its title,
 * social context, rating, call to action, body, icon URL and cover image. toJson always returns an
 * array's text, "[]" for a null or empty list. Ads that are null or whose serialization throws are
 * skipped. The put helpers omit null or empty text values, so each object holds only the text
 * fields the ad has.
 */
package com.xiaomi.miglobaladsdk.report;

import android.text.TextUtils;

import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdJsonHelper {
    public static String toJson(List<INativeAd> adList) {
        JSONArray jsonArray = new JSONArray();
        if ((adList != null) && (!adList.isEmpty())) {
            for (INativeAd nativeAd : adList) {
                JSONObject jsonObj = toJsonObject(nativeAd);
                if (jsonObj != null) {
                    jsonArray.put(jsonObj);
                }
            }
            return jsonArray.toString();
        } else {
            return jsonArray.toString();
        }
    }

    private static JSONObject toJsonObject(INativeAd nativeAd) {
        if (nativeAd == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            putLong(json, "id", (Long)null);
            putLong(json, "selected", (Long)null);
            putString(json, "title", nativeAd.getAdTitle());
            putString(json, "subtitle", nativeAd.getAdSocialContext());
            // Unlike the text fields, the rating goes in through put with no filtering; a
            // JSONException from any direct put drops the whole ad, because the catch returns
            // null.
            json.put("rating", nativeAd.getAdStarRating());
            putString(json, "advertiser", "");
            putString(json, "action", nativeAd.getAdCallToAction());
            putString(json, "body", nativeAd.getAdBody());
            putString(json, "iconImg", nativeAd.getAdIconUrl());
            // imageUrl is always present as an array, holding the cover URL when it is non-empty
            // and nothing otherwise.
            JSONArray imgArray = new JSONArray();
            String imgSrc = nativeAd.getAdCoverImageUrl();
            if (!TextUtils.isEmpty(imgSrc)) {
                imgArray.put(imgSrc);
            }
            json.put("imageUrl", imgArray);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both helpers skip a null object, an empty key or a missing value, and print and ignore a
     * JSONException, so one bad field does not fail the ad.
     */
    private static void putLong(JSONObject json, String key, Long value) {
        if ((json == null) || TextUtils.isEmpty(key) || (value == null)) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void putString(JSONObject json, String key, String value) {
        if ((json == null) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
