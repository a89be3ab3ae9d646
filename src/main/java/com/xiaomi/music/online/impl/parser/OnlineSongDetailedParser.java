/*
 * Parses the JSON detail of a single track into a Song. parse unwraps the RawResponse envelope,
 * and the Response model copies its own fields onto a new Song in toSong; the images field it
 * reads is inherited from AbsModelWithImage. Artist id and name come from the Singer helper's
 * combined pair, the cover from the track's 800 image, and the avatar from the first singer that
 * has a non-empty 800 image.
 */
package com.xiaomi.music.online.impl.parser;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.Parser;

import java.util.List;

public class OnlineSongDetailedParser implements AbsNormalOnlineParser<Song> {

    public static Parser create() {
        return new OnlineSongDetailedParser();
    }

    @Override
    public Song parse(String json) throws Throwable {
        RawResponse<Response> response = JSON.parseObject(json,
                new TypeReference<RawResponse<Response>>() {
                });
        Response res = response.response;
        return getSongDetailed(res);
    }

    private Song getSongDetailed(Response response) {
        return response.toSong();
    }

    private static class Response extends AbsNormalOnlineParser.AbsModelWithImage {
        @JSONField
        public long content_id;

        @JSONField
        public long album_id;

        @JSONField
        public String title;

        @JSONField
        public String album_name;

        @JSONField
        public List<AbsNormalOnlineParser.Singer> singers;

        @JSONField
        public String lrc;

        private Song toSong() {
            Song ret = new Song();
            // content_id fills both mId and mOnlineId as decimal text, so 12345 gives "12345";
            // when the key is missing, the primitive default makes both "0".
            ret.mId = String.valueOf(content_id);
            ret.mOnlineId = String.valueOf(content_id);
            ret.mOnlineAlbumId = String.valueOf(album_id);
            ret.mAlbumName = album_name;
            // When images is null, mAlbumUrl stays null instead of the call throwing.
            ret.mAlbumUrl = images == null ? null : images.getImage800();

            // The raw Pair is cast one field at a time, so the helper must put Strings in first
            // and second, or these casts throw ClassCastException.
            Pair idAndName = AbsNormalOnlineParser.Singer.getSingerIdAndName(singers);
            ret.mArtistId = (String) idAndName.first;
            ret.mArtistName = (String) idAndName.second;

            ret.mLyricUrl = lrc;

            // use the first singer image found as avatar
            if (singers != null && singers.size() > 0) {
                // Singers without images, or with an empty 800 URL, are passed over; when none
                // qualifies, mAvatarUrl stays null.
                for (AbsNormalOnlineParser.Singer s : singers) {
                    String url = s.images != null ? s.images.getImage800() : null;
                    if (!TextUtils.isEmpty(url)) {
                        ret.mAvatarUrl = url;
                        break;
                    }
                }
            }
            return ret;
        }
    }

}
