/*
 * Implements OnlineListEngine without building URLs or sending requests. Every URL builder and
 * both version-parameter getters return null. Every request and batch overload, whatever its url,
 * parser, paging or anonymous arguments, returns one shared Result with ERROR_UNACCEPT_SOURCE, so
 * callers see a failed result instead of data.
 */
package com.xiaomi.music.online.impl;

import android.content.Context;

import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.model.MetaList;
import com.xiaomi.music.parser.Parser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class OnlineListEngineMock implements OnlineListEngine {

    /**
     * Raw type so the same Result instance can be returned as Result<T> for any T across all
     * request overloads.
     */
    private static final Result RESULT = Result.create(MusicErrorCode.ERROR_UNACCEPT_SOURCE);

    @Override
    public String getSongsUrl() {
        // URL getters return null, so code that goes on to request or parse the URL must check for
        // null first.
        return null;
    }

    @Override
    public String getSongListUrlByArtist(String id, int start, int length) {
        return null;
    }

    @Override
    public String getSongUrl(String id) {
        return null;
    }

    @Override
    public String getAlbumListUrlByArtist(String id, int start, int length) {
        return null;
    }

    @Override
    public String getArtistUrl(String id) {
        return null;
    }

    @Override
    public String getSongGroupUrl(String type) {
        return null;
    }

    @Override
    public String getSongListUrlBySongGroup(String id, int start, int length) {
        return null;
    }

    @Override
    public String getSongListUrlBySongGroupWithEid(String id, int start, int length, String eid) {
        return null;
    }

    @Override
    public String getSongListUrlBySpeical(String id, int start, int length) {
        return null;
    }

    @Override
    public String getFmSongListUrl(String id) {
        return null;
    }

    @Override
    public String getMoodRadioSongListUrl(String params) {
        return null;
    }

    @Override
    public String getArtistRadioListUrl(String id) {
        return null;
    }

    @Override
    public String getArtistListUrl(String page, String condition) {
        return null;
    }

    @Override
    public String getRecommendListUrl(int start, int length) {
        return null;
    }

    @Override
    public String getFMListUrl(int start, int length) {
        return null;
    }

    @Override
    public String getBillboardListUrl(int start, int length) {
        return null;
    }

    @Override
    public String getSearchUrl(String keyword, String type, int start, int length) {
        return null;
    }

    @Override
    public String getSuggestUrl(int type, Map<String, String> extra, int start, int length) {
        return null;
    }

    /**
     * Returns null rather than an empty map, so a caller that iterates the parameters must check
     * for null.
     */
    @Override
    public Map<String, String> getVersionParams(Context context) {
        return null;
    }

    /**
     * Also null, so concatenating the version string without a check would put "null" into the
     * text.
     */
    @Override
    public String getVersionParamsAsStr(Context context) {
        return null;
    }

    /**
     * The parser is never called, so no parsing side effects happen for any request through this
     * engine.
     */
    @Override
    public <T> Result<T> request(String url, Parser<T, String> parser) {
        return RESULT;
    }

    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, Collection<String> idList,
            Parser<T, String> parser) {
        return RESULT;
    }

    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, int start, int length,
            Parser<T, String> parser) {
        return RESULT;
    }

    @Override
    public <T> Result<T> requestBatch(String url) {
        return RESULT;
    }

    @Override
    public <T> Result<T> request(String url, Parser<T, String> parser, boolean anonymous) {
        return RESULT;
    }

    /**
     * Post parameters and boundary are ignored; no body is ever built.
     */
    @Override
    public <T> Result<T> requestByPost(String url, List<NameValuePair> postParams, String boundary,
            Parser<T, String> parser, boolean anonymous) {
        return RESULT;
    }

    /**
     * The id list is not read, so an empty or null collection gives the same result as a full one.
     */
    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, Collection<String> idList,
            Parser<T, String> parser, boolean anonymous) {
        return RESULT;
    }

    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, int start, int length,
            Parser<T, String> parser, boolean anonymous) {
        return RESULT;
    }

    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, int offset, int count, int total,
            Parser<T, String> parser, boolean anonymous) {
        // Returns -8 for every combination of offset, count and total.
        return RESULT;
    }
}
