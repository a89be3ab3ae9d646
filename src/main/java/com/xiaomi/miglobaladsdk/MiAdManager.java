/*
 * Static entry point for the ad SDK. applicationInit checks its arguments and the EU ad flag, then
 * stores the context, app id and config key in static fields that the getters return. It then
 * starts the crash monitor, the SDK initializer, the mediation config, a background config refresh
 * and the blacklist loader. If the EU check fails, init returns before storing anything, so the
 * getters keep returning null. The remaining methods adjust debug logging, the default config and
 * adapter registration.
 */
package com.xiaomi.miglobaladsdk;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.logger.MLog;
import com.miui.zeus.monitor.crash.CrashMonitor;
import com.miui.zeus.utils.GlobalHolder;
import com.xiaomi.ad.mediationconfig.MediationConfigProxySdk;
import com.xiaomi.debug.DebugBroadcastRegistrar;
import com.xiaomi.miglobaladsdk.config.ConfigManager;
import com.xiaomi.miglobaladsdk.blacklist.BlacklistConfigLoader;
import com.xiaomi.miglobaladsdk.nativeloader.NativeAdLoaderFactory;
import com.xiaomi.utils.AsyncExecutor;
import com.xiaomi.utils.Commons;
import com.xiaomi.utils.sdk.init.SdkInitializer;

@SuppressWarnings("unused")
public abstract class MiAdManager {
    private static Context context;
    private static String appId;
    private static String configKey;
    private static boolean euAdEnabled;

    public static void applicationInit(Context context, String appId, String configKey) {
        applicationInit(context, appId, configKey, false);
    }

    public static void applicationInit(Context context, String appId, String configKey, boolean enableCrashMonitor) {
        // The logger is set up before the argument check so the version line is logged even when
        // init then throws.
        SdkInfo.initLogger(context);
        MLog.i("MiAdManager", "sdkVersion: " + SdkInfo.version.toString());
        if (TextUtils.isEmpty(appId) || context == null) {
            throw new IllegalArgumentException("context or AppId cannot be null or empty");
        }

        // The flag is stored before the early return, so isAdEnableInEURegion reflects the check
        // even when nothing else gets initialized.
        euAdEnabled = Commons.isAdEnableInEURegion(context);
        if (!euAdEnabled) {
            MLog.i("MiAdManager", "in eu region and disabled personalized ad");
            return;
        }

        MiAdManager.context = context;
        MiAdManager.appId = appId;
        MiAdManager.configKey = configKey;

        // initCrashMonitor reads the static context, so these calls must come after the fields
        // above are assigned.
        initCrashMonitor(enableCrashMonitor);
        SdkInitializer.getInstance().init();
        MediationConfigProxySdk.init(context);
        initConfigManager(context);
        initAdPlatform(context);

        DebugBroadcastRegistrar.register();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void initCrashMonitor(boolean enableCrashMonitor) {
        MLog.w("MiAdManager", "initCrashMonitor: " + enableCrashMonitor);
        if (!enableCrashMonitor) {
            return;
        }

        GlobalHolder.init(context);
        CrashMonitor.getInstance().setPackages(SdkInfo.adPackages)
                .setDebugMode(false)
                .start(context, "MEDIATION");
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getConfigKey() {
        return configKey;
    }

    public static void enableDebug() {
        SdkInfo.debugEnabled = true;
        MLog.setDebugOn(true);
    }

    public static boolean isAdEnableInEURegion() {
        return euAdEnabled;
    }

    /**
     * Runs on a background executor, so applicationInit returns before the refresh happens.
     * refreshConfig does nothing until setContext has run, which is why both calls share one task
     * in this order.
     */
    private static void initConfigManager(final Context context) {
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance().setContext(context);
                ConfigManager.getInstance().refreshConfig(false);
            }
        });
    }

    private static void initAdPlatform(Context context) {
        BlacklistConfigLoader.getInstance().init(context);
        BlacklistConfigLoader.getInstance().checkConfig();
    }

    public static void setDefaultConfig(String config, boolean forceUseDefaultConfig) {
        ConfigManager.getInstance().setDefaultConfig(config, forceUseDefaultConfig);
    }

    public static void addAdapterClass(String adnId, String className) {
        NativeAdLoaderFactory.getInstance().registerAdapter(adnId, className);
    }
}
