package com.xiaomi.miglobaladsdk.config;

import android.text.TextUtils;

import com.miui.zeus.logger.MLog;
import com.xiaomi.miglobaladsdk.Const;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The DSP config: a JSON object whose keys are ad position ids, each with an array of DSP entries
 * ({"label", "url", "title", "priority", "timeout", "isClosed"}).
 */
public class AdPositionConfigs {
    private final Map<String, AdPosition> adPositions = new HashMap<>();

    public Map<String, AdPosition> getAdPositions() {
        return adPositions;
    }

    /**
     * Returns "app" from the cloud config entry whose "ct" is the DSP type, or "" when there is
     * none or the response does not parse.
     */
    public static String extractDspConfig(String response) {
        try {
            JSONArray entries = new JSONArray(response);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (Const.CONFIG_TYPE_DSP[0].equals(entry.optString("ct"))) {
                    return entry.getString("app");
                }
            }
        } catch (Exception e) {
            MLog.e("AdPositionConfigs", "extractDspConfig error", e);
        }
        return "";
    }

    public static boolean isValid(String config) {
        AdPositionConfigs configs = parse(config);
        return configs != null && !configs.adPositions.isEmpty();
    }

    /**
     * Null for empty or unparsable text. Each position's entries are sorted by priority, highest
     * first; a missing priority is 0, which NativeAdLoaderMap skips.
     */
    public static AdPositionConfigs parse(String config) {
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(config);
            AdPositionConfigs configs = new AdPositionConfigs();
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String positionId = keys.next();
                JSONArray entries = root.getJSONArray(positionId);
                List<AdConfig> adConfigs = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    // "isClosed" goes into AdConfig.enabled, which NativeAdLoaderFactory reads as
                    // the closed flag.
                    adConfigs.add(new AdConfig.AdConfigBuilder()
                            .setLabel(entry.optString("label"))
                            .setUrl(entry.optString("url"))
                            .setTitle(entry.optString("title"))
                            .setPriority(entry.optInt("priority"))
                            .setTimeout(entry.optInt("timeout"))
                            .setEnabled(entry.optBoolean("isClosed"))
                            .build());
                }
                Collections.sort(adConfigs);
                configs.adPositions.put(positionId, new AdPosition(adConfigs));
            }
            return configs;
        } catch (Exception e) {
            MLog.e("AdPositionConfigs", "parse error", e);
            return null;
        }
    }

    public static class AdPosition {
        public final List<AdConfig> adConfigs;

        AdPosition(List<AdConfig> adConfigs) {
            this.adConfigs = adConfigs;
        }
    }
}
