/*
 * Fetches experiment assignments from a remote service at most once a day and turns them into
 * stored flags. initExperiments checks the last update time, then sends an anonymous request keyed
 * by the value from Utils.getGaidEncodeBySha1. The response string is saved and split on ':' into
 * one entry per layer, and layer 0 decides whether ads are disabled. isAdEnabled and
 * getExperimentResult read back what parseExperimentResult stored, so they reflect the last saved
 * response.
 */
package com.miui.player.util;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Utils;
import com.xiaomi.music.volleywrapper.toolbox.StringRequest;

public class ExperimentsHelper {
    private static final String TAG = "ExperimentsHelper";
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    private static final String BASE_URL = "https://exp.api.xiaomi.com/exps/";
    private static final String APP_ID = "4";
    private static final String EXP_SEPARATOR = ":";

    private static final String EXP_ID_CLOSE_AD = "26";
    private static final String EXP_ID_NO = "0";


    private static final int LAYER_INDEX_AD = 0;

    public static void initExperiments() {
        Context context = ApplicationHelper.instance().getContext();
        long lastUpdateTime = PreferenceCache.getLong(context, "last_update_exp_time");
        long now = System.currentTimeMillis();
        // No request is sent within 24 hours (86,400,000 ms) of the stored time. The timestamp is
        // written only after a non-empty response is parsed, so a failed or empty fetch leaves it
        // unchanged and the next call tries again.
        if (now - lastUpdateTime <= ONE_DAY) {
            return;
        }

        MusicLog.d(TAG, "get experiments once in one day.");

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                MusicLog.d(TAG, "on response:" + s);

                parseExperimentResult(s);
            }
        };

        String key = Utils.getGaidEncodeBySha1(context);

        String url = BASE_URL + APP_ID + "/" + key;
        StringRequest request = new StringRequest(url, listener, null);
        request.markAnonymous();

        VolleyHelper.get().add(request);
    }

    private static void parseExperimentResult(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }

        Context context = ApplicationHelper.instance().getContext();

        // save result string
        PreferenceCache.setString(context, "exp_result", result);

        // parse result
        String[] experiment = result.split(EXP_SEPARATOR);
        // A result made only of separators splits into an empty array, so the method returns here
        // with the raw string saved but the update time left unchanged.
        if (experiment.length <= 0) {
            return;
        }

        // Each index is one experiment layer. Only LAYER_INDEX_AD is acted on; the other layers
        // are kept only in the saved string. Example: "26:3" sets disable_ad to true and counts
        // the event "exp_0_26", while "0:3" stores false and counts nothing.
        for (int layerIndex = 0; layerIndex < experiment.length; layerIndex++) {
            switch (layerIndex) {
                case LAYER_INDEX_AD:
                    String expId = getExperimentResult(experiment, layerIndex);
                    boolean disableAd = EXP_ID_CLOSE_AD.equals(expId);

                    PreferenceCache.setBoolean(context, "disable_ad", disableAd);

                    if (disableAd) {
                        MusicTrackEvent.buildCount("exp_" + layerIndex + "_" + expId, MusicTrackEvent.TO_MI_STAT)
                                .setCategory("\u5f00\u53d1\u6570\u636e").apply();
                    }

                    break;
                default:
                    break;
            }
        }

        // update time
        PreferenceCache.setLong(context, "last_update_exp_time", System.currentTimeMillis());
    }

    /**
     * Returns null when the array is null or has no entry at layerIndex, so callers can ask for a
     * layer the result does not contain.
     */
    private static String getExperimentResult(String[] experiments, int layerIndex) {
        if (experiments == null || experiments.length <= layerIndex) {
            return null;
        }

        return experiments[layerIndex];
    }

    /**
     * Splits the saved result again on each call, and returns null until a non-empty result has
     * been saved.
     */
    public static String getExperimentResult(int layerIndex) {
        String result = PreferenceCache.getString(
                ApplicationHelper.instance().getContext(), "exp_result");
        if (TextUtils.isEmpty(result)) {
            return null;
        }

        String[] experiment = result.split(EXP_SEPARATOR);

        return getExperimentResult(experiment, layerIndex);
    }

    public static boolean isAdEnabled() {
        return !PreferenceCache.getBoolean(
                ApplicationHelper.instance().getContext(), "disable_ad");
    }
}
