/*
 * Decides how a parsed proxy request is answered and reference-counts the SharedFileCache objects
 * that concurrent requests for the same cache name share. obtain returns a shared empty
 * transportor for a missing request and a shared ping transportor for pings. Any other request
 * gets a CacheTransportor at the requested range, after the cache directory is compacted, and
 * recycle drops the reference that obtain took. obtainDirectFile and releaseDirectFile use the
 * same counts to pin a fully cached file. Every read or write of the shared map happens under its
 * lock, and compaction never deletes a data or info file whose cache is still counted.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.SortUtils;
import com.xiaomi.music.util.StreamHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class TransportorFactory {
    static final String TAG = "TransportorFactory";

    /**
     * Keyed by cache name; each holder's count is the number of obtains not yet released, and the
     * entry is closed and removed when it reaches zero.
     */
    private static final Map<String, SharedFileCacheHolder> sFileCaches = new HashMap<String, SharedFileCacheHolder>();

    private static final Transportor EMPTY = new EmptyTransportor();
    private static final Transportor PING = new PingTransportor();

    /**
     * Must call {@link #releaseSharedFileCache} after done
     */
    private static SharedFileCache obtainSharedFileCache(RequestInfo info, String cacheName, File cacheDir) {

        // With no cache name, null is returned and no count is taken, so there is nothing to
        // release.
        SharedFileCache cache = null;
        if (cacheName != null) {
            File name = new File(cacheDir, cacheName);
            synchronized (sFileCaches) {
                SharedFileCacheHolder holder = sFileCaches.get(cacheName);
                // A new holder starts at zero, so the inc below leaves the first user with a count
                // of 1.
                if (holder == null) {
                    cache = new SharedFileCache(name);
                    holder = new SharedFileCacheHolder(cache);
                    sFileCaches.put(cacheName, holder);
                } 
                holder.inc();
                cache = holder.mCache;
            }
        }
        return cache;
    }

    /**
     * Must call {@link #obtainSharedFileCache} first
     */
    private static void releaseSharedFileCache(String cacheName) {

        synchronized (sFileCaches) {
            SharedFileCacheHolder holder = sFileCaches.get(cacheName);
            if (holder != null) {
                if (holder.dec() == 0) {
                    StreamHelper.closeSafe(holder.mCache);
                    sFileCaches.remove(cacheName);
                }
            }
        }
    }

    public static File obtainDirectFile(RequestInfo info, ProxyServerCallback callback, File cacheDir) {
        if (info == null) {
            return null;
        }

        String cacheName = callback.getCacheName(info);
        SharedFileCache cache = obtainSharedFileCache(info, cacheName, cacheDir);
        if (cache == null) {
            return null;
        }
        File cachedFile = cache.getCachedFile();
        // With no finished cached file, the count is dropped at once; otherwise it is kept until
        // the caller calls releaseDirectFile.
        if (cachedFile == null) {
            releaseSharedFileCache(cacheName);
        }
        return cachedFile;
    }

    public static void releaseDirectFile(RequestInfo info, ProxyServerCallback callback) {
        String cacheName = callback.getCacheName(info);
        releaseSharedFileCache(cacheName);
    }

    /**
     * Must call {@link #recycle} after done
     */
    public static Transportor obtain(RequestInfo info, Map<String, String> headers, ProxyServerCallback callback, File cacheDir, int maxCacheNum, long maxCacheSize) {
        if (info == null) {
            return EMPTY;
        } else if (HttpGetRequestHeaders.isPing(info)) {
            return PING;
        } else {
            String cacheName = callback.getCacheName(info);
            // cache is null when the callback gives no cache name, and the transportor is built
            // with that null cache.
            SharedFileCache cache = obtainSharedFileCache(info, cacheName, cacheDir);
            long position = 0;
            long length = -1;
            HttpGetRequestHeaders.RequestRange requestRange = HttpGetRequestHeaders.getRequestRange(headers);
            // Without a Range header, the transportor starts at 0 with -1; with one, the range
            // end, not a byte count, is passed as the length argument.
            if (requestRange != null) {
                position = requestRange.mStart;
                length = requestRange.mEnd;
            }
            // Compaction runs after this request's cache was counted, so its files are already in
            // the protected set.
            compactCache(cacheDir, maxCacheNum, maxCacheSize);
            return new CacheTransportor(info, position, length, cache, callback);
        }
    }

    /**
     * Must call {@link #obtain} first
     */
    public static void recycle(Transportor transportor, ProxyServerCallback callback) {
        RequestInfo info = transportor.getRequestInfo();
        if (info == null) {
            return;
        }
        String cacheName = callback.getCacheName(info);
        // Mirrors obtain, which counts only requests that have a cache name.
        if (cacheName == null) {
            return;
        }
        releaseSharedFileCache(cacheName);
    }

    private static void compactCache(File cacheDir, int maxCacheNum, long maxCacheSize) {
        // Each cache is a data file plus an info file, so a limit of 5 caches keeps the 10 newest
        // files.
        maxCacheNum *= 2; // 其中缓存数据和描述文件各占一半

        // 将正在使用的缓存放入不可删除的名单, 这样就不会删除正在使用的.
        final Set<String> accept = new HashSet<String>();
        synchronized (sFileCaches) {
            // The protected set covers every counted cache name and its matching info file name.
            accept.addAll(sFileCaches.keySet()); // 添加数据文件
            for (String key : sFileCaches.keySet()) {
                accept.add(SharedFileCache.getInfoNameByDataName(key)); // 添加描述文件
            }
        }

        // 查找所有不在 accept 中的缓存文件
        File[] files = cacheDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return !accept.contains(pathname.getName());
            }
        });

        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            return;
        }
        try{
            // 按修改时间倒序排列
            Arrays.sort(files, (Comparator<File>) (o1, o2) -> {
                long x = o1.lastModified();
                long y = o2.lastModified();
                return Long.compare(y, x);
            });
        }catch (IllegalArgumentException e){
            MusicLog.e(TAG, "Arrays.sort TimSort exp:"+e);
            SortUtils.insertSort(files, (Comparator<File>) (o1, o2) -> {
                long x = o1.lastModified();
                long y = o2.lastModified();
                return Long.compare(y, x);
            });
        }

        // 删除缓存数量大于 maxCacheNum 部分的缓存
        int number = Math.min(maxCacheNum, files.length);
        // Files past the newest number entries are deleted along with their paired info files.
        for (int i = number; i < files.length; i++) {
            deleteCache(cacheDir, files[i]);
            MusicLog.i(TAG, "compact cache, file=" + files[i]);
        }

        // 删除缓存大小大于 maxCacheSize 部分的缓存
        if (maxCacheSize > 0) {
            // Lengths of the newest files are subtracted from the budget, and the file that drives
            // it to zero or below is deleted with all older ones. For example, with a budget of
            // 100 and lengths 60, 50 and 30, the budget falls to -10 at index 1, so files 1 and 2
            // are deleted and 60 bytes remain.
            int i = 0;
            for (; i < number; i++) {
                maxCacheSize -= files[i].length();
                if (maxCacheSize <= 0) break;
            }
            if (maxCacheSize <= 0) {
                for (; i < number; i++) {
                    deleteCache(cacheDir, files[i]);
                    MusicLog.i(TAG, "compact cache by size, file=" + files[i]);
                }
            }
        }
    }

    private static void deleteCache(File cacheDir, File dataFile) {
        synchronized (sFileCaches) {
            // The check is repeated under the lock because another thread may have obtained this
            // cache after the protected set was copied.
            if (isCacheInUse(dataFile.getName())) {
                return;
            }
            dataFile.delete();
            new File(cacheDir, SharedFileCache.getInfoNameByDataName(dataFile.getName())).delete();
        }
    }

    // Caller holds the sFileCaches lock.
    private static boolean isCacheInUse(String fileName) {
        for (String key : sFileCaches.keySet()) {
            if (key.equals(fileName) || SharedFileCache.getInfoNameByDataName(key).equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The count has no lock of its own; inc and dec are called only while sFileCaches is locked.
     */
    private static class SharedFileCacheHolder {
        public final SharedFileCache mCache;
        public int mCount;

        public SharedFileCacheHolder(SharedFileCache fileCache) {
            mCache = fileCache;
        }

        public int inc() {
            return ++mCount;
        }

        public int dec() {
            return --mCount;
        }
    }
}
