/*
 * Singleton that holds the rules a scan uses to decide which files and directories matter: a fixed
 * set of audio extensions, a skip list and a white list. Both lists are read once at construction
 * from LocalArrayConfig string arrays, and each element is expanded by parsePath. Every list entry
 * is stored with a trailing separator, so lookups compare normalized directory strings. Callers
 * can add more entries later through the add methods, and the getters return read-only views of
 * the live sets.
 */
package com.miui.player.scanner;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.miui.player.util.LocalArrayConfig;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 扫描策略类
 */
public class FileScanStrategy {
    static final String TAG = "FileScanStrategy";

    /**
     * Matched after lowercasing, so entries must be lowercase and written without the dot.
     */
    private static final String[] SUPPORTED_EXT_ARRAY = {
            "mp3", "mpga", "wav", "awr", "awb",
            "qcp", "ogg", "oga", "aac", "mka",
            "mid", "midi", "xmf", "rtttl", "smf",
            "imy", "rtx", "ota", "mxmf",
            "flac", "amr"
    };

    private static final FileScanStrategy INSTANCE = new FileScanStrategy();
    /**
     * Filled once in the constructor from SUPPORTED_EXT_ARRAY and never changed afterwards.
     */
    private final Set<String> mSupportedAudioExt = Sets.newHashSet();
    private final Set<String> mSkipList;
    private final Set<String> mWhiteList;

    /**
     * Results of getStateInWhiteList: an exact entry, some entry that starts with the given
     * string, or neither.
     */
    public static final int IN_WHITE_LIST = 0;
    public static final int CHILD_IN_WHITE_LIST = 1;
    public static final int NOT_IN_WHITE_LIST = 2;

    public static synchronized FileScanStrategy getInstance() {
        return INSTANCE;
    }

    private FileScanStrategy() {
        mSupportedAudioExt.addAll(Arrays.asList(SUPPORTED_EXT_ARRAY));
        if (MusicLog.isLoggable(FileScanStrategy.TAG, Log.DEBUG)) {
            MusicLog.dumpCollection(TAG, "support audio ext", mSupportedAudioExt);
        }

        mSkipList = Sets.newHashSet();
        List<String> skipList = Lists.newArrayList();
        // One config element may expand to several paths through parsePath, so all paths are
        // gathered first and normalized when added.
        String[] skipArray = LocalArrayConfig.getStringArray("file_scan_skip_array");
        for (String element : skipArray) {
            skipList.addAll(LocalArrayConfig.parsePath(element));
        }

        addSkipDirectory(skipList);
        if (MusicLog.isLoggable(FileScanStrategy.TAG, Log.DEBUG)) {
            MusicLog.dumpCollection(TAG, "skip list", mSkipList);
        }

        mWhiteList = Sets.newHashSet();
        List<String> whiteList = Lists.newArrayList();
        String[] whiteArray = LocalArrayConfig.getStringArray("file_scan_white_list");
        for (String element : whiteArray) {
            whiteList.addAll(LocalArrayConfig.parsePath(element));
        }
        addWhiteList(whiteList);
    }

    public Set<String> getSkipList() {
        return Collections.unmodifiableSet(mSkipList);
    }

    public Set<String> getWhiteList() {
        return Collections.unmodifiableSet(mWhiteList);
    }

    /**
     * An exact hit wins; otherwise any entry that starts with the given string gives
     * CHILD_IN_WHITE_LIST. Example: with the entry "/sdcard/Music/", the query "/sdcard/" gives
     * CHILD_IN_WHITE_LIST and "/sdcard/Music/" gives IN_WHITE_LIST. Because entries end with a
     * separator, the query "/sdcard/Music" only matches through the prefix branch.
     */
    public int getStateInWhiteList(String directory) {
        if (TextUtils.isEmpty(directory)) {
            return NOT_IN_WHITE_LIST;
        }

        if (mWhiteList.contains(directory)) {
            return IN_WHITE_LIST;
        } else {
            for (String item : mWhiteList) {
                if (item.startsWith(directory)) {
                    return CHILD_IN_WHITE_LIST;
                }
            }
        }
        return NOT_IN_WHITE_LIST;
    }

    public boolean isAudioExtension(String filePath) {
        // Lowercasing with the root locale lets an extension such as "MP3" match "mp3" whatever
        // the device language is.
        String ext = FileNameUtils.getExtension(filePath).toLowerCase(Locale.ROOT);
        return mSupportedAudioExt.contains(ext);
    }

    /**
     * Empty or null counts as skip. The match is exact against suffixed entries, so a query must
     * itself end with the separator to hit, and subdirectories of a skipped directory are not
     * matched here.
     */
    public boolean shouldSkipDirectory(String directory) {
        if (TextUtils.isEmpty(directory)) {
            return true;
        }

        return mSkipList.contains(directory);
    }

    public void addSkipDirectory(Collection<String> collection) {
        if (collection == null) {
            return;
        }

        // Each path is normalized before it is added, so "/a/b" and "/a/b/" collapse into one
        // entry.
        for (String path : collection) {
            mSkipList.add(ensureDirectorySuffix(path));
        }
    }

    public void addWhiteList(Collection<String> collection) {
        if (collection == null) {
            return;
        }

        for (String path : collection) {
            mWhiteList.add(ensureDirectorySuffix(path));
        }
    }

    /**
     * Null passes through unchanged; otherwise a separator is appended only when missing, so
     * "/sdcard/Music" becomes "/sdcard/Music/".
     */
    public String ensureDirectorySuffix(String directory) {
        if (directory != null && !directory.endsWith(File.separator)) {
            directory = directory.concat(File.separator);
        }
        return directory;
    }
}
