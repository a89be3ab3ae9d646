/*
 * Finds a cover image for a playlist, given by its id under the "playlist_icon" scheme. It queries
 * the playlist's songs and returns the first album cover that LocalResourceHandler.searchAlbum can
 * resolve. The id Long.MAX_VALUE stands for all songs, sorted by the locale sort key of each song
 * name. The id 9223372036854775802L marks unparsable data and is rejected. The result key is
 * derived from the global ids of the songs tried, so a change in the leading songs changes the
 * key.
 */
package com.miui.player.util.volley;

import android.content.Context;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.service.QueueDetail;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.LocaleSortUtils;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.volleywrapper.toolbox.handlers.FileRequestHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistIconHandler extends FileRequestHandler {
    private static final String SCHEME = "playlist_icon";

    private static final Collection<String> SCHEMES =
            Collections.unmodifiableCollection(Arrays.asList(SCHEME));
    private static final PlaylistIconHandler sInstance = new PlaylistIconHandler();

    public static PlaylistIconHandler get() {
        return sInstance;
    }

    private PlaylistIconHandler() {
    }

    @Override
    public final Collection<String> getSchemes() {
        return SCHEMES;
    }

    @Override
    protected Long decodeData(String encodedData) {
        // unparsable data falls back to the invalid id
        return Numbers.toLong(encodedData, 9223372036854775802L);
    }

    @Override
    protected String encodeData(Object data) {
        // Gives the decimal form of the id, which decodeData parses back.
        return String.valueOf(data);
    }

    @Override
    protected Context getContext() {
        return ApplicationHelper.instance().getContext();
    }

    @Override
    protected boolean doRequest(RequestInfo requestInfo, ResultInfo resultInfo) {
        if (requestInfo.mData == null) {
            return false;
        }

        Long playlistId = (Long) requestInfo.mData;
        if (playlistId == null) {
            return false;
        }
        // playlistId is unboxed here, so this check and the one below compare values, not Long
        // references.
        if (playlistId == 9223372036854775802L) {
            return false;
        }

        QueueDetail detail;
        Comparator<Song> comparator = null;
        // Long.MAX_VALUE stands for all songs
        if (playlistId == Long.MAX_VALUE) {
            detail = QueueDetail.getAll();
            comparator = new Comparator<Song>() {
                @Override
                public int compare(Song lhs, Song rhs) {
                    return LocaleSortUtils.getSortKey(lhs.mName)
                            .compareTo(LocaleSortUtils.getSortKey(rhs.mName));
                }
            };
        } else {
            detail = new QueueDetail(0, String.valueOf(playlistId), null);
        }

        Result<List<Song>> result = SongQuery.query(detail);
        if (result.mErrorCode != OnlineErrorCode.OK || result.mData == null) {
            return false;
        }
        // Only the all-songs case is sorted; a single playlist keeps the order the query returns.
        if (comparator != null) {
            Collections.sort(result.mData, comparator);
        }

        LocalResourceHandler handler = LocalResourceHandler.get();
        boolean localOnly = requestInfo.mLocalOnly;

        StringBuilder sb = new StringBuilder();
        for (Song song : result.mData) {
            // Cleared per song so that fields set during a failed search for one song do not carry
            // into the next.
            resultInfo.reset();
            // Search type 1 is the album search in LocalResourceHandler.
            ResourceSearchInfo info = ResourceSearchInfo.create(1, song);

            // sb collects the ids of every song tried, the successful one included; if "a" fails
            // and "b" succeeds, the key is String.valueOf("ab".hashCode()).
            sb = sb.append(song.getGlobalId());
            boolean suc = handler.searchAlbum(info, localOnly, resultInfo);
            if (suc) {
                resultInfo.mKey = String.valueOf(sb.toString().hashCode());
                resultInfo.mMaxAge = 5L;
                return true;
            }
        }

        // No song in the list had a resolvable cover.
        return false;
    }

    public String getUrl(long playlistId, long viewId, int w, int h) {
        // viewId goes to getUrlInternal as a string next to the playlist id, which encodeData
        // turns into its decimal form.
        return getUrlInternal(playlistId, false, null, w, h, String.valueOf(viewId));
    }

    @Override
    protected final String getScheme(Object data) {
        return SCHEME;
    }
}
