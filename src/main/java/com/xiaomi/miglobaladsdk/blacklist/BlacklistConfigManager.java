/*
 * Sits between the loader and the cache as an Observable. loadConfig assembles a fresh
 * BlacklistConfig from the cached values. updateConfig stamps the last-modified time first, even
 * for replies it then rejects, and only a valid reply stores the version, lifetime and keywords
 * and notifies observers.
 */
package com.xiaomi.miglobaladsdk.blacklist;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.logger.MLog;

import java.util.Map;
import java.util.Observable;

class BlacklistConfigManager extends Observable {
    
    private BlacklistCache cache;

    BlacklistConfigManager(Context context) {
        this.cache = new BlacklistCache(context);
    }

    BlacklistConfig loadConfig() {
        BlacklistConfig config = new BlacklistConfig();
        config.setVersion(this.cache.getVersion());
        config.setLastModified(this.cache.getLastModified());
        config.setCacheTime(this.cache.getCacheTime());
        config.setKeywords(this.cache.readConfigFile());
        MLog.d("MiAdBlacklistConfig", "syncLoadConfig");
        return config;
    }

    void updateConfig(Map<String, String> rawConfig) {
        // Stamping before validation restarts the cache lifetime on any reply, so isCacheExpired
        // stays false and no refetch happens until that lifetime passes again.
        this.cache.setLastModified(System.currentTimeMillis());
        if (!isValidResponse(rawConfig)) {
            MLog.d("MiAdBlacklistConfig", "updateAdConfig : remote data is invalid");
            return;
        }
        this.cache.setVersion(parseLongOrDefault(rawConfig.get("version"), -1L));
        this.cache.setCacheTime(parseLongOrDefault(rawConfig.get("cacheTime"), BlacklistCache.DEFAULT_CACHE_TIME.longValue()));
        this.cache.saveConfigFile(rawConfig.get("keywords"));
        MLog.d("MiAdBlacklistConfig", "updateAdConfig");
        notifyAllObservers();
    }

    private void notifyAllObservers() {
        MLog.d("MiAdBlacklistConfig", "notifyAllObservers");
        // java.util.Observable's notifyObservers does nothing unless setChanged was called;
        // observers receive a null argument.
        setChanged();
        notifyObservers();
    }

    private boolean isValidResponse(Map<String, String> rawData) {
        if (rawData == null || rawData.isEmpty()) {
            return false;
        }
        int statusCode = parseIntOrDefault(rawData.get("status"), -1);
        String message = rawData.get("message");
        String content = rawData.get("keywords");
        long remoteVersion = parseLongOrDefault(rawData.get("version"), -1L);
        long localVersion = this.cache.getVersion();
        // Accepts only status 0, message "updated", a remote version strictly greater than the
        // cached one, and non-empty keywords. With nothing cached (local -1), remote version 0
        // passes; remote 5 against local 5 fails.
        if (statusCode != 0 || !"updated".equals(message) || remoteVersion <= localVersion || TextUtils.isEmpty(content)) {
            return false;
        }
        return true;
    }

    boolean isCacheExpired() {
        long lastModified = this.cache.getLastModified();
        long cacheTime = this.cache.getCacheTime();
        // A -1 sentinel in either value means expired. With lastModified 1000 and the default
        // lifetime 43200000, the cache expires at 43201000 ms.
        if (lastModified != -1 && cacheTime != -1) {
            return lastModified + cacheTime <= System.currentTimeMillis() ? true : false;
        } else {
            return true;
        }
    }

    protected long getVersion() {
        return this.cache.getVersion();
    }

    /**
     * Empty or non-numeric text yields the default instead of throwing.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private long parseLongOrDefault(String value, long defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
