/*
 * Persists the blacklist configuration in two places: the version, last-modified time and cache
 * lifetime go into a preference store, and the keyword text goes into a file in the app's files
 * directory. Getters fall back to -1, or to the default lifetime, when nothing has been stored. A
 * Context is needed only to locate that file.
 */
package com.xiaomi.miglobaladsdk.blacklist;

import android.content.Context;

import com.xiaomi.utils.FileUtil;
import com.xiaomi.utils.PreferenceStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

class BlacklistCache {
    /**
     * 43200000 ms is 12 hours; used when no lifetime is stored and when a remote lifetime cannot
     * be parsed.
     */
    public static final Long DEFAULT_CACHE_TIME = Long.valueOf(43200000L);
    private Context context;

    BlacklistCache(Context context) {
        this.context = context;
    }

    /**
     * A new store object is built on each call; the values persist under the store name, not in
     * the object.
     */
    private PreferenceStore getPrefs() {
        return new PreferenceStore("MiAdBlacklistConfig");
    }

    void setVersion(long version) {
        getPrefs().putLong("version", version);
    }

    void setLastModified(long lastModified) {
        getPrefs().putLong("lastmodified", lastModified);
    }

    void setCacheTime(long cacheTime) {
        getPrefs().putLong("cacheTime", cacheTime);
    }

    long getVersion() {
        return getPrefs().getLong("version", -1L);
    }

    long getLastModified() {
        return getPrefs().getLong("lastmodified", -1L);
    }

    long getCacheTime() {
        return getPrefs().getLong("cacheTime", DEFAULT_CACHE_TIME.longValue());
    }

    /**
     * A null argument leaves any existing file untouched. Otherwise the file is deleted and
     * recreated so no old bytes remain, and any IOException is only printed, which can leave the
     * file missing or partly written. getBytes uses the platform default charset.
     */
    void saveConfigFile(String keywords) {
        if (keywords == null) {
            return;
        }
        try {
            ByteArrayInputStream ins = new ByteArrayInputStream(keywords.getBytes());
            String path = getFilePath();
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileUtil.saveInputStreamToFile(ins, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String readConfigFile() {
        return FileUtil.readStringFromFile(new File(getFilePath()));
    }

    private String getFilePath() {
        return this.context.getFilesDir() + "/MiAdBlacklistConfig";
    }
}
