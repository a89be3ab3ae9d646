/*
 * Implements OnlineEngine and PluginComponent with no network work. It reports the name
 * "online_engine" and version 1, and every lookup, link, search and share method returns one
 * shared failure Result with ERROR_UNACCEPT_SOURCE. The batch download permission check is the
 * only exception and returns code -13 instead.
 */
package com.xiaomi.music.online.impl;

import android.content.Context;

import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineEngine;
import com.xiaomi.music.online.model.BatchDownloadPermission;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.online.model.ResourceSearchResult;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongLink;
import com.xiaomi.music.plugin.PluginComponent;

import java.util.List;

public class OnlineEngineMock implements OnlineEngine, PluginComponent {

    /**
     * Raw type lets this single instance be returned from methods whose Result type parameters
     * differ.
     */
    private static final Result RESULT = Result.create(MusicErrorCode.ERROR_UNACCEPT_SOURCE);

    @Override
    public String getName() {
        // Name and version are what the plugin system sees for this component.
        return "online_engine";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public Result<List<SongLink>> getAllMusicLink(Context context, String songId,
            int type) {
        return RESULT;
    }

    @Override
    public Result<List<SongLink>> getMusicLink(Context context, String songId, int type,
            int br) {
        return RESULT;
    }

    @Override
    public Result<Copyright> getMusicShowLink(Context context,
            String songId, int type) {
        return RESULT;
    }

    @Override
    public Result<Integer> getSongCpId(Context context, String songId) {
        return RESULT;
    }

    @Override
    public Result<BatchDownloadPermission> getBatchDownloadPermissionResult(Context context,
            List<String> songIds, int conPolicy) {
        // Unlike the other methods, this builds a new Result with its own code instead of
        // returning the shared one.
        return Result.create(-13);
    }

    @Override
    public Result<List<String>> getSongFromPls(Context context, String plsUrl) {
        return RESULT;
    }

    @Override
    public Result<List<ResourceSearchResult>> searchResource(Context context,
            ResourceSearchInfo info) {
        return RESULT;
    }

    @Override
    public Result<List<Song>> querySong(Context context, List<Song> songs) {
        return RESULT;
    }

    @Override
    public Result<String> queryShareLink(Context context, String contentId, String type) {
        return RESULT;
    }
}
