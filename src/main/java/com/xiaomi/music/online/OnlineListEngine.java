/*
 * Declares the contract for building catalog URLs and for fetching and parsing their responses,
 * along with shared constants for suggestion types, page size and search flags. Holder picks and
 * keeps one implementation per process. When the feature region is India, init builds a
 * HungamaOnlineListEngine from the application context and the given Volley RequestQueue;
 * otherwise it uses the mock engine. get returns the stored engine afterwards. The URL builders
 * produce strings that the request and requestBatch overloads accept together with a Parser, which
 * turns the response string into a typed Result.
 */
package com.xiaomi.music.online;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.impl.HungamaOnlineListEngine;
import com.xiaomi.music.online.impl.OnlineListEngineMock;
import com.xiaomi.music.online.model.MetaList;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.RegionUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public interface OnlineListEngine {
    // suggest type
    public static final int SUGGEST_TYPE_SONG_TO_SONG = 0;
    /**
     * Values for the suggestType argument of getSuggestUrl; each names the kind of item suggested
     * from and to.
     */
    public static final int SUGGEST_TYPE_ARTIST_TO_ARTIST = 1;
    public static final int SUGGEST_TYPE_ARTIST_TO_SONG = 2;
    public static final int SUGGEST_TYPE_ALBUM_TO_SONG = 3;

    // pager size
    public static final int MAX_SONG_PAGE_SIZE = 30;

    // search flag
    public static final String SEARCH_FLAG_SUGGEST = "suggest";
    /**
     * Strings for the flag argument of getSearchUrl, which select suggest, normal or instant
     * search.
     */
    public static final String SEARCH_FLAG_NORMAL = "search";
    public static final String SEARCH_FLAG_INSTANT = "instant";

    /**
     * Holder of OnlineListEngine
     */
    public static final class Holder {
        private static OnlineListEngine sEngine;

        /**
         * Selection depends only on the feature region; onlineChecker is accepted but not
         * consulted here. A second call throws, even when the region would pick the same engine.
         */
        public static synchronized OnlineListEngine init(Context appContext, OnlineChecker onlineChecker, RequestQueue queue) {
            if (sEngine != null) {
                throw new IllegalStateException("OnlineEngine has initialized");
            }
            if (RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
                // The engine keeps the application context rather than whatever context was passed
                // in, so a short-lived caller context is not retained by the long-lived singleton.
                sEngine = new HungamaOnlineListEngine(appContext.getApplicationContext(), queue);
            } else {
                // Every region other than India gets the mock engine, and the queue is not used.
                sEngine = new OnlineListEngineMock();
            }
            return sEngine;
        }

        /**
         * Throws until init has run; the context argument is not used for lookup.
         */
        public static synchronized OnlineListEngine get(Context appContext) {
            if (sEngine == null) {
                throw new IllegalStateException("OnlineEngine is uninitialized");
            }
            return sEngine;
        }
    }

    /**
     * Interfaces
     */

    interface OnlineChecker {
        /**
         * Reports whether online features are supported.
         */
        public boolean isSupportOnline();
    }

    Map<String, String> getVersionParams(Context context);

    String getVersionParamsAsStr(Context context);

    String getSongsUrl();

    /**
     * Builds the URL for a single song's details; getSongsUrl takes no id.
     */
    String getSongUrl(final String songId);

    String getSongGroupUrl(String body);

    String getSongListUrlByArtist(final String artistId, final int pageIndex, final int pageSize);

    /**
     * pageIndex and pageSize page the result list; the WithEid variant below adds a memo string to
     * the same request.
     */
    String getSongListUrlBySongGroup(final String songGroupId, final int pageIndex, final int pageSize);

    String getSongListUrlBySongGroupWithEid(final String songGroupId, final int pageIndex, final int pageSize, String memo);

    String getAlbumListUrlByArtist(final String artistId, final int pageIndex, final int pageSize);


    String getArtistUrl(final String artistId);

    String getArtistListUrl(String writer, String flag);


    String getSearchUrl(final String query, final String flag, final int pageIndex, final int pageSize);

    /**
     * Combines the suggestType constant with caller-supplied key/value params to build the
     * suggestion URL.
     */
    String getSuggestUrl(int suggestType, Map<String, String> params, final int pageIndex, final int pageSize);


    String getRecommendListUrl(final int pageIndex, final int pageSize);

    String getBillboardListUrl(final int pageIndex, final int pageSize);

    /**
     * Pages the songs belonging to a special by its id.
     */
    String getSongListUrlBySpeical(String specialId, int pageIndex, int pageSize);

    String getFMListUrl(final int pageIndex, final int pageSize);

    String getArtistRadioListUrl(String radioId);

    String getFmSongListUrl(final String fmId);

    /**
     * Builds the song-list URL for a mood radio from its radio id.
     */
    String getMoodRadioSongListUrl(final String radioId);

    /**
     * parse
     */

    <T> Result<T> request(final String url, final Parser<T, String> parser);

    <T> Result<T> request(final String url, final Parser<T, String> parser, final boolean anonymous);

    <T> Result<T> requestByPost(final String url, final List<NameValuePair> postParams, final String boundary, final Parser<T, String> parser,
                                final boolean anonymous);

    <T> Result<T> requestBatch(final String url);

    <E, T extends MetaList<E>> Result<T> requestBatch(final String url, final int offset, final int count,
                                                      final Parser<T, String> parser);

    <E, T extends MetaList<E>> Result<T> requestBatch(final String url, final Collection<String> ids,
                                                      final Parser<T, String> parser);

    <E, T extends MetaList<E>> Result<T> requestBatch(final String url, final int offset, final int count,
                                                      final Parser<T, String> parser, final boolean anonymous);

    <E, T extends MetaList<E>> Result<T> requestBatch(final String url, final Collection<String> ids,
                                                      final Parser<T, String> parser, final boolean anonymous);

    <E, T extends MetaList<E>> Result<T> requestBatch(final String url, final int offset, final int count, int total,
                                                      final Parser<T, String> parser, final boolean anonymous);
}
