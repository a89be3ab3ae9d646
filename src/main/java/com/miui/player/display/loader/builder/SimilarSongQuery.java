/*
 * Fetches online songs similar to a given song. The song arrives JSON-encoded in the URI's "song"
 * parameter. Its online id is used when present, otherwise its artist and title; if both of those
 * are empty, ERROR_DATA_EMPTY is returned without a request. The request goes through the online
 * list engine's suggest URL, and each returned song is stamped with the response session. No
 * observer URIs are reported, so nothing triggers a re-query.
 */
package com.miui.player.display.loader.builder;

import android.net.Uri;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.util.EngineHelper;
import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.SuggestInfo;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongList;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parsers;

import java.util.Iterator;
import java.util.List;

final class SimilarSongQuery implements IQuery<Result<List<Song>>> {
    private final Uri mUri;

    SimilarSongQuery(Uri uri) {
        this.mUri = uri;
    }

    public Uri[] getObserverUris() {
        return new Uri[0];
    }

    public Result<List<Song>> query() {
        String songString = mUri.getQueryParameter("song");
        Song song = JSON.parseObject(songString, Song.class);
        SuggestInfo.Builder builder = SuggestInfo.Builder.create()
                .setType(0);
        String songId = song.getOnlineId();
        if (!TextUtils.isEmpty(songId)) {
            builder.setSongId(songId);
        } else if (TextUtils.isEmpty(song.mArtistName) && TextUtils.isEmpty(song.mName)) {
            return Result.create(MusicErrorCode.ERROR_DATA_EMPTY);
        } else {
            builder.setArtist(song.mArtistName).setSong(song.mName);
        }

        SuggestInfo info = builder.build();
        OnlineListEngine ole = EngineHelper.get(ApplicationHelper.instance().getContext()).getOnlineListEngine();
        Result<SongList> cloudresult = ole.request(ole.getSuggestUrl(0, info.getValues(), 0, -1), Parsers.stringToObj(SongList.class));
        // Any engine error code is passed through unchanged, with no data.
        if (cloudresult.mErrorCode != OnlineErrorCode.OK) {
            return Result.create(cloudresult.mErrorCode);
        } else if (cloudresult.mData != null && cloudresult.mData.getContent() != null) {
            String session = cloudresult.mData.getSession();
            Iterator iterator = cloudresult.mData.getContent().iterator();

            while (iterator.hasNext()) {
                Song item = (Song) iterator.next();
                // Each song keeps the session of the response it came from.
                item.mSession = session;
            }

            // The returned list is the same content list whose songs were just modified.
            return Result.create(cloudresult.mErrorCode, cloudresult.mData.getContent());
        } else {
            // A successful reply with null data or content is treated as an empty result.
            return Result.create(MusicErrorCode.ERROR_DATA_EMPTY);
        }
    }
}
