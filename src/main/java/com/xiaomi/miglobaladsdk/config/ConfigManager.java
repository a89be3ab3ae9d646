/*
 * Process-wide singleton that supplies per-position ad configs from the cloud, a copy cached in
 * shared preferences, or a default set by the app. refreshConfig fetches the report filter, may
 * load the cache, and fetches the cloud config when it is stale or a refresh is forced. Every load
 * path ends in updateLocalConfig, which parses on a background thread. Then, on the main thread,
 * it swaps in the position map and answers requests queued before the first load.
 * requestAdPosition delivers its callback on the main thread. Report filtering lives in
 * reportFilter and is read through the static isSelected checks.
 */
package com.xiaomi.miglobaladsdk.config;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.logger.MLog;
import com.xiaomi.ad.mediationconfig.MediationConfigProxySdk;
import com.xiaomi.miglobaladsdk.Const;
import com.xiaomi.utils.AsyncExecutor;
import com.xiaomi.utils.Commons;
import com.xiaomi.utils.PrefsStore;
import com.xiaomi.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigManager {

    private static volatile ConfigManager instance;

    private Context context;
    private ReportFilter reportFilter;

    // 默认的config json格式串
    private String defaultConfig = null;
    private boolean forceDefaultConfig = false; // 强制使用默认配置
    /**
     * Set true after the first load finishes, whatever its result, and never reset here; from then
     * on requests read adPositions directly.
     */
    private boolean configLoaded = false;
    /**
     * Shared by the local and network paths; loadLocalConfig skips when it is set, while
     * requestNetworkConfig sets it regardless.
     */
    private volatile boolean loading = false; // request config flag

    /**
     * Requests that arrived before the first load; they are answered and then cleared by
     * flushPendingRequests.
     */
    private List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();

    private Map<String, AdPositionConfigs.AdPosition> adPositions = new HashMap<String, AdPositionConfigs.AdPosition>();

    /**
     * Two hours: 60 * 60 * 2 * 1000 = 7,200,000 ms, the age at which shouldRequestConfig asks the
     * cloud again.
     */
    private static long cacheIntervalMs = 60 * 60 * 2 * 1000L; // 2小时
    private static PrefsStore prefs = new PrefsStore(PrefsStore.DEFAULT_NAME);
    /**
     * Always true here, so refreshConfig does nothing outside the app's main process.
     */
    private boolean mainProcessOnly = true;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        // Double-checked locking; the volatile field makes the instance created inside the lock
        // visible to other threads.
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 设置默认配置
     *
     * @param config             配置
     * @param forceUseDefaultCfg 是否强制使用默认配置
     */
    public void setDefaultConfig(String config, boolean forceUseDefaultCfg) {
        // A forced default must exist, because forcing skips the cloud and parseAndSaveConfig
        // would then have no config to use.
        if (forceUseDefaultCfg && TextUtils.isEmpty(config)) {
            throw new IllegalArgumentException("force is true, default config cannot be null or empty");
        }
        this.defaultConfig = config;
        this.forceDefaultConfig = forceUseDefaultCfg;
    }

    private synchronized String readLocalConfig(String defaultStr) {
        return prefs.getString("miadsdk_config_cache", defaultStr);
    }

    private synchronized void saveLocalConfig(String config) {
        prefs.putString("miadsdk_config_cache", config);
    }

    public void refreshConfig(boolean forceRefreshRemote) {
        // Returns until setContext has been called, since the cloud requests and the process check
        // need a context.
        if (context == null) {
            return;
        }
        if (!Commons.isMainProcess(context) && mainProcessOnly) {
            MLog.i("ConfigRequest", "this process is not main process");
            return;
        }

        // 更新最新的report配置
        requestReportConfig();

        // 强制使用默认配置, 或者曾从网络加载过配置但本次尚未加载, 则从本地加载配置
        if (forceDefaultConfig ||
                (getLoadedTime() > 0 && !configLoaded)) {
            // A positive load time means a valid cloud config was saved before, so the cache is
            // loaded now instead of waiting for the network.
            loadLocalConfig();
        }

        if (forceRefreshRemote || shouldRequestConfig()) {
            requestNetworkConfig();
        }
    }

    private boolean shouldRequestConfig() {
        // 强制使用默认配置,则不请求远端服务器
        if (forceDefaultConfig) {
            return false;
        }
        // Example: if nothing was ever loaded, the stored time is 0, so the difference is the
        // whole current time and a request is made. A load one hour ago gives 3,600,000, below
        // 7,200,000, so no request is made.
        boolean request = System.currentTimeMillis() - getLoadedTime() >= cacheIntervalMs;
        MLog.i("ConfigRequest", "should request config: " + request);
        return request;
    }

    public void requestAdPosition(final String adPosition, final AdPositionCallback callback) {
        // Hops to the main thread so dispatchRequest, and the callback it triggers, run there.
        if (ThreadHelper.isMainThread()) {
            dispatchRequest(adPosition, callback);
        } else {
            ThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dispatchRequest(adPosition, callback);
                }
            });
        }
    }

    private void dispatchRequest(String adPosition, AdPositionCallback callback) {
        if (configLoaded) {
            deliverAdPosition(adPosition, callback);
        } else { // 未从本地加载配置信息, 尝试从本地加载
            // The first request before any load starts a local load. Later ones find loading set
            // and only queue, and all are answered once onConfigLoaded runs.
            loadLocalConfig();
            pendingRequests.add(new PendingRequest(adPosition, callback));
        }
    }

    private void deliverAdPosition(String adPosition, AdPositionCallback callback) {
        if (callback != null) {
            AdPositionConfigs.AdPosition pos = adPositions.get(adPosition);
            MLog.i("ConfigRequest", "getBeansSync=>adPos= " + pos);
            // An unknown position, or one requested when no config has parsed, gets a null list; a
            // null callback is skipped.
            callback.onAdPositionsLoaded(adPosition, pos != null ? pos.adConfigs : null);
        }
    }

    private void loadLocalConfig() {
        MLog.i("ConfigRequest", "to load from local");
        if (loading) {
            MLog.i("ConfigRequest", "loading from local");
            return;
        }
        loading = true;
        updateLocalConfig(null);
    }

    private void requestNetworkConfig() {
        MLog.i("ConfigRequest", "to load from network");
        loading = true;
        // Every outcome reaches updateLocalConfig. A valid response passes its DSP section, while
        // an empty or invalid one passes null, so the cache or default is used and queued requests
        // are still answered.
        MediationConfigProxySdk.getCloudConfig(context, 110903,
                Const.CONFIG_TYPE_DSP, "overseaSdkAd", new MediationConfigProxySdk.OnConfigListener() {
                    @Override
                    public void onConfig(String response) {
                        if (TextUtils.isEmpty(response)) {
                            MLog.e("ConfigRequest", "to load from network, request failed");
                            updateLocalConfig(null);
                        } else {
                            String config = AdPositionConfigs.extractDspConfig(response);
                            if (AdPositionConfigs.isValid(config)) {
                                // Only a valid cloud config stamps the load time, so after a
                                // failure the next refresh still counts as stale and retries.
                                saveLoadedTime(System.currentTimeMillis());
                                updateLocalConfig(config);
                                MLog.i("ConfigRequest", "to load from network, request success");
                            } else {
                                MLog.e("ConfigRequest", "to load from network, request config failed...response is invalid");
                                updateLocalConfig(null);
                            }
                        }
                    }
                });
    }

    private void updateLocalConfig(final String config) {
        MLog.i("ConfigRequest", "async update config to local sp");
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Parsing and preference I/O run off the main thread; the result is applied on the
                // main thread.
                final AdPositionConfigs configs = ConfigManager.this.parseAndSaveConfig(config);
                ThreadHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MLog.i("ConfigRequest", "update config is success:" + (configs != null));
                        // A failed parse keeps the previous map, yet onConfigLoaded still runs so
                        // waiting callers are answered from it.
                        if (configs != null && configs.getAdPositions() != null) {
                            ConfigManager.this.adPositions = configs.getAdPositions();
                        }
                        onConfigLoaded();
                    }
                });
            }
        });
    }

    private void onConfigLoaded() {
        loading = false;
        configLoaded = true;
        flushPendingRequests();
    }

    private void flushPendingRequests() {
        for (PendingRequest r : pendingRequests) {
            if (r.callback != null) {
                deliverAdPosition(r.adPosition, r.callback);
            }
        }
        pendingRequests.clear();
    }

    private AdPositionConfigs parseAndSaveConfig(String config) {
        MLog.i("ConfigRequest", "updateToLocal");

        // Source order: the config passed in, then the cached copy, then the default.
        if (TextUtils.isEmpty(config)) {
            // 使用上次的本地值
            MLog.i("ConfigRequest", "use last local config");
            config = readLocalConfig("");
        }
        // 使用默认配置. 强制使用, 或者本地值为空、有默认配置且未使用过默认配置
        if (forceDefaultConfig || TextUtils.isEmpty(config)
                && !TextUtils.isEmpty(defaultConfig) && !isDefaultConfigUsed()) {
            // The condition groups as forced || (no config && default present && not used before),
            // so forcing replaces even a config just passed in. The used flag is persisted, so an
            // unforced default is applied at most once across launches; after that it is read back
            // from the cache.
            setDefaultConfigUsed(true);
            MLog.i("ConfigRequest", "use default config");
            config = defaultConfig;
        }

        if (TextUtils.isEmpty(config)) {
            MLog.e("ConfigRequest", "request server config and default config failed, update config failed");
            return null;
        } else {
            MLog.i("ConfigRequest", "save config to sp: " + config);
            // Whatever config was chosen is cached, so the next local load finds it without the
            // network or the default.
            saveLocalConfig(config);
            AdPositionConfigs configs = AdPositionConfigs.parse(config);
            MLog.i("ConfigRequest", "config response create success: " + (configs != null));
            return configs;
        }
    }

    private void saveLoadedTime(long time) {
        // Same key as getLoadedTime; a stored 0 or missing value means no valid cloud config was
        // ever saved.
        prefs.putLong("miadksdk_config_loaded_time", time);
    }

    private long getLoadedTime() {
        return prefs.getLong("miadksdk_config_loaded_time", 0L);
    }

    private boolean isDefaultConfigUsed() {
        return prefs.getBoolean("miadsdk_default_config", false);
    }

    private void setDefaultConfigUsed(boolean yes) {
        prefs.putBoolean("miadsdk_default_config", yes);
    }

    /**
     * The report config arrives separately from the ad positions; its app field carries the JSON
     * that becomes reportFilter.
     */
    private void requestReportConfig() {
        MLog.i("ConfigRequest", "request report config");
        MediationConfigProxySdk.getCloudConfig(context, 110903,
                Const.CONFIG_TYPE_REPORT, "overseaSdkAd", new MediationConfigProxySdk.OnConfigListener() {
                    @Override
                    public void onConfig(String response) {
                        if (TextUtils.isEmpty(response)) {
                            MLog.e("ConfigRequest", "request report config failed");
                        } else {
                            MLog.i("ConfigRequest", "request report config success");
                            String config = ConfigResponse.parseReportAppName(response);
                            if (TextUtils.isEmpty(config)) {
                                MLog.e("ConfigRequest", "request report config : analyze json failed");
                            }
                            // An empty result is still passed on; updateReportConfig then returns
                            // without changing the filter.
                            updateReportConfig(config);
                        }
                    }
                });
    }

    private void updateReportConfig(final String config) {
        if (TextUtils.isEmpty(config)) {
            return;
        }
        MLog.i("ConfigRequest", "update report config to local: " + config);
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ConfigResponse response = ConfigResponse.parseConfigResponse(config);
                if (response == null) {
                    MLog.e("ConfigRequest", "update report config to local : analyze json failed");
                } else {
                    MLog.i("ConfigRequest", "update report config to local : analyze json success");
                }
                ThreadHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            // Replaced as a whole rather than edited, so the previous filter stays
                            // until a parsed response arrives.
                            reportFilter = new ReportFilter(response.getLogKeys(), response.getDspList());
                        }
                    }
                });
            }
        });
    }

    public static boolean isSelectedLogKey(String logKey) {
        if (TextUtils.isEmpty(logKey)) {
            return false;
        }
        ReportFilter filter = ConfigManager.getInstance().reportFilter;
        // False for an empty key and until a report config has been applied.
        return filter != null && filter.containsLogKey(logKey);
    }

    public static boolean isSelectedDsp(String platform) {
        if (TextUtils.isEmpty(platform)) {
            return false;
        }
        ReportFilter filter = ConfigManager.getInstance().reportFilter;
        return filter != null && filter.containsDsp(platform);
    }

    public interface AdPositionCallback {
        void onAdPositionsLoaded(String adPosition, List<AdConfig> configs);
    }

    static class PendingRequest {
        String adPosition;
        AdPositionCallback callback;

        PendingRequest(String pos, AdPositionCallback callback) {
            this.adPosition = pos;
            this.callback = callback;
        }
    }
}
