/*
 * A plain holder filled field by field through setters; any value that is never set keeps its Java
 * default, 0 for the longs and null for keywords.
 */
package com.xiaomi.miglobaladsdk.blacklist;

/**
 * The stored blacklist settings as BlacklistConfigManager.loadConfig reads them.
 */
public class BlacklistConfig {
    private long version;
    private long lastModified;
    private long cacheTime;
    private String keywords;

    public void setVersion(long version) {
        this.version = version;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
