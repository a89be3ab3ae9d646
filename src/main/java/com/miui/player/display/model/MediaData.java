/*
 * Wraps one typed media payload inside a DisplayItem: a type string, the raw detail JSON and
 * optional extra JSON. The toX methods turn detail into a model object lazily, using a parser
 * chosen from a static type-to-parser table, and cache the result in obj so later calls and
 * getDetail reuse it. An object set with setObject is returned by the matching toX method and is
 * serialized when detail is missing.
 */
package com.miui.player.display.model;

import android.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.xiaomi.music.online.model.AdInfo;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.Artist;
import com.xiaomi.music.online.model.Operation;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.parser.Parsers;
import com.xiaomi.music.util.MusicLog;

@JSONType
public final class MediaData {

    public static final String TAG = "MediaData";

    public interface Type {
        String SONG = "song";
        String ARTIST = "artist";
        String ALBUM = "album";
        String SONGGROUP = "songgroup";
        String ADVERTISMENT = "ad";
        String OPERATION = "operation";
        String HYRBIDDATA = "hybrid";
        String FOLDERDATA = "folder";
        String MULTICHOICEDATA = "multichoice";
        String VIDEO = "video";
        String LANGUAGE = "language";
    }

    /**
     * One parser per Type value, built once when the class loads; a type missing from this table
     * has no parser.
     */
    private static ArrayMap<String, Parser<? extends Object, JSONObject>> PARSERS = new ArrayMap<>();
    static {
        PARSERS.put(Type.SONG, Parsers.jsonToObj(Song.class));
        PARSERS.put(Type.ARTIST, Parsers.jsonToObj(Artist.class));
        PARSERS.put(Type.ALBUM, Parsers.jsonToObj(Album.class));
        PARSERS.put(Type.SONGGROUP, Parsers.jsonToObj(SongGroup.class));
        PARSERS.put(Type.ADVERTISMENT, Parsers.jsonToObj(AdInfo.class));
        PARSERS.put(Type.OPERATION, Parsers.jsonToObj(Operation.class));
        PARSERS.put(Type.HYRBIDDATA, Parsers.jsonToObj(HybridData.class));
        PARSERS.put(Type.FOLDERDATA, Parsers.jsonToObj(FolderData.class));
        PARSERS.put(Type.MULTICHOICEDATA, Parsers.jsonToObj(MultiChoiceData.class));
        PARSERS.put(Type.VIDEO, Parsers.jsonToObj(Video.class));
        PARSERS.put(Type.LANGUAGE, Parsers.jsonToObj(LanguageData.class));
    }

    @JSONField
    public String type;

    /**
     * Excluded from direct field binding, so JSON reaches this field only through the detail
     * setter and getter below.
     */
    @JSONField(deserialize = false, serialize=false)
    public JSONObject detail;

    public JSONObject extra; // 额外信息，例如search的keyword

    private Object obj;

    public static final String EXTRA_KEY_TREND = "trend";
    public static final String PARAM_KEYWORD = "keyword";

    @JSONField(name = "detail")
    public void setDetail(JSONObject detail) {
        this.detail = detail;
    }

    @JSONField(name = "extra")
    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    @SuppressWarnings("unchecked")
    @JSONField(name = "detail")
    public JSONObject getDetail() {
        if (detail  != null) {
            return detail;
        }

        if (obj != null) {
            return JSON.toJSONObject(obj);
        }

        return null;
    }

    @JSONField(name = "extra")
    public JSONObject getExtra() {
        return extra;
    }

    public String getExtraString(String key) {
        JSONObject extra = getExtra();
        return extra != null ? extra.getString(key) : null;
    }

    @JSONField(deserialize = false, serialize=false)
    public void setObject(Object object) {
        obj = object;
    }

    @SuppressWarnings("unchecked")
    @JSONField(deserialize = false, serialize=false)
    public Object getObject(String asType) {
        return parse(asType);
    }

    @SuppressWarnings("unchecked")
    private <T> T parse(String asType) {
        if (!asType.equals(type)) {
            return null;
        }

        if (obj == null) {
            try {
                obj = Parsers.parse(detail, PARSERS.get(asType));
            } catch (Throwable e) {
                MusicLog.e(TAG, "bad json, asType=" + asType +", type=" + type + ", json=" + detail);
            }
        }

        return (T) obj;
    }

    public Song toSong() {
        return parse(Type.SONG);
    }

    public Artist toArtist() {
        return parse(Type.ARTIST);
    }

    public SongGroup toSongGroup() {
        return parse(Type.SONGGROUP);
    }

    public Album toAlbum() {
        return parse(Type.ALBUM);
    }

    public AdInfo toAdvertisment() {
        return parse(Type.ADVERTISMENT);
    }

    public Operation toOperation() {
        return parse(Type.OPERATION);
    }

    public HybridData toHybridData() {
        return parse(Type.HYRBIDDATA);
    }

    public FolderData toFolderData() {
        return parse(Type.FOLDERDATA);
    }

    public MultiChoiceData toMultiChoice() {
        return parse(Type.MULTICHOICEDATA);
    }

    public Video toVideo(){return parse(Type.VIDEO);}

    public LanguageData toLanguage() {return parse(Type.LANGUAGE);}
}
