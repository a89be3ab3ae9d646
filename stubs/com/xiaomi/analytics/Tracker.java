// Plain stand-in for the app maker's analytics tracker (com.xiaomi.analytics, not fetched): there
// is no analytics service here, so a tracked action goes nowhere.
package com.xiaomi.analytics;

public class Tracker {

    public void track(String packageName, AdAction action, LogEvent.IdType idType) {
    }
}
