/*
 * Gates and dispatches ad analytics events. report drops everything unless MiAdManager allows ads
 * in the EU region, and hands non-null data to an AdReportTask for background sending. reportPV
 * builds a PAGE_VIEW event with a fresh trigger id for a non-empty position id.
 */
package com.xiaomi.miglobaladsdk.report;

import android.text.TextUtils;

import com.xiaomi.miglobaladsdk.MiAdManager;
import com.xiaomi.utils.Commons;

public class AdReportHelper {
    public static void report(AdReportData reportData) {
        if (!MiAdManager.isAdEnableInEURegion()) {
            return;
        }
        if (reportData == null) {
            return;
        }
        // send returns at once; filling the common fields and tracking happen later on
        // AdReportTask's thread pool.
        new AdReportTask(MiAdManager.getContext(), reportData).send();
    }

    public static void reportPV(String positionId) {
        if (TextUtils.isEmpty(positionId)) {
            return;
        }
        String triggerId = Commons.obtainTriggerId();
        AdReportData reportPV = new AdReportData.Builder().setEvent("PAGE_VIEW").setPositionId(positionId).setTriggerId(triggerId).build();
        report(reportPV);
    }
}
