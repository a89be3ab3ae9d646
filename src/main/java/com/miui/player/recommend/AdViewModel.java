/*
 * Keeps native ads and their views keyed by id, and as a ViewModel it outlives configuration
 * changes. The map is created on the first getAdMap call. onCleared unregisters every ad's view
 * before emptying the map, while clearOnlineAd removes and unregisters only four fixed ids.
 * getAdDataInfo turns any such map into a one-line summary.
 */
package com.miui.player.recommend;

import android.arch.lifecycle.ViewModel;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.View;

import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdViewModel extends ViewModel {
    ArrayMap<String, Pair<View, INativeAd>> mAdData;

    public ArrayMap<String, Pair<View, INativeAd>> getAdMap() {
        // The map is created only here; the other methods check for null instead of creating it.
        if (mAdData == null) {
            mAdData = new ArrayMap<>();
        }
        return mAdData;
    }

    @Override
    protected void onCleared() {
        if (mAdData != null) {
            // Each ad is unregistered before the map is cleared, so no ad keeps hold of its view.
            for (Pair<View, INativeAd> data : mAdData.values()) {
                INativeAd ad = data.second;
                if (ad != null) {
                    ad.unregisterView();
                }
            }
            mAdData.clear();
        }
        super.onCleared();
    }

    public void clearOnlineAd() {
        if (mAdData == null) {
            return;
        }
        // Only these keys are removed; every other entry stays in the map.
        Set<String> onlineAdIds = new HashSet<String>(Arrays.asList("1.310.1.8",
                "1.310.1.9",
                "1.310.1.10",
                "1.310.1.11"));
        for (String adId : onlineAdIds) {
            // remove returns null for an id that is not present, and the check below skips it.
            Pair<View, INativeAd> pair = mAdData.remove(adId);
            if (pair != null && pair.second != null) {
                pair.second.unregisterView();
            }
        }
    }

    public static String getAdDataInfo(ArrayMap<String, Pair<View, INativeAd>> data) {
        if (data == null || data.isEmpty()) {
            return "Empty ad data!";
        }
        StringBuilder builder = new StringBuilder();
        // For keys "a" and "b" this gives "Ad count:2, id:a,b," in the map's iteration order, with
        // a trailing comma.
        builder.append("Ad count:").append(data.size()).append(", id:");
        for (String key : data.keySet()) {
            builder.append(key).append(",");
        }
        return builder.toString();
    }
}
