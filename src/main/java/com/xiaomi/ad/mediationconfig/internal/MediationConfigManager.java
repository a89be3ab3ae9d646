/*
 * Public entry point that routes a config request either to the service reached through
 * MediationConfigRemote or to the HTTP path in MediationConfigServer. It also assembles cached
 * configs into one JSON array. The fallbacks in both paths end in getLocalConfig, so the caller
 * gets either fresh data or whatever the cache holds.
 */
package com.xiaomi.ad.mediationconfig.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.ad.mediationconfig.MediationConfigProxySdk;
import com.xiaomi.ad.mediationconfig.internal.utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云控接口类
 *
 */
public class MediationConfigManager {
    public static final String TAG = "MediationConfig";
    /**
     * When set, requests use the HTTP path against the staging endpoint, skipping the remote
     * service and the refresh interval.
     */
    public static boolean sUseStaging;
    /**
     * Bound to the main looper so results reach the caller's listener on the main thread,
     * whichever thread produced them.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnGetConfigListener {
        void onGetConfig(String content);
    }

    /**
     * 通过SDK版本和ct列表生成配置内容
     *
     * @param sdk_version       当前sdk SDK版本
     * @param config_type_names ct列表
     * @param listener          回调接口
     */
    public static void getCloudConfig(final Context context, final int sdk_version, final String[] config_type_names, final String extraParam, final MediationConfigProxySdk.OnConfigListener listener) {
        OnGetConfigListener getConfigListener = new OnGetConfigListener() {
            @Override
            public void onGetConfig(final String configs) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConfig(configs);
                    }
                });
            }
        };
        // resetTime sets the fetch time to zero, so doRequest fetches whenever the network is
        // reachable.
        if (sUseStaging) {
            MLog.d(TAG, "getCloudConfigStaging");
            MediationConfigServer server = new MediationConfigServer(context, sdk_version, config_type_names, extraParam, getConfigListener);
            server.resetTime();
            server.doRequest();

        } else if (MediationConfigRemote.getInstance(context).isServiceSupport(context)) {
            MLog.d(TAG, "msa service exist .");
            MediationConfigRemote.getInstance(context)
                    .requestCloudConfig(sdk_version, config_type_names, extraParam, getConfigListener);
        } else {
            MLog.d(TAG, "msa service not exist !");
            MediationConfigServer server = new MediationConfigServer(context, sdk_version, config_type_names, extraParam, getConfigListener);
            server.doRequest();
        }
    }

    /**
     * 读取SharedPreference中以包名加ct为key所对应的云控内容
     *
     * @param config_type_names ct列表
     * @return 拼接后的云控内容
     */
    public static String getLocalConfig(Context context, String[] config_type_names) {
        String config = null;
        MediationConfigCache instance = MediationConfigCache.getInstance(context);
        try {
            JSONArray jsonArray = new JSONArray();
            // Entries are looked up under package name plus type, the key both fetch paths write.
            // With types banner and native and only banner cached, the result is a one-element
            // array and the native miss counter rises by one.
            for (int i = 0; i < config_type_names.length; i++) {
                String content = instance.getCache(context.getPackageName() + config_type_names[i]);
                if (TextUtils.isEmpty(content)) {
                    // count track
                    instance.saveReturnEmpty(config_type_names[i]);
                } else {
                    jsonArray.put(new JSONObject(content));
                }
            }
            // Returns null, not an empty array, when nothing is cached; a malformed cached entry
            // also leaves the result null, since config is set only after the loop.
            if (jsonArray.length() != 0) {
                config = jsonArray.toString();
            }
        } catch (JSONException e) {
            MLog.e(TAG, "getCloudConfig", e);
        }
        return config;
    }
}
