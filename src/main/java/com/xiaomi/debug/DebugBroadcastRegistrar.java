/*
 * Lets a sender switch SDK debug logging and the staging config environment at runtime. register
 * installs one static receiver for four actions on the ad SDK's context, at most once per process.
 * The debug actions set SdkInfo.debugEnabled, the logger and CrashMonitor together. The staging
 * actions flip the mediation staging flag and then refresh the ad config on a worker thread.
 */
package com.xiaomi.debug;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.miui.zeus.logger.MLog;
import com.miui.zeus.monitor.crash.CrashMonitor;
import com.xiaomi.ad.mediationconfig.MediationConfigProxySdk;
import com.xiaomi.miglobaladsdk.MiAdManager;
import com.xiaomi.miglobaladsdk.SdkInfo;
import com.xiaomi.miglobaladsdk.config.ConfigManager;
import com.xiaomi.utils.ThreadUtils;

/**
 * Registers a receiver that toggles debug logging and the staging environment via broadcasts.
 */
public final class DebugBroadcastRegistrar {
    /**
     * Set before the receiver is registered and never cleared, so register is a one-time call.
     */
    private static volatile boolean registered;

    /**
     * A single static instance; onReceive runs on the main thread.
     */
    private static final BroadcastReceiver debugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                String action = intent.getAction();
                MLog.i("Debugger", "action = " + action);
                if ("com.xiaomi.ad.intent.DEBUG_ON".equals(action)) {
                    SdkInfo.debugEnabled = true;
                    MLog.setDebugOn(true);
                    // This call is ignored unless MediationConfigProxySdk was initialised.
                    MediationConfigProxySdk.setDebugOn();
                    CrashMonitor.getInstance().setDebugEnabled(true);
                } else if ("com.xiaomi.ad.intent.DEBUG_OFF".equals(action)) {
                    SdkInfo.debugEnabled = false;
                    MLog.setDebugOff();
                    CrashMonitor.getInstance().setDebugEnabled(false);
                } else if ("com.xiaomi.ad.intent.STAGING_ON".equals(action)) {
                    // Ignored if MediationConfigProxySdk is not initialised, but the config
                    // refresh below still runs.
                    MediationConfigProxySdk.setStaging();
                    // The refresh is handed to ThreadUtils so its work stays off the main thread
                    // that calls onReceive; context is captured from this call.
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            ConfigManager.getInstance().setContext(context);
                            ConfigManager.getInstance().refreshConfig(true);
                        }
                    });
                } else if ("com.xiaomi.ad.intent.STAGING_OFF".equals(action)) {
                    MediationConfigProxySdk.setStagingOff();
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            ConfigManager.getInstance().setContext(context);
                            ConfigManager.getInstance().refreshConfig(true);
                        }
                    });
                } else {
                    Log.w("Debugger", "Unknown action: " + action);
                }
            } catch (Throwable tr) {
            }
        }
    };

    /**
     * synchronized together with the flag check makes two racing callers register only once.
     */
    public static synchronized void register() {
        // If already registered, no need to continue
        if (registered) {
            return;
        }
        registered = true;
        // Register broadcast receiver: only a sender holding DUMP (the shell, the system) reaches it
        IntentFilter filter = new IntentFilter();
        // Each action here needs a branch in onReceive; an unmatched one only logs a warning.
        filter.addAction("com.xiaomi.ad.intent.DEBUG_ON");
        filter.addAction("com.xiaomi.ad.intent.DEBUG_OFF");
        filter.addAction("com.xiaomi.ad.intent.STAGING_ON");
        filter.addAction("com.xiaomi.ad.intent.STAGING_OFF");
        MiAdManager.getContext().registerReceiver(debugReceiver, filter, Manifest.permission.DUMP, null);
    }
}
