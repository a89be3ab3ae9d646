// Plain stand-in for the app maker's ad-SDK crash monitor (com.miui.zeus.monitor.crash, not
// fetched). No crash service is here to report to: its calls do nothing.
package com.miui.zeus.monitor.crash;

import android.content.Context;

import java.util.List;

public class CrashMonitor {
    private static final CrashMonitor sInstance = new CrashMonitor();

    public static CrashMonitor getInstance() {
        return sInstance;
    }

    public CrashMonitor setPackages(List<String> packages) {
        return this;
    }

    public CrashMonitor setDebugMode(boolean debug) {
        return this;
    }

    public void setDebugEnabled(boolean enabled) {
    }

    public void start(Context context, String tag) {
    }
}
