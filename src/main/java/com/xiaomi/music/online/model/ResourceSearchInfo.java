package com.xiaomi.music.online.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.miui.player.content.Sources;
import com.xiaomi.music.parser.JSON;

/**
 * What to look for (mSearchType) for which song: 0 the artist's avatar, 1 the album cover, 2 the
 * lyric.
 */
public class ResourceSearchInfo {
    public static final int TYPE_AVATAR = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_LYRIC = 2;

    private static final String KEY_TYPE = "type";
    private static final String KEY_SONG = "song";

    public final int mSearchType;
    public final Song mSong;

    private ResourceSearchInfo(int searchType, Song song) {
        mSearchType = searchType;
        mSong = song;
    }

    public static ResourceSearchInfo create(int searchType, Song song) {
        return new ResourceSearchInfo(searchType, song);
    }

    /**
     * A cover search for an album, through a song that carries the album's names and ids.
     */
    public static ResourceSearchInfo createAlbumSearch(Album album) {
        Song song = new Song();
        song.mAlbumName = album.name;
        song.mArtistName = album.artist_name;
        song.mArtistId = album.artist_id;
        song.mAlbumId = !TextUtils.isEmpty(album.online_album_id) ? album.online_album_id : album.id;
        if (album.isFromDb) {
            song.mSource = Sources.LOCAL_ID;
        }
        return new ResourceSearchInfo(TYPE_ALBUM, song);
    }

    /**
     * An avatar search for an artist, through a song that carries the artist's name and online id.
     */
    public static ResourceSearchInfo createAvatarSearch(Artist artist) {
        Song song = new Song();
        song.mArtistName = artist.artist_name;
        song.mArtistId = artist.id;
        return new ResourceSearchInfo(TYPE_AVATAR, song);
    }

    /**
     * The same song with another search type.
     */
    public ResourceSearchInfo generate(int searchType) {
        return new ResourceSearchInfo(searchType, mSong);
    }

    /**
     * As JSON: {"type":1,"song":{...}}.
     */
    public String encode() {
        JSONObject json = new JSONObject();
        json.put(KEY_TYPE, mSearchType);
        json.put(KEY_SONG, mSong);
        return json.toJSONString();
    }

    /**
     * Null for text that encode() did not make.
     */
    public static ResourceSearchInfo decode(String encoded) {
        try {
            JSONObject json = JSON.toJSONObject(encoded);
            if (json == null || !json.containsKey(KEY_TYPE)) {
                return null;
            }
            Song song = json.getObject(KEY_SONG, Song.class);
            return song != null ? new ResourceSearchInfo(json.getIntValue(KEY_TYPE), song) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
