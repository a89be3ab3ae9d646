/*
 * Tracks which song ids the current account has as free downloads, each with an expected file MD5,
 * against a cap of MAX_DOWNLOAD_NUM. The map is refilled from FreeDownloadProvider on first use,
 * on every provider change through a background executor, and whenever the account name differs
 * from the last one seen. Ids the caller has started downloading are held in a separate set until
 * they appear in the provider, so the remaining count accounts for both. Reads and reloads of the
 * map are serialized on mLock.
 */
package com.miui.player.content.cache;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.FreeDownloadProvider;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MD5;
import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FreeDownloadInfoCache {

    private final static String TAG = "FreeDownloadInfoCache";

    public static final int MAX_DOWNLOAD_NUM = 20;

    /**
     * Guards mFreeDownloadMap during reloads and reads. A read can start a reload that takes the
     * lock again, which Java monitors allow.
     */
    private final Object mLock = new Object();

    /**
     * Account seen at the last load; a different name forces a reload.
     */
    private String mAccountName;

    /**
     * Eager singleton, created when the class loads.
     */
    private static FreeDownloadInfoCache mCache = new FreeDownloadInfoCache();

    private static Map<String, FreeDownloadInfo> mFreeDownloadMap = new ArrayMap<String, FreeDownloadInfo>();

    /**
     * Ids marked by saveDownloadingSong; each one is removed when a reload finds it in the
     * provider.
     */
    private static Set<String> mDownloadingSet = new HashSet<String>();

    /**
     * One provider row; the JSON field names match the id and file_md5 columns read in
     * updateFreeDownloadCache.
     */
    public static class FreeDownloadInfo {
        @JSONField(name = "id")
        public String id;
        @JSONField(name = "file_md5")
        public String file_md5;

        public FreeDownloadInfo() {
        }

        public FreeDownloadInfo(String id, String file_md5) {
            this.id = id;
            this.file_md5 = file_md5;
        }

        @Override
        public String toString() {
            return "{" + id + "," + file_md5 + "}";
        }
    }

    /**
     * Volatile so every thread sees that init() has already run.
     */
    private static volatile boolean mIsInit = false;

    public static FreeDownloadInfoCache instance() {
        return mCache;
    }

    //Registers the observer and loads the cache only once
    public void init() {
        if (mIsInit) {
            return;
        }
        mIsInit = true;
        final Context context = ApplicationHelper.instance().getContext();
        context.getContentResolver().registerContentObserver(FreeDownloadProvider.CONTENT_URI, true,
                mDownloadChangeObserver);
        mAccountName = AccountUtils.getAccountName(context);
        mCache.updateFreeDownloadCache();
    }

    public void destroy() {
        final Context context = ApplicationHelper.instance().getContext();
        context.getContentResolver().unregisterContentObserver(mDownloadChangeObserver);
    }

    /**
     * Callbacks arrive on the main looper, but the reload is handed to AsyncTaskExecutor so the
     * provider query runs off that thread.
     */
    private final ContentObserver mDownloadChangeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            MusicLog.i(TAG, "mDownloadChangeObserver----onChange()----");
            AsyncTaskExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    mCache.updateFreeDownloadCache();
                }

            });
        }
    };


    /**
     * mark a song as downloading until it shows up in the database
     */
    public void saveDownloadingSong(String id) {
        mDownloadingSet.add(id);
    }

    /**
     * return remain download number
     */
    public int getRemainCount() {
        // Example: 15 stored rows leave 5, and two ids still marked as downloading bring the
        // result to 3.
        return getDBRemainCount() - mDownloadingSet.size();
    }

    private int getDBRemainCount() {
        synchronized (mLock) {
            init();
            checkAccountUpdate();
            // Clamped at 0 when more than 20 rows exist, so 25 rows give 0 rather than -5.
            return mFreeDownloadMap.size() > MAX_DOWNLOAD_NUM ? 0 : MAX_DOWNLOAD_NUM - mFreeDownloadMap.size();
        }
    }

    //checks that the id is a free download and the file matches its MD5
    public boolean isInFreeDownloads(String id, File file) {
        synchronized (mLock) {
            init();
            checkAccountUpdate();
            // Returns false for an unknown id, and also for a known id whose file MD5 does not
            // match the stored one.
            return mFreeDownloadMap.containsKey(id) && MD5.checkMD5(file, mFreeDownloadMap.get(id).file_md5);
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so staying signed out causes no reload.
     */
    public void checkAccountUpdate() {
        String accountName = AccountUtils.getAccountName(ApplicationHelper.instance().getContext());
        if (!TextUtils.equals(mAccountName, accountName)) {
            mAccountName = accountName;
            mCache.updateFreeDownloadCache();
        }
    }

    public void updateFreeDownloadCache() {
        synchronized (mLock) {
            // The map is cleared first, so if the query throws it stays empty or partial until the
            // next reload; the error is only printed.
            mFreeDownloadMap.clear();
            Cursor c = null;
            try {
                c = ApplicationHelper.instance().getContext().getContentResolver()
                        .query(FreeDownloadProvider.CONTENT_URI, null, null, null, null);
                if (c != null) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String id = c.getString(c.getColumnIndex("id"));
                        String md5 = c.getString(c.getColumnIndex("file_md5"));
                        mFreeDownloadMap.put(id, new FreeDownloadInfo(id, md5));
                        // Once an id appears in the provider it no longer counts as in flight, so
                        // getRemainCount does not subtract it twice.
                        mDownloadingSet.remove(id);
                        c.moveToNext();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
}
