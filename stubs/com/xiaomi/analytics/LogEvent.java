// Stand-in for the app maker's analytics LogEvent (com.xiaomi.analytics, not fetched); only its
// id-type enum is used.
package com.xiaomi.analytics;

public class LogEvent {

    /** Which device id goes with a tracked event. */
    public enum IdType {
        TYPE_GUID
    }
}
