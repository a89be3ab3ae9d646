/*
 * Collects string names for URI path segments, query parameters and attributes used to address
 * display pages and media models, plus a few int and boolean constants. Because this is an
 * interface, every field is implicitly public static final, so a class implementing it can use the
 * names unqualified.
 */
package com.miui.player.display.model;

import com.miui.player.hybrid.bridge.FeatureConstants;

public interface DisplayUriConstants extends FeatureConstants{
    /**
     * PATH_ constants hold single path segments without slashes; several share words with
     * MediaData.Type values such as song, artist and album.
     */
    String PATH_MUSIC = "music";

    String PATH_LOCAL = "local";
    String PATH_ALL = "all";
    String PATH_RECENT = "recent";
    String PATH_ONLINE = "online";
    String PATH_HOT = "hot";
    String PATH_HISTORY = "history";
    String PATH_ARTIST = "artist";
    String PATH_ARTIST_LIST = "artists";
    String PATH_ALBUM = "album";
    String PATH_SONG = "song";
    String PATH_BROWSE = "browse";
    String PATH_FM = "fm";
    String PATH_RADIO = "radio";
    String PATH_LANGUAGE = "language";
    String PATH_INSTANT = "instant";
    String PATH_GENRE = "genre";
    String PATH_SPECIAL = "special";
    String PATH_SPECIAL_FILTER = "special_filter";
    String PATH_SEARCH = "search";
    String PATH_SEARCH_HISTORY = "search_history";
    String PATH_LOCAL_SEARCH = "local_search";
    String PATH_SCANNED = "scanned";
    String PATH_NEWPLAYLIST = "newplaylist";
    String PATH_HOME = "home";

    /** 查看所有热门搜索关键词的path */
    String PATH_SEARCH_BEST = "search_best";
    String PATH_FM_COMPLETE_LIST = "complete_list";
    /**
     * Holds the same string as PATH_RECOMMAND_LIST, so the two cannot be told apart by value.
     */
    String PATH_FM_RECOMMAND_LIST = "recommend_list";
    String PATH_FM_ARTIST = "fm_artists";

    String PATH_RECOMMAND_LIST = "recommend_list";
    String PATH_NEWEST = "newest";
    String PATH_RECOMMEND = "recommend";
    String PATH_AUDIOS = "audios";
    String PATH_FAVORITE_SONG = "favorite_song";
    String PATH_FAVORITE_ARTIST = "favorite_artist";
    String PATH_INDIVIDUATION = "individuation";

    String PATH_DOWNLOAD = "download";

    String PATH_PLAYLIST = "playlist";
    String PATH_FAVORITE = "favorite";
    String PATH_FAVORITES = "favorites";
    String PATH_NOWPLAYING = "nowplaying";

    /**
     * 用来统计id的值
     */
    String PATH_STAT = "stat";
    String PATH_CLICK = "click";
    String PATH_EXPOSURE = "exposure";

    /**
     * Same word as MediaData.Type.MULTICHOICEDATA.
     */
    String PATH_MULTICHOICE = "multichoice";

    String PATH_SONGPICKER = "songpicker";
    String PATH_SONGPICKER_CATEGORY = "songpicker_category";

    /**
     * 应用在PATH_PLAYLIST之上的参数。
     */
    String PLAYLIST_PARAM_SONGGROUP = "playlist_songgroup";

    /** Path for folder ui_type. */
    String PATH_FOLDER = "folder";
    String PATH_FOLDERFILTER = "folderfilter";

    String PATH_FAVOR = "favor";
    String PATH_FOLLOW = "follow";
    String PATH_FAVOR_BUCKET = "favor_bucket";

    String PATH_HEAD = "head";

    String PATH_CATEGORY = "category";

    /** Media models中此路径表示获取一首歌的相关歌曲 */
    String PATH_SIMILAR = "similar";

    String PATH_BILLBOARD = "billboard";

    String PARAM_UPDATE_IMMEDIATELY = "update_immediately";

    String ATTRIBUTE_ID = "id";

    String ATTRIBUTE_NAME = "name";

    /**
     * The only int among the names, and a negative one; PATH_NOWPLAYING_HISTORY below is a
     * separate string path.
     */
    int PATH_NOWPLAYING_AS_PLAYLIST_ID = -100;
    String PATH_NOWPLAYING_HISTORY = "nowplaying_history";

    /**
     * Constant switches: any code that tests them sees a fixed value, changed only by editing
     * these lines.
     */
    boolean ENABLE_BILLBOARD = false;
    boolean ENABLE_FOLDER_OPTIMIZE = true;

    String PARAM_ONLINE_ALBUM_ID = "online_album_id";
    String PARAM_CHECK_ONLINE_SERVICE = "check_online_service";
    String PARAM_VIDEO_TITLE = "video_title";
    String PARAM_VIDEO_COVER = "video_cover";
    String PARAM_VIDEO_PLAYLIST = "video_playlist";
    String PARAM_LOCAL = "local";
    String PARAM_TAG = "tag";
    String PARAM_TAG_ID = "tagId";
    String PARAM_ISCOR = "isCor";
    String PARAM_UID = "uid";

    String PARAM_AREA = "area";
    /**
     * Default values are kept as strings, even the numeric one for area.
     */
    String PARAM_AREA_DEFAULT_VALUE = "0";
    String PARAM_GENDER = "gender";
    String PARAM_GENDER_DEFAULT_VALUE = "all";
    String MULTICHOICE_PARAM_CHECKED = "checked";
    String MULTICHOICE_PARAM_SORTKEY = "sortkey";

    String PARAM_ALBUM_TITLE = "album_title";
    String PARAM_DISPLAY_ITEM = "item";
    /**
     * PARAM_GENRE and PARAM_ARTIST have the same values as PATH_GENRE and PATH_ARTIST, and
     * PARAM_LOCAL matches PATH_LOCAL; which role applies depends on where the string is used.
     */
    String PARAM_GENRE = "genre";
    String PARAM_ARTIST = "artist";

    /**
     * PATH_VIDEO_PLAYLIST and PARAM_VIDEO_PLAYLIST share the value video_playlist.
     */
    String PATH_VIDEO = "video";
    String PATH_VIDEO_LIST = "video_list";
    String PATH_VIDEO_PLAYLIST = "video_playlist";

}
