/*
 * Parses the report config in two steps. parseReportAppName picks the app string of the first
 * array entry whose ct equals the report type. parseConfigResponse then reads that string as a
 * JSON object and fills the log-key and DSP lists from its selectLogKey and selectDsp arrays.
 */
package com.xiaomi.miglobaladsdk.config;

import android.text.TextUtils;

import com.miui.zeus.logger.MLog;
import com.xiaomi.miglobaladsdk.Const;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ConfigResponse {
    private final List<String> logKeys = new ArrayList<>();
    private final List<String> dspList = new ArrayList<>();

    List<String> getLogKeys() {
        return logKeys;
    }

    List<String> getDspList() {
        return dspList;
    }

    static String parseReportAppName(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (Const.CONFIG_TYPE_REPORT[0].equals(obj.getString("ct"))) {
                    return obj.getString("app");
                }
            }
        } catch (Exception ignore) {
        }
        // Reached when no entry matches or any parse error occurs, including an entry before the
        // match that lacks ct.
        return "";
    }

    static ConfigResponse parseConfigResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        ConfigResponse configResponse = null;
        try {
            // Created before parsing, so malformed JSON yields an object with empty or partly
            // filled lists rather than null; null comes only from empty input. If selectDsp is
            // missing, getJSONArray throws before either list is filled.
            configResponse = new ConfigResponse();
            JSONObject reportConfig = new JSONObject(response);
            JSONArray logKeysJA = reportConfig.getJSONArray("selectLogKey");
            JSONArray dspListJA = reportConfig.getJSONArray("selectDsp");
            readStringArray(configResponse.logKeys, logKeysJA);
            readStringArray(configResponse.dspList, dspListJA);
        } catch (Exception ignored) {
            MLog.e("ConfigResponse", "ConfigResponse create error", ignored);
        }
        return configResponse;
    }

    private static void readStringArray(List<String> outList, JSONArray ja) {
        if (outList == null) {
            return;
        }
        if (ja == null) {
            return;
        }
        outList.clear();
        try {
            for (int i = 0; i < ja.length(); ++i) {
                // optString converts non-string entries to text; empty entries are dropped.
                String name = ja.optString(i);
                if (!TextUtils.isEmpty(name)) {
                    outList.add(name);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
