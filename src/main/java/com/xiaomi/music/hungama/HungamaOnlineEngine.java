/*
 * Serves the Hungama online source: stream links, share links, playlist (pls) parsing and
 * album-cover, lyric and avatar searches are handled, while the remaining engine queries return a
 * shared unsupported result. Stream links are resolved lazily: getMusicLink hands back a
 * HungamaSongLink whose getData builds a streaming request, puts it on the RequestQueue and waits
 * for UrlParser to pull the url out of the JSON response envelope. Resource searches go through
 * getSongById, which asks the OnlineListEngine obtained from its Holder for song details. Avatar
 * search falls back to per-artist detail requests parsed by AvatarParser.
 */
package com.xiaomi.music.hungama;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.android.volley.RequestQueue;
import com.google.common.collect.Maps;
import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineEngine;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.HungamaRemoteProxy;
import com.xiaomi.music.online.impl.hungama.HungamaRequest;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.impl.parser.OnlineSongDetailedParser;
import com.xiaomi.music.online.model.BatchDownloadPermission;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.online.model.ResourceSearchResult;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongLink;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.plugin.PluginComponent;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Utils;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HungamaOnlineEngine implements OnlineEngine, PluginComponent {
    private static final String TAG = "HungamaOnlineEngine";

    /**
     * Raw-typed so the same instance can be returned from methods whose Result has any type
     * parameter; every unsupported operation returns this one object.
     */
    private static final Result RESULT_UNSUPPORTED = Result.create(MusicErrorCode.ERROR_UNSUPPORTED);
    /**
     * Used directly by queryShareLink and handed to each HungamaSongLink, which keeps it only
     * through a weak reference.
     */
    private final RequestQueue mRequestQueue;

    public HungamaOnlineEngine(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    @Override
    public Result<List<SongLink>> getAllMusicLink(Context context, String songId, int songType) {
        return RESULT_UNSUPPORTED;
    }

    @Override
    public Result<List<SongLink>> getMusicLink(Context context, String songId, int songType, int sourceIndex) {
        // Always returns exactly one link, ignoring sourceIndex; songType is passed into the
        // link's songQuality parameter, and no network request happens until getData is called.
        List<SongLink> list = new ArrayList<>();
        HungamaSongLink link = new HungamaSongLink(context, mRequestQueue, songId, songType);
        list.add(link);
        return Result.create(OnlineErrorCode.OK, list);
    }

    @Override
    public Result<Copyright> getMusicShowLink(Context context, String onlineId, int songQuality) {
        return RESULT_UNSUPPORTED;
    }

    @Override
    public Result<Integer> getSongCpId(Context context, String onlineId) {
        return RESULT_UNSUPPORTED;
    }

    @Override
    public Result<BatchDownloadPermission> getBatchDownloadPermissionResult(Context context, List<String> list, int songQuality) {
        return RESULT_UNSUPPORTED;
    }

    @Override
    public Result<List<String>> getSongFromPls(Context context, String plsUrl) {
        // If the fetch throws, reader stays null, the read loop is skipped and the method still
        // returns OK with an empty list, so a failed download looks like an empty playlist.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader((new InputStreamReader(NetworkUtil.doHttpGet(plsUrl))));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        List<String> result = new ArrayList<>();
        try {
            String line;
            String path;
            while (reader != null && (line = reader.readLine()) != null) {
                line = line.trim();
                // Keeps everything from the first "http" onward, so a line such as File1=http...
                // loses its File1= prefix; lines without "http" are dropped.
                if (line.contains("http")) {
                    path = line.substring(line.indexOf("http"));
                } else {
                    path = null;
                }

                if (!TextUtils.isEmpty(path)) {
                    result.add(path);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Result.create(OnlineErrorCode.OK, result);
    }

    @Override
    public Result<List<ResourceSearchResult>> searchResource(
            Context context, ResourceSearchInfo searchInfo) {
        // Search type 1 or 4 routes to album cover, 2 to lyric and 0 to avatar; any other type is
        // reported as unsupported.
        if (1 == searchInfo.mSearchType
                || 4 == searchInfo.mSearchType) {
            return searchAlbumCover(context, searchInfo);
        } else if (2 == searchInfo.mSearchType) {
            return searchLyric(context, searchInfo);
        } else if (searchInfo.mSearchType == 0) {
            return searchAvatar(context, searchInfo);
        }

        return RESULT_UNSUPPORTED;
    }

    private Result<List<ResourceSearchResult>> searchAlbumCover(Context context, ResourceSearchInfo ri) {
        List<ResourceSearchResult> list = new ArrayList<ResourceSearchResult>();
        Song searchSong = null;

        // Expects ri.mSong to be non-null; when the online id is empty no lookup is made and the
        // method ends with ERROR_DATA_EMPTY.
        String onlineId = ri.mSong.getOnlineId();
        if (!TextUtils.isEmpty(onlineId)) {
            Result result = getSongById(context, onlineId);
            searchSong = result == null ? null : (Song)result.mData;
        }

        // At most one result is produced, carrying the album url from the song details.
        if (searchSong != null && !TextUtils.isEmpty(searchSong.mAlbumUrl)) {
            MusicLog.i(TAG, "get album url by id");
            list.add(new ResourceSearchResult.Builder(ri.mSearchType)
                    .setAlbumUrl(searchSong.mAlbumUrl).build());
        }

        if (!list.isEmpty()) {
            MusicLog.i(TAG, "search album from xiaomi success");
            return Result.create(OnlineErrorCode.OK, list);
        }

        return Result.create(MusicErrorCode.ERROR_DATA_EMPTY);
    }

    private Result<List<ResourceSearchResult>> searchLyric(Context context,
                                                           ResourceSearchInfo searchInfo) {
        List<ResourceSearchResult> list = new ArrayList<>();
        Song searchResultSong = null;

        String onlineId = searchInfo.mSong.getOnlineId();
        if (!TextUtils.isEmpty(onlineId)) {
            Result result = getSongById(context, onlineId);
            searchResultSong = result == null ? null : (Song)result.mData;
        }

        // match lyric url
        if (searchResultSong != null && !TextUtils.isEmpty(searchResultSong.mLyricUrl)) {
            MusicLog.i(TAG, "get lyric url by id");
            list.add(new ResourceSearchResult.Builder(searchInfo.mSearchType)
                    .setLyricUrl(searchResultSong.mLyricUrl).build());
        }

        if (!list.isEmpty()) {
            MusicLog.i(TAG, "search lyric from xiaomi success");
            return Result.create(OnlineErrorCode.OK, list);
        }
        return Result.create(MusicErrorCode.ERROR_DATA_EMPTY);
    }

    private Result<List<ResourceSearchResult>> searchAvatar(
            Context context, ResourceSearchInfo resourceSearchInfo) {
        // The first attempt looks the song up by mSong.mId and succeeds only if the details carry
        // a non-empty avatar url.
        if (!TextUtils.isEmpty(resourceSearchInfo.mSong.mId)) {
            Result<Song> songResult = getSongById(context, resourceSearchInfo.mSong.mId);
            if (songResult != null && songResult.mErrorCode == OnlineErrorCode.OK && songResult.mData != null
                    && !TextUtils.isEmpty(songResult.mData.mAvatarUrl)) {
                ResourceSearchResult.Builder builder = new ResourceSearchResult.Builder(0);
                builder.setArtistId(songResult.mData.mArtistId);
                builder.setAvatarUrl(songResult.mData.mAvatarUrl);
                List<ResourceSearchResult> ret = new ArrayList<>();
                ret.add(builder.build());
                return Result.create(OnlineErrorCode.OK, ret);
            }
        }
        if (!TextUtils.isEmpty(resourceSearchInfo.mSong.mArtistId)) {
            // mArtistId may hold several comma-separated ids; each is queried in order and the
            // first non-empty avatar wins. For "a,b", "b" is requested only when "a" yields no
            // avatar.
            String[] artistIdArray = resourceSearchInfo.mSong.mArtistId.split(",");
            for (String artistId : artistIdArray) {
                Map<String, String> paramsMap = Maps.newHashMap();
                paramsMap.put("artist_id", artistId);
                Result<String> result = OnlineListEngine.Holder.get(context)
                        .request(NetworkUtil.concatQueryMap(AddressConstants.MUSIC_ARTIST_DETAILED, paramsMap),
                                new AvatarParser());
                if (result != null && result.mErrorCode == OnlineErrorCode.OK && !TextUtils.isEmpty(result.mData)) {
                    ResourceSearchResult.Builder builder = new ResourceSearchResult.Builder(0);
                    // The result carries the whole original artist-id string, not just the id that
                    // matched.
                    builder.setArtistId(resourceSearchInfo.mSong.mArtistId);
                    builder.setAvatarUrl(result.mData);
                    List<ResourceSearchResult> ret = new ArrayList<>();
                    ret.add(builder.build());
                    return Result.create(OnlineErrorCode.OK, ret);
                }
            }

        }
        // Unlike the other searches, a miss here returns null instead of an error Result, so
        // callers of searchResource must handle null.
        return null;
    }

    /**
     * Guarantees that an OK result carries non-null data: empty ids give ERROR_ILLEGAL_ARG and an
     * OK reply without data becomes ERROR_DATA_EMPTY. Other error codes from the request pass
     * through unchanged.
     */
    private static Result<Song> getSongById(Context context, String onlineId) {
        MusicLog.i(TAG, "getSongById id=" + onlineId);
        if (TextUtils.isEmpty(onlineId)) {
            return Result.create(MusicErrorCode.ERROR_ILLEGAL_ARG);
        }

        OnlineListEngine onlineListEngine = OnlineListEngine.Holder.get(context);
        // The result of request is dereferenced right away, so this relies on request never
        // returning null.
        Result<Song> result = onlineListEngine.request(onlineListEngine.getSongUrl(onlineId),
                OnlineSongDetailedParser.create());
        if (result.mErrorCode == OnlineErrorCode.OK && result.mData == null) {
            return Result.create(MusicErrorCode.ERROR_DATA_EMPTY);
        }

        return result;
    }

    @Override
    public Result<List<Song>> querySong(Context context, List<Song> inputSongList) {
        return RESULT_UNSUPPORTED;
    }

    @Override
    public Result<String> queryShareLink(Context context, String contentId, String type) {
        // The share query sends the content id, its type and a hardware_id taken from
        // Utils.getGaidEncodeBySha1.
        String url = Uri.parse(AddressConstants.MUSIC_QUERY_SHARE).buildUpon()
                .appendQueryParameter("content_id", contentId)
                .appendQueryParameter("type", type)
                .appendQueryParameter("hardware_id", Utils.getGaidEncodeBySha1(context))
                .build().toString();

        HungamaRequest<String> request = new HungamaRequest<>(context,
                url, true, new UrlParser(), null, null);
        // The queue's add result is cast to FutureRequest and the call waits for its result; an
        // empty or null url becomes ERROR_UNKNOWN.
        String result = ((FutureRequest<String>) mRequestQueue.add(request)).waitForResultSilently();
        if (TextUtils.isEmpty(result)) {
            return Result.create(MusicErrorCode.ERROR_UNKNOWN);
        }

        return Result.create(OnlineErrorCode.OK, result);
    }

    /**
     * The name and version identify this engine as a plugin component.
     */
    @Override
    public String getName() {
        return "online_engine";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * Reads the artist-detail envelope and returns the 800-size image url, or null when the artist
     * has no images.
     */
    private static class AvatarParser implements Parser<String, String> {
        @Override
        public String parse(String data) throws Throwable {
            Response avatar = JSON.parseObject(data,
                    new TypeReference<RawResponse<Response>>() {}).response;
            return avatar.images == null ? null : avatar.images.getImage800();
        }

        /**
         * Maps the artist detail inside the envelope; desc, gender, id and name are parsed, but
         * only the inherited images field is read.
         */
        private static class Response extends AbsNormalOnlineParser.AbsModelWithImage {
            @JSONField
            public String desc;
            @JSONField
            public String gender;
            @JSONField
            public String id;
            @JSONField
            public String name;
        }
    }

    /**
     * Holds the application context rather than the caller's context, and only a weak reference to
     * the queue, so a link kept alive does not keep the queue reachable; once the queue is
     * collected, getData returns ERROR_ILLEGAL_STATE.
     */
    private static class HungamaSongLink extends SongLink {
        private static final String TAG = "HungamaSongLink";

        private final Context mContext;
        private final WeakReference<RequestQueue> mRequestQueueRef;

        public HungamaSongLink(Context context, RequestQueue requestQueue, String onlineId, int songQuality) {
            // The online id reaches the superclass here; getData later reads the inherited mSongId
            // as the content_id.
            super(null, onlineId, songQuality);
            mContext = context.getApplicationContext();
            mRequestQueueRef = new WeakReference<>(requestQueue);
        }

        @Override
        public Result<String> getData() {
            RequestQueue requestQueue = getRequestQueue();
            if (requestQueue == null) {
                MusicLog.e(TAG, "requestQueue is null");
                return Result.create(MusicErrorCode.ERROR_ILLEGAL_STATE);
            }

            // The Hungama user id is fetched from HungamaRemoteProxy on each call, so the request
            // uses whichever user is current when the link is resolved.
            String url = Uri.parse(AddressConstants.MUSIC_STREAMING).buildUpon()
                    .appendQueryParameter("user_id",
                            HungamaRemoteProxy.getInstance().getHungamaUserId(mContext))
                    .appendQueryParameter("content_id", mSongId)
                    .build().toString();

            HungamaRequest<String> request = new HungamaRequest<>(mContext,
                    url, true, new UrlParser(), null, null);

            // Waits on the queued request; an empty or missing url maps to ERROR_UNKNOWN.
            String result = ((FutureRequest<String>) requestQueue.add(request)).waitForResultSilently();
            if (!TextUtils.isEmpty(result)) {
                return Result.create(OnlineErrorCode.OK, result);
            }

            return Result.create(MusicErrorCode.ERROR_UNKNOWN);
        }

        private RequestQueue getRequestQueue() {
            return mRequestQueueRef != null ? mRequestQueueRef.get() : null;
        }
    }

    /**
     * Shared by stream and share-link requests: empty input gives null, otherwise the RawResponse
     * envelope is unwrapped and its url returned, or null if the envelope has no response.
     */
    private static class UrlParser implements Parser<String, String> {
        @Override
        public String parse(String data) throws Throwable {

            if (TextUtils.isEmpty(data)) {
                return null;
            }
            UrlJson urlJson = JSON.parseObject(data,
                    new TypeReference<RawResponse<UrlJson>>() {}).response;

            return urlJson != null ? urlJson.url : null;
        }

        @JSONType
        static class UrlJson {
            @JSONField
            public String url;
        }

    }
}
