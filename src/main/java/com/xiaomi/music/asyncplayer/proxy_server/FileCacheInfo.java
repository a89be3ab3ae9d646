package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.Numbers;

import java.util.ArrayList;
import java.util.List;

/**
 * Which byte sections of a cache file hold data, as sorted, disjoint, half-open [start, end)
 * ranges, plus the data file's modification time they belong to. Encoded as
 * "lastModified;start-end,start-end". SharedFileCache synchronizes all access.
 */
final class FileCacheInfo {
    private final List<long[]> mSections = new ArrayList<long[]>();
    private long mLastModified = -1;

    /**
     * Adds [start, end) and merges it with every section it overlaps or touches.
     */
    public void addSection(long start, long end) {
        if (end <= start) {
            return;
        }
        int i = 0;
        // Sections ending before start stay as they are.
        while (i < mSections.size() && mSections.get(i)[1] < start) {
            i++;
        }
        // Sections starting at or before end are swallowed.
        while (i < mSections.size() && mSections.get(i)[0] <= end) {
            long[] s = mSections.remove(i);
            start = Math.min(start, s[0]);
            end = Math.max(end, s[1]);
        }
        mSections.add(i, new long[] {start, end});
    }

    /**
     * Bytes readable from offset without a gap, 0 when offset is not inside a section.
     */
    public long getReadableLength(long offset) {
        for (long[] s : mSections) {
            if (offset < s[0]) {
                break;
            }
            if (offset < s[1]) {
                return s[1] - offset;
            }
        }
        return 0;
    }

    public boolean hasReadable() {
        return !mSections.isEmpty();
    }

    public void clear() {
        mSections.clear();
        mLastModified = -1;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    public String encode() {
        StringBuilder sb = new StringBuilder();
        sb.append(mLastModified).append(';');
        for (int i = 0; i < mSections.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(mSections.get(i)[0]).append('-').append(mSections.get(i)[1]);
        }
        return sb.toString();
    }

    /**
     * A null or malformed string gives an empty info whose time (-1) matches no file, so the
     * cache is abandoned.
     */
    public static FileCacheInfo decode(String s) {
        FileCacheInfo info = new FileCacheInfo();
        if (s == null) {
            return info;
        }
        int semi = s.indexOf(';');
        if (semi < 0) {
            return info;
        }
        long lastModified = Numbers.toLong(s.substring(0, semi), -1);
        String sections = s.substring(semi + 1).trim();
        if (!sections.isEmpty()) {
            for (String section : sections.split(",")) {
                int dash = section.indexOf('-');
                long start = dash < 0 ? -1 : Numbers.toLong(section.substring(0, dash), -1);
                long end = dash < 0 ? -1 : Numbers.toLong(section.substring(dash + 1), -1);
                if (start < 0 || end < 0) {
                    info.clear();
                    return info;
                }
                info.addSection(start, end);
            }
        }
        info.mLastModified = lastModified;
        return info;
    }
}
