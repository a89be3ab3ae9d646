/*
 * Builds request URLs for the Hungama music service and runs blocking list requests against them
 * through a shared Volley queue. URL builders such as playlist, album, FM, artist-radio and
 * mood-radio store a parser in mParserMap, keyed by the endpoint without its query.
 * requestBatch(String), and the offset/count overload when given a null parser, later find that
 * parser by stripping the query from the URL. So the builder must run on the same instance before
 * the matching request. Most other URL and version getters return null, and only request(url,
 * parser, anonymous) checks the region.
 */
package com.xiaomi.music.online.impl;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.impl.hungama.HungamaRemoteProxy;
import com.xiaomi.music.online.impl.hungama.HungamaRequest;
import com.xiaomi.music.online.impl.parser.OnlineAlbumPlaylistSongsParser;
import com.xiaomi.music.online.impl.parser.OnlineFmPlaylistSongsParser;
import com.xiaomi.music.online.impl.parser.OnlineMoodRadioParser;
import com.xiaomi.music.online.model.MetaList;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.RegionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class HungamaOnlineListEngine implements OnlineListEngine {

    private final Context mContext;
    private final RequestQueue mRequestQueue;
    /**
     * Endpoint base URL (query removed) to the parser for its response, filled lazily by the URL
     * builders and read by requestBatch; the null check in each builder keeps the first parser
     * stored, and the map lives per instance, so another engine instance will not see these
     * registrations.
     */
    private Map<String, Parser> mParserMap = new HashMap<>();

    public HungamaOnlineListEngine(Context context, RequestQueue requestQueue) {
        mContext = context;
        mRequestQueue = requestQueue;
    }

    @Override
    public String getSongsUrl() {
        return null;
    }

    @Override
    public String getSongListUrlByArtist(String id, int start, int length) {
        return null;
    }

    @Override
    public String getSongUrl(String id) {
        // No parser is registered here, so requestBatch(String) on this URL finds nothing in
        // mParserMap; the parser has to come from the caller through request(url, parser).
        return NetworkUtil.concatQuery(AddressConstants.MUSIC_SONG_DETAILD, "content_id", id);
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
        String url = AddressConstants.MUSIC_PLAYLIST_DETAILD;
        // Playlist and album endpoints both map to the album/playlist songs parser.
        if (mParserMap.get(url) == null) {
            mParserMap.put(url, OnlineAlbumPlaylistSongsParser.create());
        }
        // Only the id goes out, as content_id; start and length are unused, so the whole list is
        // fetched in one call.
        return NetworkUtil.concatQuery(url, "content_id", id);
    }

    @Override
    public String getSongListUrlBySongGroupWithEid(String id, int start, int length, String eid) {
        // eid, start and length are unused; only the endpoint differs from the playlist variant.
        String url = AddressConstants.MUSIC_ALBUM_DETAILD;
        if (mParserMap.get(url) == null) {
            mParserMap.put(url, OnlineAlbumPlaylistSongsParser.create());
        }
        return NetworkUtil.concatQuery(url, "content_id", id);
    }

    @Override
    public String getSongListUrlBySpeical(String id, int start, int length) {
        return null;
    }

    @Override
    public String getFmSongListUrl(String id) {
        String url = AddressConstants.MUSIC_RADIO;
        // FM radio and artist radio both map to the FM playlist parser.
        if (mParserMap.get(url) == null) {
            mParserMap.put(url, OnlineFmPlaylistSongsParser.create());
        }
        return NetworkUtil.concatQuery(url, "radio_id", id);
    }

    @Override
    public String getMoodRadioSongListUrl(String params) {
        String url = AddressConstants.MUSIC_MOOD_RADIO_SONG_LIST;
        if (mParserMap.get(url) == null) {
            mParserMap.put(url, OnlineMoodRadioParser.create());
        }
        // The window is fixed at start 0 and length 80, and the params string is sent unchanged as
        // the mood value.
        return NetworkUtil.concatQuery(url, "mood", params, "start", String.valueOf(0), "length", String.valueOf(80));
    }

    @Override
    public String getArtistRadioListUrl(String id) {
        String url = AddressConstants.MUSIC_ARTIST_RADIO;
        if (mParserMap.get(url) == null) {
            mParserMap.put(url, OnlineFmPlaylistSongsParser.create());
        }
        return NetworkUtil.concatQuery(url, "artist_id", id);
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

    @Override
    public Map<String, String> getVersionParams(Context context) {
        return null;
    }

    @Override
    public String getVersionParamsAsStr(Context context) {
        return null;
    }

    @Override
    public <T> Result<T> requestBatch(String url) {
        // Stripping the query turns, for example, "base?content_id=42" into "base", the key a URL
        // builder stored; if no builder ran for this endpoint the parser is null.
        Parser parser = mParserMap.get(getUrlWithoutParam(url));
        HungamaRequest<T> request = new HungamaRequest<T>(mContext, url, false, parser, null, null);

        Result<T> result = OnlineNetworkUtils.request(mRequestQueue, request, false);
        // Replaces a null outcome with ERROR_UNKNOWN so callers always get a Result to inspect.
        if (result == null) {
            result = Result.create(MusicErrorCode.ERROR_UNKNOWN);
        }
        return result;
    }

    @Override
    public <T> Result<T> request(String url, Parser<T, String> parser) {
        // Delegates with anonymous false, so the request is not marked anonymous.
        return request(url, parser, false);
    }

    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, Collection<String> idList, Parser<T, String> parser) {
        return requestBatch(url, idList, parser, false);
    }

    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, int start, int length, Parser<T, String> parser) {
        return requestBatch(url, start, length, parser, false);
    }

    @Override
    public <T> Result<T> request(String url, Parser<T, String> parser, boolean anonymous) {
        // Outside the India feature region this returns ERROR_ONLINE_UNSUPPORT before any network
        // work.
        if (!RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
            return Result.create(MusicErrorCode.ERROR_ONLINE_UNSUPPORT);
        }

        HungamaRequest<T> request = new HungamaRequest<T>(mContext, url, false, parser, null, null);

        // The Result is returned as is, without the null-to-ERROR_UNKNOWN replacement the batch
        // paths apply.
        return OnlineNetworkUtils.request(mRequestQueue, request, anonymous);
    }

    @Override
    public <T> Result<T> requestByPost(String url, List<NameValuePair> postParams, String boundary,
            Parser<T, String> parser, boolean anonymous) {
        return null;
    }

    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, Collection<String> idList,
            Parser<T, String> parser, boolean anonymous) {
        return null;
    }

    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, int start, int length, Parser<T, String> parser,
            boolean anonymous) {
        // Supplies 30 as total; the six-argument overload does not read offset, count or total.
        return requestBatch(url, start, length, 30, parser, anonymous);
    }

    @Override
    public <E, T extends MetaList<E>> Result<T> requestBatch(String url, int offset, int count, int total, Parser<T, String> parser,
            boolean anonymous) {
        // Adds the Hungama user id to the URL actually sent, e.g. "base?radio_id=7" becomes
        // "base?radio_id=7&user_id=u"; the parser lookup below uses the original url, and its
        // query is stripped anyway.
        String requestUrl = Uri.parse(url).buildUpon().appendQueryParameter("user_id", HungamaRemoteProxy.getInstance().getHungamaUserId(mContext)).build().toString();
        // A caller's parser wins; the registered one is used only when none is passed.
        if (parser == null) {
            parser = mParserMap.get(getUrlWithoutParam(url));
        }
        HungamaRequest<T> request = new HungamaRequest<T>(mContext, requestUrl, false, parser, null, null);

        Result<T> result = OnlineNetworkUtils.request(mRequestQueue, request, anonymous);
        if (result == null) {
            result = Result.create(MusicErrorCode.ERROR_UNKNOWN);
        }
        return result;
    }

    /**
     * Cuts at the last '?', so "a/b?x=1" gives "a/b"; null, empty or query-less input comes back
     * unchanged.
     */
    private String getUrlWithoutParam(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int pos = url.lastIndexOf('?');
        if (pos < 0) {
            return url;
        }
        return url.substring(0, pos);
    }

}
