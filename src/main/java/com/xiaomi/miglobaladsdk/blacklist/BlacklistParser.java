/*
 * Turns remote response text into a key-value map using ParseUtils and decodes the "keywords"
 * entry with StringCodec; parseList turns text into a list. Both return null rather than an empty
 * result for empty input or empty output.
 */
package com.xiaomi.miglobaladsdk.blacklist;

import android.text.TextUtils;

import com.xiaomi.utils.ParseUtils;
import com.xiaomi.utils.StringCodec;

import java.util.List;
import java.util.Map;

public class BlacklistParser {
    Map<String, String> parseConfig(String remoteContent) {
        if (TextUtils.isEmpty(remoteContent)) {
            return null;
        }
        Map<String, String> config = ParseUtils.toMap(remoteContent);
        if (config == null || config.isEmpty()) {
            return null;
        }
        // Only the keywords entry is decoded; other values stay as raw strings.
        if (config.containsKey("keywords")) {
            config.put("keywords", StringCodec.decode(config.get("keywords")));
        }
        return config;
    }

    public List<String> parseList(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        List<String> values = ParseUtils.toList(content);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values;
    }
}
