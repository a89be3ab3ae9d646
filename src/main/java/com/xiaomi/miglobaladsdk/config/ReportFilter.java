/*
 * Holds copies of the report log keys and DSP names, so later changes to the source lists do not
 * affect it. Lookups are exact, case-sensitive matches and return false for null or empty input.
 */
package com.xiaomi.miglobaladsdk.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

 class ReportFilter {
    private final List<String> logKeys = new ArrayList<>();
    private final List<String> dspNames = new ArrayList<>();

    ReportFilter(List<String> logKeys, List<String> dspNames) {
        if (logKeys != null && !logKeys.isEmpty()) {
            this.logKeys.addAll(logKeys);
        }
        if (dspNames != null && !dspNames.isEmpty()) {
            this.dspNames.addAll(dspNames);
        }
    }

    boolean containsLogKey(String logKey) {
        return !TextUtils.isEmpty(logKey) && logKeys.contains(logKey);
    }

    boolean containsDsp(String dsp) {
        return !TextUtils.isEmpty(dsp) && dspNames.contains(dsp);
    }
}
