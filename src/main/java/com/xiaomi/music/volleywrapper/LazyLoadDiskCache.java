/*
 * Implements Volley's Cache with one file per entry under a root directory; each file holds a
 * magic number, the key, etag, server date, TTLs and response headers, followed by the body bytes.
 * initialize only lists the files, recording name, size and modification time in mEntries and
 * summing mTotalSize. A file's header is parsed the first time get reads it and is then kept in
 * memory. put prunes the least recently modified files before writing, and get refreshes
 * modification times on hits. Every removal goes through removeEntry, so the index, the running
 * total and the disk stay in step.
 */
package com.xiaomi.music.volleywrapper;

import android.os.SystemClock;

import com.android.volley.Cache;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * 磁盘缓存：初始化时只收集文件信息，header和数据在get时才从文件读取
 */
public final class LazyLoadDiskCache implements Cache {
    static final String TAG = "LazyLoadDiskCache";
    /**
     * Written first in every file; readHeader rejects any file that does not start with it, so
     * stray files in the directory surface as read errors in get and are deleted there.
     */
    private static final int CACHE_MAGIC = 0x20141112;
    /**
     * 裁剪后缓存大小降到MaxSize的这个比例以下
     */
    private static final float HYSTERESIS_FACTOR = 0.7f;

    private final File mRootDirectory;
    private final int mMaxCacheSizeInBytes;
    /**
     * Sum of the size fields of indexed entries, meaning whole file lengths including headers;
     * kept current by initialize, put, removeEntry and clear.
     */
    private long mTotalSize = 0;
    /**
     * Keyed by the file name derived from the cache key, not by the key itself, so two keys that
     * hash to the same name share one slot.
     */
    private final Map<String, FileCacheInfo> mEntries = new HashMap<String, FileCacheInfo>(16,
            0.75f);
    private final AnonymousKeyWrapper mKeyWrapper;
    /**
     * Orders by lastModified ascending so pruning removes the stalest files first; it returns the
     * sign instead of casting the long difference to int, which could overflow and flip the order.
     */
    private final Comparator<FileCacheInfo> mFileCacheComparator = new Comparator<FileCacheInfo>() {
        @Override
        public int compare(final FileCacheInfo lhs, final FileCacheInfo rhs) {
            final long diff = lhs.lastModified - rhs.lastModified;
            return diff == 0 ? 0 : diff < 0 ? -1 : 1;
        }
    };

    public LazyLoadDiskCache(final File rootDirectory, final int maxCacheSizeInBytes,
            final AnonymousKeyWrapper keyWrapper) {
        mRootDirectory = rootDirectory;
        mMaxCacheSizeInBytes = maxCacheSizeInBytes;
        mKeyWrapper = keyWrapper;
    }

    public LazyLoadDiskCache(final File rootDirectory, final int maxCacheSizeInBytes) {
        this(rootDirectory, maxCacheSizeInBytes, null);
    }

    @Override
    public void initialize() {
        final long ts = SystemClock.uptimeMillis();
        // A directory that did not exist has nothing to index, so the index stays empty after
        // creating it.
        if (!mRootDirectory.exists()) {
            if (!mRootDirectory.mkdirs()) {
                MusicLog.e(TAG, "Unable to create cache dir path=" + mRootDirectory.getAbsolutePath());
            }
            MusicLog.p(TAG, "init: create new dir, cost=" + (SystemClock.uptimeMillis() - ts));
            return;
        }

        // 只收集各文件信息，不读取文件内部数据
        final File[] files = mRootDirectory.listFiles();
        if (files != null) {
            for (final File file : files) {
                final long size = file.length();
                // Sizes are held as int in FileCacheInfo, so a file longer than Integer.MAX_VALUE
                // cannot be represented and is deleted instead.
                if (size > Integer.MAX_VALUE) {
                    // 无效cache
                    file.delete();
                } else {
                    final String fileName = file.getName();
                    final long lastModified = file.lastModified();
                    // Files are indexed without reading their contents; an invalid file is only
                    // caught when get parses its header and fails.
                    final FileCacheInfo fileCacheInfo = new FileCacheInfo(fileName, (int) size,
                            lastModified);
                    mTotalSize += size;
                    mEntries.put(fileName, fileCacheInfo);
                }
            }
        }
        MusicLog.p(TAG, "init: collect all files, cost=" + (SystemClock.uptimeMillis() - ts)
                + ", total size(B)=" + mTotalSize + ", entry count=" + mEntries.size());
    }

    @Override
    public void clear() {
        final File[] files = mRootDirectory.listFiles();
        if (files != null) {
            for (final File file : files) {
                file.delete();
            }
        }
        mEntries.clear();
        mTotalSize = 0;
        MusicLog.d(TAG, "Cache cleared.");
    }

    @Override
    public void invalidate(final String key, final boolean fullExpire) {
        // Works through get and put: get refreshes the file time, the TTLs are zeroed on the
        // returned Entry, and put rewrites the whole file with them; when get returns null nothing
        // is written.
        final Entry entry = get(key);
        if (entry != null) {
            entry.softTtl = 0;
            if (fullExpire) {
                entry.ttl = 0;
            }
            put(key, entry);
        }
    }

    @Override
    public Entry get(String key) {
        // Anonymous keys are never served from this cache; other keys are unwrapped before hashing
        // so that get, put and remove compute the same file name.
        if (mKeyWrapper != null) {
            if (mKeyWrapper.isAnonimous(key)) {
                return null;
            }

            key = mKeyWrapper.unwrap(key);
        }

        Entry entry = null;
        final String fileName = getFileNameForKey(key);
        final FileCacheInfo fileCacheInfo = mEntries.get(fileName);
        // Only names present in mEntries are read, so a key with no indexed file is a miss without
        // any disk access.
        if (fileCacheInfo == null) {
            return null;
        }

        final File file = new File(mRootDirectory, fileName);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");

            if (fileCacheInfo.header != null) {
                // The stored key is compared because different keys can map to the same file name;
                // a mismatch counts as a miss and leaves the file in place.
                if (fileCacheInfo.header.key.equals(key)) {
                    final int headerSize = fileCacheInfo.header.headerSize;
                    // size counts the whole file, so the body length is the file size minus the
                    // header length, and reading starts right after the header.
                    final int dataSize = fileCacheInfo.size - headerSize;
                    final byte[] data = read(raf, headerSize, dataSize);
                    entry = fileCacheInfo.header.toCacheEntry(data);
                }
            } else {
                // 首次访问时从文件读取header，并留在内存中
                fileCacheInfo.header = CacheHeader.readHeader(raf);
                if (fileCacheInfo.header.key.equals(key)) {
                    final int dataSize = fileCacheInfo.size - fileCacheInfo.header.headerSize;
                    // Position 0 makes read skip the seek: readHeader has just left the file
                    // pointer at the end of the header, which is where the body starts.
                    final byte[] data = read(raf, 0, dataSize);
                    entry = fileCacheInfo.header.toCacheEntry(data);
                }
            }

            if (entry != null) {
                // 更新lastModified
                final long now = System.currentTimeMillis();
                fileCacheInfo.lastModified = now;
                file.setLastModified(now);
                MusicLog.d(TAG, "hint cache, key=" + key);
            } else {
                MusicLog.d(TAG, "miss cache, key=" + key);
            }
        } catch (final IOException e) {
            // A read failure, bad magic or short body drops the entry and deletes its file, so
            // later gets miss instead of failing again.
            MusicLog.e(TAG, "bad cache, key=" + key, e);
            removeEntry(fileName);
        } catch (final OutOfMemoryError e) {
            // Running out of memory while allocating the body is handled the same way, discarding
            // the entry.
            MusicLog.e(TAG, "oom, key=" + key, e);
            removeEntry(fileName);
        } finally {
            StreamHelper.closeSafe(raf);
        }

        return entry;
    }

    @Override
    public void put(String key, final Entry entry) {
        if (mKeyWrapper != null) {
            key = mKeyWrapper.unwrap(key);
        }

        // Pruning runs before writing and counts only the body length as needed space; once the
        // indexed total plus that length reaches the maximum, old entries are removed first.
        pruneIfNeeded(entry.data.length);

        // 写入失败时不抛出IOException，只删除该缓存
        final String fileName = getFileNameForKey(key);
        final File file = new File(mRootDirectory, fileName);
        RandomAccessFile raf = null;
        CacheHeader header = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            raf = new RandomAccessFile(file, "rw");

            // The header is written from offset 0, so its size equals the file pointer afterwards
            // and the body follows directly.
            header = CacheHeader.writeHeader(raf, key, entry);
            final long fileSize = header.headerSize + entry.data.length;
            // Checked after the header is written; the throw lands in the catch below, which
            // deletes the partly written file.
            if (fileSize > Integer.MAX_VALUE) {
                throw new IOException("too large file to cache, size=" + fileSize);
            }

            raf.write(entry.data);
            // Truncates the file to the bytes just written; without it, a shorter entry reusing an
            // existing file would keep the tail of the older, longer content.
            raf.setLength(raf.getFilePointer());
        } catch (final IOException e) {
            MusicLog.e(TAG, "fail to put cache, key=" + key, e);
            removeEntry(fileName);
            // Clearing header tells the code below not to index the failed write.
            header = null;
        } finally {
            StreamHelper.closeSafe(raf);
        }

        if (header != null) {
            // The index records the real file length and time and keeps the header already in
            // memory, so the next get can skip parsing it.
            final FileCacheInfo fileCacheInfo = new FileCacheInfo(fileName, (int) file.length(),
                    file.lastModified());
            fileCacheInfo.header = header;

            // When an existing entry is replaced, its old size is subtracted first, keeping
            // mTotalSize equal to the sum of indexed sizes.
            final FileCacheInfo oldInfo = mEntries.put(fileName, fileCacheInfo);
            if (oldInfo != null) {
                mTotalSize -= oldInfo.size;
            }
            mTotalSize += fileCacheInfo.size;
            MusicLog.d(TAG, "put cache, total size(B)=" + mTotalSize + ", entry count="
                    + mEntries.size());
        }
    }

    @Override
    public void remove(final String key) {
        removeEntry(getFileNameForKey(mKeyWrapper != null ? mKeyWrapper.unwrap(key) : key));
    }

    /**
     * Works for names that are not in the index: the total changes only when an entry was present,
     * and the file delete is attempted either way.
     */
    private void removeEntry(final String fileName) {
        final FileCacheInfo oldInfo = mEntries.remove(fileName);
        if (oldInfo != null) {
            mTotalSize -= oldInfo.size;
        }
        final File file = new File(mRootDirectory, fileName);
        file.delete();
        MusicLog.d(TAG, "remove cache, fileName=" + fileName + ", total size(B)="
                + (oldInfo != null ? oldInfo.size : 0));
    }

    private void pruneIfNeeded(final long neededSpace) {
        // Example: with a 10,000,000 byte limit, 6,000,000 bytes stored and a 5,000,000 byte body,
        // the sum reaches the limit, so entries are removed until the total falls below 7,000,000.
        if ((mTotalSize + neededSpace) < mMaxCacheSizeInBytes) {
            return;
        }

        final long timeBegin = SystemClock.uptimeMillis();

        final long targetSize = (long) (mMaxCacheSizeInBytes * HYSTERESIS_FACTOR);

        final PriorityQueue<FileCacheInfo> fileCacheInfos = new PriorityQueue<FileCacheInfo>(
                mEntries.size(), mFileCacheComparator);
        fileCacheInfos.addAll(mEntries.values());

        // The total is checked only after each removal, so whenever pruning starts at least one
        // entry is removed if any exist; the loop also ends when the queue runs out.
        for (;;) {
            final FileCacheInfo fileCacheInfo = fileCacheInfos.poll();
            if (fileCacheInfo == null) {
                break;
            }

            removeEntry(fileCacheInfo.fileName);
            if (mTotalSize < targetSize) {
                break;
            }
        }

        MusicLog.p(TAG, "prune cost=" + (SystemClock.uptimeMillis() - timeBegin));
        MusicLog.d(TAG, "prune cache, total size(B)=" + mTotalSize + ", entry count="
                + mEntries.size());
    }

    private String getFileNameForKey(final String key) {
        // Hashes the two halves separately and joins the decimal hash codes. For example, key
        // "abcd" gives "ab".hashCode() 3105 and "cd".hashCode() 3169, so the file name is
        // "31053169". An odd-length key puts the extra character in the second half, and a
        // negative hash code adds a minus sign to the name.
        final int half = key.length() / 2;
        final String sub0 = key.substring(0, half);
        final String sub1 = key.substring(half);
        final int code0 = sub0.hashCode();
        final int code1 = sub1.hashCode();
        return String.valueOf(code0) + String.valueOf(code1);
    }

    static byte[] read(final RandomAccessFile raf, final long position, final int size)
            throws IOException {
        // A negative length, such as one read from a damaged length prefix, is reported as an
        // IOException instead of failing on array allocation.
        if (size < 0) {
            throw new IOException("bad size, size=" + size);
        }

        // A position of 0 skips the seek, so callers pass 0 to continue from the current file
        // pointer; readString and the first-access path in get read sequentially this way.
        if (position > 0) {
            raf.seek(position);
        }
        byte[] buf = new byte[size];
        int count = 0;
        int n;
        // RandomAccessFile.read may return fewer bytes than asked, so this loops until size bytes
        // arrive or end of file returns -1. For example, size 10 read as 6 then 4 succeeds, while
        // 6 then end of file throws below.
        do {
            n = raf.read(buf, count, size - count);
            if (n > 0) {
                count += n;
            }
        } while (n != -1 && count < size);

        if (count != size) {
            throw new IOException("bad size, size=" + size + ", actually size=" + count);
        }

        return buf;
    }

    static void writeString(final RandomAccessFile raf, final String s) throws IOException {
        // Each string is stored as a four-byte byte count followed by its UTF-8 bytes, matching
        // readString.
        final byte[] b = s.getBytes("UTF-8");
        raf.writeInt(b.length);
        raf.write(b, 0, b.length);
    }

    static String readString(final RandomAccessFile raf) throws IOException {
        final int n = raf.readInt();
        final byte[] b = read(raf, 0, n);
        return new String(b, "UTF-8");
    }

    static void writeStringStringMap(final RandomAccessFile raf, final Map<String, String> map)
            throws IOException {
        // A null map is written as a count of 0, so it reads back as an empty map, not null.
        if (map != null) {
            raf.writeInt(map.size());
            for (final Map.Entry<String, String> entry : map.entrySet()) {
                writeString(raf, entry.getKey());
                writeString(raf, entry.getValue());
            }
        } else {
            raf.writeInt(0);
        }
    }

    static Map<String, String> readStringStringMap(final RandomAccessFile raf) throws IOException {
        final int n = raf.readInt();
        // A zero count yields the shared immutable empty map; any other count gets a HashMap sized
        // to it.
        final Map<String, String> result = n == 0 ? Collections.<String, String> emptyMap()
                : new HashMap<String, String>(n);
        for (int i = 0; i < n; i++) {
            // Interning lets repeated header names and values across entries share one String
            // instance in memory.
            final String k = readString(raf).intern();
            final String v = readString(raf).intern();
            result.put(k, v);
        }
        return result;
    }

    /**
     * Index record for one cache file: size is the full file length including the header,
     * lastModified drives pruning order, and header stays null until get or put fills it.
     */
    static final class FileCacheInfo {
        public int size;
        public long lastModified;
        public CacheHeader header;
        public String fileName;

        public FileCacheInfo(final String fileName, final int size, final long lastModified) {
            this.lastModified = lastModified;
            this.size = size;
            this.fileName = fileName;
        }
    }

    static final class CacheHeader {
        /** The size of the serialized header in the file. */
        public int headerSize;

        /** The key that identifies the cache entry. */
        public String key;

        /** ETag for cache coherence. */
        public String etag;

        /** Date of this response as reported by the server. */
        public long serverDate;

        /** TTL for this record. */
        public long ttl;

        /** Soft TTL for this record. */
        public long softTtl;

        /** Headers from the response resulting in this cache entry. */
        public Map<String, String> responseHeaders;

        /**
         * Instances come only from writeHeader and readHeader, so headerSize always reflects bytes
         * actually serialized.
         */
        private CacheHeader() {
        }

        public static CacheHeader writeHeader(final RandomAccessFile raf, final String key,
                final Entry entry) throws IOException {
            final CacheHeader cacheHeader = new CacheHeader();
            cacheHeader.key = key;
            cacheHeader.etag = entry.etag;
            cacheHeader.serverDate = entry.serverDate;
            cacheHeader.ttl = entry.ttl;
            cacheHeader.softTtl = entry.softTtl;
            cacheHeader.responseHeaders = entry.responseHeaders;

            raf.writeInt(CACHE_MAGIC);
            writeString(raf, cacheHeader.key);
            // A null etag is stored as an empty string, and readHeader turns an empty string back
            // into null, so an empty etag also comes back as null.
            writeString(raf, cacheHeader.etag == null ? "" : cacheHeader.etag);
            raf.writeLong(cacheHeader.serverDate);
            raf.writeLong(cacheHeader.ttl);
            raf.writeLong(cacheHeader.softTtl);
            writeStringStringMap(raf, cacheHeader.responseHeaders);

            // 统计header大小
            cacheHeader.headerSize = (int) raf.getFilePointer();
            return cacheHeader;
        }

        public static CacheHeader readHeader(final RandomAccessFile raf) throws IOException {
            final CacheHeader cacheHeader = new CacheHeader();
            // Checked first, so a file without the magic number is rejected before any of its
            // length prefixes are used.
            final int magic = raf.readInt();
            if (magic != CACHE_MAGIC) {
                throw new IOException("bad magic, magic=" + magic);
            }
            cacheHeader.key = readString(raf);
            cacheHeader.etag = readString(raf);
            if (cacheHeader.etag.equals("")) {
                cacheHeader.etag = null;
            }
            cacheHeader.serverDate = raf.readLong();
            cacheHeader.ttl = raf.readLong();
            cacheHeader.softTtl = raf.readLong();
            cacheHeader.responseHeaders = readStringStringMap(raf);

            // 统计header大小
            cacheHeader.headerSize = (int) raf.getFilePointer();
            return cacheHeader;
        }

        /**
         * The returned Entry receives the header's responseHeaders map itself rather than a copy,
         * so the cached header and every entry built from it share that map.
         */
        public Entry toCacheEntry(final byte[] data) {
            final Entry entry = new Entry();
            entry.data = data;
            entry.etag = etag;
            entry.serverDate = serverDate;
            entry.ttl = ttl;
            entry.softTtl = softTtl;
            entry.responseHeaders = responseHeaders;
            return entry;
        }
    }

}
