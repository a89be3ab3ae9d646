/*
 * Keeps the user's excluded music folders, stored as a JSON array in the preference
 * filter_music_folder, and turns them into SQL where clauses over the _data column. A single
 * shared instance caches the parsed, sorted list and a NOT path-like clause. update reparses only
 * when the stored JSON string differs from the last one seen, and every public reader calls it
 * first. When no preference is set, the folders come from the folder_unselected array config.
 */
package com.miui.player.content.toolbox;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.google.common.collect.Lists;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.scanner.FileScanStrategy;
import com.miui.player.util.LocalArrayConfig;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;

public class FolderFilter {
    /**
     * The JSON last parsed; comparing against it is how update detects a change without reparsing.
     */
    private String mLastJson = null;
    /**
     * Sorted cache of the excluded folders; replaced as a whole, never edited in place.
     */
    private List<String> mUnselectedFolders = new ArrayList<>();
    /**
     * Either " NOT " plus the path-like clause for the excluded folders, or null when
     * pathLikeWhere gives none.
     */
    private String mUnselectedFolderSet = null;
    private static final FolderFilter INSTANCE = new FolderFilter();

    private FolderFilter() {
    }

    public static FolderFilter get() {
        return INSTANCE;
    }

    public void notifyChanged(Context context) {
        context.getContentResolver().notifyChange(MusicStoreBase.ScannedAudios.URI, null);
    }

    /**
     * Writes the new list to the preference and notifies observers of the scanned-audio URI. The
     * cached list is refreshed only on the next update call. Returns false, with no write, when
     * the folder is already excluded.
     */
    public boolean addUnselectedFolder(Context context, String folder) {
        update(context);

        if (mUnselectedFolders.contains(folder)) {
            return false;
        }

        List<String> newList = new ArrayList<String>(mUnselectedFolders.size() + 1);
        newList.addAll(mUnselectedFolders);
        newList.add(folder);
        PreferenceCache.setString(context, "filter_music_folder", JSON.stringify(newList));
        context.getContentResolver().notifyChange(MusicStoreBase.ScannedAudios.URI, null);

        return true;
    }

    /**
     * Replaces the stored set entirely and always returns true.
     */
    public boolean setUnselectedFolders(Context context, Set<String> folders) {
        update(context);

        PreferenceCache.setString(context, "filter_music_folder", JSON.stringify(folders));
        context.getContentResolver().notifyChange(MusicStoreBase.ScannedAudios.URI, null);

        return true;
    }

    /**
     * Returns the cached list itself, so callers share it with this instance.
     */
    public List<String> getUnselectedFolders(Context context) {
        update(context);

        return mUnselectedFolders;
    }

    /**
     * With excluded folders the result is the blacklist clause AND the folder clause, wrapped in
     * parentheses; with none it is the blacklist clause alone.
     */
    public String getUnselectedFoldersAsSet(Context context) {
        update(context);


        if (!TextUtils.isEmpty(mUnselectedFolderSet)) {
            return "(" + getBlacklistAsSet()
                    + " AND " + mUnselectedFolderSet + ")";
        } else {
            return getBlacklistAsSet();
        }
    }

    /**
     * Matches rows whose _data is empty or null, or does not match any path in the scanner skip
     * list.
     */
    public String getBlacklistAsSet() {
        return "("
                + "_data" + "= '') OR ("
                + "_data" + " is null) OR ("
                + "NOT " + SqlUtils.pathLikeWhere(FileScanStrategy.getInstance().getSkipList(),
                "_data", true) + ")";
    }

    /**
     * Synchronized so that two threads cannot interleave the parse and the updates of the three
     * cached fields.
     */
    private synchronized void update(Context context) {
        String json = PreferenceCache.getString(context, "filter_music_folder");
        if (json == null) {
            json = getDefaultUnselectedFolder();
        }

        if (!json.equals(mLastJson)) {
            List<String> folders = parseUnselectedFolders(json);
            try {
                Collections.sort(folders);
            } catch (ConcurrentModificationException e) {
                String[] tmp = folders.toArray(new String[0]);
                Arrays.sort(tmp, 0, folders.size(), null);
                folders.clear();
                folders.addAll(Arrays.asList(tmp));
                MusicLog.e("FolderFilter", "update", e);
            }
            mUnselectedFolders = folders;
            String where = SqlUtils.pathLikeWhere(folders,
                    "_data",
                    true);
            mUnselectedFolderSet = null;

            if (where != null) {
                mUnselectedFolderSet = " NOT " + where;
            }

            mLastJson = json;
        }
    }

    /**
     * Each config entry may expand into several paths through parsePath, and all of them are
     * joined into one JSON array.
     */
    private static String getDefaultUnselectedFolder() {
        List<String> folders = Lists.newArrayList();

        String[] array = LocalArrayConfig.getStringArray("folder_unselected");
        for (String key : array) {
            folders.addAll(LocalArrayConfig.parsePath(key));
        }

        return JSON.stringify(folders);
    }

    /**
     * Returns an empty list when the JSON is invalid or parses to null, so the result means no
     * folders are excluded.
     */
    private static List<String> parseUnselectedFolders(String json) {
        try {
            JSONArray array = JSON.toJSONArray(json);
            if (array != null) {
                List<String> folders = new ArrayList<String>();
                for (String encodedFolder : (Iterable<String>) (Iterable) array) {
                    folders.add(encodedFolder);
                }

                return folders;
            }
        } catch (JSONException e) {
        }

        return Collections.emptyList();
    }
}
