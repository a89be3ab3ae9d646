// Plain stand-in for the app maker's analytics SDK entry point (com.xiaomi.analytics, not fetched).
// Its trackers send nothing: there is no analytics service here.
package com.xiaomi.analytics;

import android.content.Context;

public class Analytics {
    private static final Analytics sInstance = new Analytics();

    public static Analytics getInstance(Context context) {
        return sInstance;
    }

    public Tracker getTracker(String configKey) {
        return new Tracker();
    }
}
