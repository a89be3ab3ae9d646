/*
 * Turns a search response string into a SearchResultList. Each JSONObject entry is stringified
 * again by JSON_FAST_TO_STRING and then parsed by SearchResultParser, which reads fields by type
 * ("song", "artist" or "album"). An artist_profile entry, when it parses, is placed before the
 * entries of "list". When no entry yields a result, parse returns null instead of an empty list.
 */
package com.xiaomi.music.online.model.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.xiaomi.music.online.model.SearchResult;
import com.xiaomi.music.online.model.SearchResultList;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.parser.Parsers;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public final class SearchResultListParser implements Parser<SearchResultList, String> {
    public static final SearchResultListParser INSTANCE = new SearchResultListParser();
    /**
     * Connects JSONObject input to the String-based parsers; it is used only through transform.
     */
    static final Parser<String, JSONObject> JSON_FAST_TO_STRING = new Parser<String, JSONObject>() {
        @Override
        public String parse(JSONObject from) {
            return JSON.stringify(from);
        }
    };
    private SearchResultListParser() {
    } // SearchResultListParser

    /**
     * 解析SearchResultList的值
     *
     * @param from 给出的字符串值
     * @return 返回解析的到SearchResultList的值
     */
    @Override
    public SearchResultList parse(String from) {
        JSONObject obj = JSON.toJSONObject(from);
        String session = obj.getString("session");
        List<SearchResult> list = null;
        JSONObject artist = obj.getJSONObject("artist_profile");
        // A failure on the profile entry is only printed, so the "list" entries are still parsed.
        if (artist != null) {
            try {
                SearchResult pro = transform(SearchResultParser.INSTANCE).parse(
                    artist);
                if (pro != null) {
                    list = new ArrayList<SearchResult>();
                    list.add(pro);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Entries for which SearchResultParser returns null, such as an unknown type, depend on
        // Parsers.parseArray for their handling.
        List<SearchResult> data = Parsers.parseArray(obj.getJSONArray("list"),
            transform(SearchResultParser.INSTANCE));
        // The list is created lazily, so it stays null when both the profile and "list" yield
        // nothing.
        if (data != null && data.size() != 0) {
            if (list == null) {
                list = new ArrayList<SearchResult>();
            }
            list.addAll(data);
        }
        // Callers must handle null, for example when "list" is empty and there is no
        // artist_profile.
        SearchResultList songList = null;
        if (list != null) {
            songList = new SearchResultList(list, session);
        }
        return songList;
    } // parse

    /**
     * Chains two steps: stringify the JSONObject, then hand the string to the given parser. Each
     * entry is therefore serialized and parsed a second time.
     */
    static <T> Parser<T, JSONObject> transform(Parser<T, String> parser) {
        return Parsers.chain().succeed(JSON_FAST_TO_STRING).succeed(parser);
    } // transform

    public final static class SearchResultParser implements Parser<SearchResult, String> {
        public static final SearchResultParser INSTANCE = new SearchResultParser();
        /**
         * The arrays are read by position in parse, so reordering them silently maps keys to the
         * wrong fields. For example, KEY_FIELD_SONG[9] "sid" fills mSongId.
         */
        private static final String[] KEY_FIELD_ARTIST = {"weight", "avatar_url",
            "country", "company", "artist_name", "height", "birthday",
            "introduce", "artist_id", "blood_type", "avatar_big", "cp_artist_id"};
        private static final String[] KEY_FIELD_SONG = {"album_name", "name",
            "language", "file_duration", "country", "compose_name", "artist_name",
            "cp_song_id", "lyricist_name", "sid", "copy_type", "all_rate", "cp_id",
            "album_id", "artist_id", "sequence", "exclusivity", "price"};
        private static final String[] KEY_FIELD_ALBUM = {"name", "url", "nid",
            "month_fee", "intro", "pic_large_url", "artist_name"};
        private static final String KEY_TYPE = "type";

        private SearchResultParser() {
        } // SearchResultParser

        /**
         * 解析SearchResult的值
         *
         * @param from 给出的字符串值
         * @return 返回解析的到SearchResult的值
         */
        @Override
        public SearchResult parse(String from) {
            JSONObject obj = JSON.toJSONObject(from);
            String type = obj.getString(KEY_TYPE);
            // The type is stored even on a result that is later discarded; only the three known
            // types ever return it.
            SearchResult result = new SearchResult(type);
            if (TextUtils.equals(type, "song")) {
                result.mSongAlbumName = obj.getString(KEY_FIELD_SONG[0]);
                result.mSongName = obj.getString(KEY_FIELD_SONG[1]);
                result.mSongLanguage = obj.getString(KEY_FIELD_SONG[2]);
                // In fastjson, getLongValue, getIntValue and getDoubleValue give 0 for a missing
                // key, while getString gives null.
                result.mSongDuration = obj.getLongValue(KEY_FIELD_SONG[3]);
                result.mSongCountry = obj.getString(KEY_FIELD_SONG[4]);
                result.mSongComposeName = obj.getString(KEY_FIELD_SONG[5]);
                result.mSongArtistName = obj.getString(KEY_FIELD_SONG[6]);
                result.mSongCpSongId = obj.getString(KEY_FIELD_SONG[7]);
                result.mSongLyricistName = obj.getString(KEY_FIELD_SONG[8]);
                result.mSongId = obj.getString(KEY_FIELD_SONG[9]);
                result.mSongCopyType = obj.getString(KEY_FIELD_SONG[10]);
                result.mSongAllRate = obj.getString(KEY_FIELD_SONG[11]);
                result.mSongCpId = obj.getString(KEY_FIELD_SONG[12]);
                result.mSongAlbumId = obj.getString(KEY_FIELD_SONG[13]);
                result.mSongArtistId = obj.getString(KEY_FIELD_SONG[14]);
                // A missing "sequence" becomes -1, which keeps it distinct from an explicit 0.
                result.mSongAlbumNO = obj.containsKey(KEY_FIELD_SONG[15]) ?
                    obj.getIntValue(KEY_FIELD_SONG[15]) : -1;
                result.mSongExclusivity = obj.getString(KEY_FIELD_SONG[16]);
                result.mSongPrice = obj.getDoubleValue(KEY_FIELD_SONG[17]);
                // A song needs sid, cp_id and name. A song JSON missing any of them yields null
                // rather than a partly filled result.
                if (result.mSongId == null || result.mSongCpId == null || result.mSongName == null) {
                    return null;
                }
                return result;
            } // if
            if (TextUtils.equals(type, "artist")) {
                result.mArtistWeight = obj.getDoubleValue(KEY_FIELD_ARTIST[0]);
                result.mArtistAvatarUrl = obj.getString(KEY_FIELD_ARTIST[1]);
                result.mArtistCountry = obj.getString(KEY_FIELD_ARTIST[2]);
                result.mArtistCompany = obj.getString(KEY_FIELD_ARTIST[3]);
                result.mArtistName = obj.getString(KEY_FIELD_ARTIST[4]);
                result.mArtistHeight = obj.getDoubleValue(KEY_FIELD_ARTIST[5]);
                result.mArtistBirthday = obj.getString(KEY_FIELD_ARTIST[6]);
                result.mArtistIntroduce = obj.getString(KEY_FIELD_ARTIST[7]);
                result.mArtistId = obj.getString(KEY_FIELD_ARTIST[8]);
                result.mArtistBloodType = obj.getString(KEY_FIELD_ARTIST[9]);
                result.mArtistAvatarUrlLarge = obj.getString(KEY_FIELD_ARTIST[10]);
                result.mArtistCpArtistId = obj.getString(KEY_FIELD_ARTIST[11]);
                // An artist needs artist_name and artist_id.
                if (result.mArtistName == null || result.mArtistId == null) {
                    return null;
                }
                return result;
            } // if
            if (TextUtils.equals(type, "album")) {
                result.mAlbumName = obj.getString(KEY_FIELD_ALBUM[0]);
                result.mAlbumUrl = obj.getString(KEY_FIELD_ALBUM[1]);
                result.mAlbumId = obj.getString(KEY_FIELD_ALBUM[2]);
                result.mAlbumMonthfee = obj.getLongValue(KEY_FIELD_ALBUM[3]);
                result.mAlbumIntro = obj.getString(KEY_FIELD_ALBUM[4]);
                result.mAlbumUrlLarge = obj.getString(KEY_FIELD_ALBUM[5]);
                result.mAlbumArtistName = obj.getString(KEY_FIELD_ALBUM[6]);
                // For an album, the id is read from "nid", and both it and "name" must be present.
                if (result.mAlbumId == null || result.mAlbumName == null) {
                    return null;
                }
                return result;
            } // if
            // Any other type value, including an absent "type", yields null.
            return null;
        } // parse
    } // SearchResultParser
} // SearchResultListParser
