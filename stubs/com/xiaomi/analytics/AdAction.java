// Plain stand-in for the app maker's analytics SDK (com.xiaomi.analytics, not fetched): an ad event
// with its parameters. No analytics service is here, so nothing is kept.
package com.xiaomi.analytics;

public class AdAction {

    public AdAction(String event) {
    }

    protected void addParam(String key, int value) {
    }

    protected void addParam(String key, long value) {
    }

    protected void addParam(String key, String value) {
    }
}
