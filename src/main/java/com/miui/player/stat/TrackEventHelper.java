/*
 * Holds the string constants used as event names, JSON keys and values for user behavior tracking,
 * plus static helpers that turn internal codes into readable Chinese labels and build or read stat
 * JSON. getStatListType maps a playlist type code and list id to a TrackLists label, and
 * getPageName maps a page key to a page label. setDisplayItemStatInfo writes key/value pairs into
 * the "extra" object inside a DisplayItem's stat_info. getDisplayItemStatInfo reads that object
 * back, splitting stat_to and stat_category out into a DisplayItemStatInfo. createBasicStat and
 * the group-name helpers build stat values from the StatInfo keys.
 */
package com.miui.player.stat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.content.MusicStore;
import com.miui.player.content.MusicStore.Playlists.ListType;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Numbers;

import java.util.Calendar;

/**
 * Event names, keys and helpers used for user behavior tracking.
 */
public class TrackEventHelper {

    public static final String EVENT_KEY = "";


    //==============================================key定义=============================================================
    /* actions*/
    /**
     * the user's click action.
     * key required {@link #KEY_CATEGORY}
     */
    public static final String ACTION_CLICK = "click";
    /**
     * Package-private, unlike most constants here, so only classes in com.miui.player.stat can
     * reference it.
     */
    static final String EVENT_CLICK_SONG_GROUP = "click_song_group";

    /**
     * the user's click on a push in the notification bar.
     * key required {@link #KEY_CATEGORY}
     */
    public static final String ACTION_PUSH_CLICK = "push_click";

    /**
     * user's action which is <em><code>download</code></em> the song or album.
     * key required {@link #KEY_CATEGORY}
     */
    public static final String ACTION_DOWNLOAD = "download";

    /**
     * user's action which is <em><code>add_track</code></em> a song or album.
     * key required {@link #KEY_CATEGORY}
     */
    public static final String ACTION_ADD_TRACK = "add_track";

    /**
     * user's action which is <em><code>remove_track</code></em> a song or album.
     * key required {@link #KEY_CATEGORY}
     */
    public static final String ACTION_REMOVE_TRACK = "remove_track";
    /**
     * The like and dislike action values are plain lowercase strings, unlike the Chinese list
     * labels in TrackLists.
     */
    public static final String ACTION_LIKE = "like";
    public static final String ACTION_DISLIKE = "dislike";

    @Deprecated
    public static final String ACTION_AUTO_NEXT = "auto_next";

    @Deprecated
    public static final String ACTION_FORCE_NEXT = "force_next";

    public static final String EVENT_CANCEL_LIST = "cancel_list";

    /**
     * handling of an online list.
     * key required {@link #KEY_CATEGORY}
     * */
    public static final String CATEGORY_ONLINE_LIST_HANDLE = "online_list_handle";

    /**
     * invalid track occurs.
     */
    public static final String EVENT_SONG_INVALID = "song_invalid";


    public static final String EVENT_LYRIC_ERROR = "lyric_error";

    /**
     * online list invalid.
     * key required {@link #KEY_LIST_ID}
     */
    public static final String EVENT_ONLINE_LIST_INVALID = "online_list_invalid";

    /**@deprecated*/
    @Deprecated
    public static final String EVENT_CACULATE_REAL_CONNECT_TIME = "caculate_real_connect_time";

    /**@deprecated*/
    @Deprecated
    public static final String EVENT_CACULATE_REAL_BLOCK_COUNT = "caculate_real_block_count";

    /**@deprecated*/
    @Deprecated
    public static final String EVENT_CACULATE_PLAY_TIME = "caculate_play_time";

    /**@deprecated*/
    @Deprecated
    public static final String EVENT_CACULATE_LOCAL_PLAY_TIME = "caculate_play_time_local";

    /**@deprecated*/
    @Deprecated
    public static final String EVENT_CACULATE_ONLINE_PLAY_TIME = "caculate_play_time_online";

    @Deprecated
    public static final String EVENT_CACULATE_CLOUD_PLAY_TIME = "caculate_play_time_cloud";

    @Deprecated
    public static final String EVENT_CACULATE_30S_PLAY_TIME = "caculate_30s_play_time";

    @Deprecated
    public static final String EVENT_CACULATE_60S_PLAY_TIME = "caculate_60s_play_time";

    public static final String CATEGORY_PAGE_JUMP = "page_jump";
    public static final String CATEGORY_SONG_INFO_MODIFY = "song_info_modify";
    public static final String CATEGORY_MODIFY_INFO_SUCCESS = "modify_info_success";
    public static final String EVENT_NAVIGATOR_BAR_SEARCH = "navigator_bar_search";
    public static final String EVENT_CLICK_PUSH = "click_push";
    public static final String EVENT_SEARCH = "search";
    public static final String EVENT_CLEAR_SEARCH_HISTORY = "clear_search_history";
    public static final String EVENT_DELETE_SEARCH_HISTORY = "delete_search_history";

    /**
     * The value carries its own suffix and does not follow the plain event-name pattern of its
     * neighbours, so it must be used exactly as written.
     */
    public static final String EVENT_PAGE_TIME = "page_time_music8";

    /**
     * sharing content.
     * key required {@link #KEY_SHARE_CHANNEL}
     */
    public static final String EVENT_SHARE = "share";

    /**
     * activity start.
     **/
    public static final String EVENT_START = "start_activity";

    /**called when one song is start to play
     * @deprecated
     */
    @Deprecated
    public static final  String EVENT_PLAY_TRACK_START = "play_track_start";
    /**called when play a track which has play sometime;
     * @deprecated
     * */
    @Deprecated
    public static final  String EVENT_PLAY_TRACK = "play_track";

    public static final String EVENT_PLAY_ALL_LIST = "play_all_list";

    /**
     * Same value as ACTION_CLICK and OPERATION_CLICK, so a receiver cannot tell which constant
     * produced a "click".
     */
    public static final String CLICK = "click";

    /**
     * user manually swipe.
     */
    public static final String EVENT_SWIPE = "swipe";

    /**
     * show popup dialog or alert or message in statusbar.
     * key required {@link #KEY_CATEGORY}
     * */
    public static final String EVENT_NOTIFICATION_POPUP = "notification_popup";

    /**
     * play from a notification popup.
     * key required {@link #KEY_CATEGORY}
     * */
    public static final String EVENT_NOTIFICATION_POPUP_PLAY = "notification_popup_play";

    /**the user's start reference
     * */
    public static final String KEY_START_REF = "start_ref";
    public static final  String VALUE_START_REF_NORMAL = "normal";

    /**
     * required {@link #KEY_CATEGORY}
     * */
    public static final String EVENT_SUCCESS = "event_success";

    /**
     *do local music scan.
     */
    public static final String EVENT_SCAN_STAT = "scan_stat_v2";
    public static final String EVENT_SYNC_STAT = "sync_stat";

    public static final String EVENT_SAVE_STATE_BUNDLE_SIZE = "save_state_bundle_size";

    public static final String EVENT_DOWNLOADMANAGER_ENTER = "downloadmanager_enter";
    public static final String EVENT_DOWNLOADMANAGER_DELETE = "downloadmanager_delete";
    public static final String EVENT_DOWNLOADMANAGER_OPEN_ONE = "downloadmanager_open_one";
    public static final String EVENT_DOWNLOADMANAGER_PAUSE_ALL = "downloadmanager_pause_all";
    public static final String EVENT_DOWNLOADMANAGER_PAUSE_ONE = "downloadmanager_pause_one";
    public static final String EVENT_DOWNLOADMANAGER_RESTART_ONE = "downloadmanager_restart_one";
    public static final String EVENT_DOWNLOADMANAGER_START_ALL = "downloadmanager_start_all";
    public static final String EVENT_DOWNLOADMANAGER_START_ONE = "downloadmanager_start_one";
    /**
     * Both entrance constants hold Chinese text rather than snake_case identifiers, so they read
     * as values despite the KEY_ prefix.
     */
    public static final String KEY_DOWNLOADMANAGER_ENTRANCE_LOCAL = "本地入口";
    public static final String KEY_DOWNLOADMANAGER_ENTRANCE_NOTIFCATION = "通知入口";
    
    
    /* types*/
    public static final String TYPE_SHUFFLE_ALL = "shuffle_all";
    /**
     * Holds the same text as ACTION_PUSH_CLICK up to its "_click" suffix, so the two are different
     * values.
     */
    public static final String TYPE_PUSH = "push";


    public static final String OPERATION_CLICK = "click";


    /* constants*/
    protected static final String TAG = "TrackEventHelper";
    /**
     * Shares its value with StatInfo.STAT_TYPE, and STAT_CATEGORY below shares its value with
     * StatInfo.STAT_CATEGORY, so either constant addresses the same JSON entry.
     */
    public static final String STAT_TYPE = "stat_type";
    public static final String STAT_CATEGORY = "stat_category";
    /**
     * Name of the nested JSON object inside DisplayItem.stat_info that setDisplayItemStatInfo
     * writes and getDisplayItemStatInfo reads.
     */
    public static final String ATTR_EXTRA = "extra";
    public static final String EVENT_TAG_SELECT = "tab_select";
    public static final String EVENT_EXPOSURE = "exposure";
    static final String RETAIN_USER = "retain_user";

    /**
     * The L suffix makes the multiplication long arithmetic: 60 * 1000 gives 60000 ms, and
     * HALF_MINUTE_IN_MS gives 30000 ms.
     */
    public static final long ONE_MINUTE_IN_MS = 60 * 1000L;
    public static final long HALF_MINUTE_IN_MS = 30 * 1000L;
    public static final String EVENT_EXP_PRE = "exp";
    public static final String EVENT_CLICK_TICKET_ENTRANCE = "click_ticket";
    public static final String EVENT_VIEW_TICKET_ENTRANCE = "view_ticket";

    /**
     * Result of getDisplayItemStatInfo: statTo comes from stat_to, or MusicTrackEvent.TO_ALL when
     * absent, category comes from stat_category, and json holds every other entry of the item's
     * extra object.
     */
    public static final class DisplayItemStatInfo {
        public int statTo;
        public String category;
        public JSONObject json;
    }

    public static final String EVENT_SCANNED_DISPLAY = "scanned_display";
    public static final String EVENT_SCANNED_MUSIC_FOLDER = "scanned_music_folder";
    public static final String KEY_SCAN_TYPE = "scan_type";
    public static final String KEY_FILTER_DURATION = "filter_duration";
    public static final String KEY_FILTER_DURATION_DISTRIBUTION = "filter_duration_distribution";
    public static final String KEY_FILTER_SIZE = "filter_size";
    public static final String KEY_FILTER_SIZE_DISTRIBUTION = "filter_size_distribution";
    public static final String KEY_DURATION_FILTER_ENABLE = "duration_filter_enable";
    public static final String KEY_SIZE_FILTER_ENABLE = "size_filter_enable";
    public static final String KEY_PARENT_PATH = "parent_path";
    public static final String KEY_DOWNLOAD_COUNT = "download_count";
    public static final String KEY_UPLOAD_COUNT = "upload_count";
    public static final String KEY_PLAY_DURATION = "play_dur_ms";

    public static final String KEY_CATEGORY = "category_key";
    public static final String KEY_DURATION = "total_dur_ms";
    public static final String KEY_COST_TIME = "cost_time";
    /**
     * KEY_PAGE_SOURCE and KEY_SOURCE_PAGE both hold "source_page", so writing both into one JSON
     * object keeps only the later value.
     */
    public static final String KEY_PAGE_SOURCE = "source_page";
    public static final String KEY_PAGE_NAME = "page_name";
    public static final String KEY_SOURCE_PAGE = "source_page";
    public static final String KEY_SUCCESS = "success_key";
    public static final String KEY_COUNT = "count";
    public static final String KEY_PAGE_TIME = "loading_time";
    public static final String KEY_LIST_TYPE = "list_type";
    public static final String KEY_AVG_COST_TIME = "avg_cost_time";
    public static final String KEY_STACK_TRACE = "stack_trace";


    public static final String KEY_CLICK = "click_key";//点击事件名
    public static final String KEY_TITLE = "title";//页面标题
    public static final String KEY_PAGE_TYPE = "page_type";//页面类别
    public static final String KEY_ENTRANCE = "entrance";//入口
    public static final String KEY_SOURCE_GROUP = "source_group";//该列表上一级所属的分类
    public static final String KEY_SOURCE_REF = "source_ref_type";//链接跳转来源
    public static final String KEY_LIST_NAME = "list_name";//列表名称
    public static final String KEY_LIST_ID = "list_id";//列表id
    public static final String KEY_ARTIST = "artist";      //歌手名
    /**
     * KEY_ARTIST and KEY_ARTIST_NAME are distinct keys, as are KEY_ALBUM and KEY_ALBUM_NAME, so a
     * reader must look up the same one that the writer used.
     */
    public static final String KEY_ARTIST_NAME = "artist_name";
    public static final String KEY_ALBUM = "album";       //专辑名
    public static final String KEY_ALBUM_NAME = "album_name";

    /**
     * global key, flag to check page enter reference
     */
    public static final String ENTRY_NOWPLAYING_PAGE = "nowplaying_page";
    public static final String ENTRY_MAIN_PAGE = "main_page";
    public static final String ENTRY_SONGGROUP_PAGE = "songgroup_page";
    public static final String ENTRY_SEARCH_PAGE = "search_page";
    public static final String ENTRY_MORE_PAGE = "more_page";
    public static final String ENTRY_ALLMUSIC_PAGE = "allmusic_page";
    public static final String ENTRY_LOCALMUSIC_PAGE = "localmusic_page";
    public static final String ENTRY_WEBVIEW_PAGE = "webview_page";
    public static final String ENTRY_ACTION_FROM_OUTSIDE = "action_from_outside";
    public static final String CATEGORY_NOWPLAYING_BUTTON = "button_nowplaying";
    public static final String CATEGORY_PLAYBAR_BUTTON = "button_playbar";
    public static final String CATEGORY_PLAYCIRCLE_BUTTON = "button_playcircle";
    public static final String CATEGORY_SUGGEST = "suggest";


    public static final String KEY_POPUP_TITLE = "popup_title";
    public static final String KEY_POPUP_TYPE = "popup_type";
    public static final String KEY_POPUP_TYPE_AND_OPERATION = "popup_type_and_operation";
    public static final String KEY_POPUP_OPERATION = "popup_operation";
    public static final String KEY_POSITION = "position";

    public static final String EVENT_FAVORITE_TRACK = "favorite_track";
    public static final String EVENT_FAVORITE_LIST = "favorite_list";
    public static final String EVENT_DOWNLOAD_TRACK = "download_track";
    public static final String EVENT_DOWNLOAD_LIST = "download_list";
    public static final String EVENT_LIST_PLAY = "list_play";
    public static final String EVENT_LIST_FAVORITE = "list_favorite";
    public static final String EVENT_LIST_DOWNLOAD = "list_download";
    public static final String EVENT_SHARE_LIST = "share_list";
    public static final String EVENT_SONG_CLICK = "song_click";
    public static final String EVENT_USER_FAVORITE_LIST = "user_favorite_list";
    public static final String EVENT_USER_LOCAL_SONGS = "user_local_songs";
    public static final String EVENT_USER_FAVORITE_SONGS = "user_favorite_songs";

    /**
     * Its name suggests an array payload, but the constant itself fixes only the key text.
     */
    public static final String KEY_USER_FAVORITE_DATA_ARRAY = "user_favorite_data_array";

    public static final String KEY_TRACK_NAME = "track_name";
    
    /* values for key */
    public static final String KEY_URL = "url";
    public static final String KEY_SHARE_ID = "share_id";
    public static final String KEY_SHARE_TITLE = "share_title";
    public static final String KEY_SHARE_CHANNEL = "share_channel";
    public static final String KEY_SHARE_TYPE = "share_type";
    /**
     * Holds "id", the same text as StatInfo.ID, so both name one JSON entry.
     */
    public static final String KEY_SONG_ID = "id";
    public static final String KEY_AUDIO_ID = "audio_id";
    public static final String KEY_OPRERATION = "opreration";

    /* notification operation type*/
    public static final String POPUP_TYPE_PLAY = "play";
    public static final String POPUP_TYPE_HEADSET_PLUG = "headset_plug";

    /* notification click operation*/
    public static final String OPERATION_PLAY = "play";
    public static final String OPERATION_PAUSE = "pause";
    public static final String OPERATION_NEXT = "next";
    public static final String OPERATION_CLOSE = "close";
    public static final String OPERATION_RECEIVE = "receive";
    public static final String OPERATION_SEND = "send";
    public static final String OPERATION_DESKTOP_LYRIC_OFF = "desktop_lyric_off";
    public static final String OPERATION_DESKTOP_LYRIC_ON = "desktop_lyric_on";
    public static final String OPERATION_DESKTOP_LYRIC_LOCK = "desktop_lyric_lock";
    public static final String OPERATION_DESKTOP_LYRIC_UNLOCK = "desktop_lyric_unlock";

    public static final String EVENT_CLICK = "event_click";
    /**
     * The DB_OPRERATION_* values below name the content-provider style operations: query, insert,
     * update, bulk insert, apply batch and delete.
     */
    public static final String EVENT_DB_OPRERATION = "db_operation";
    public static final String DB_OPRERATION_QUERY = "query";
    public static final String DB_OPRERATION_INSERT = "insert";
    public static final String DB_OPRERATION_UPDATE = "update";
    public static final String DB_OPRERATION_BULK_INSERT = "bulk_insert";
    public static final String DB_OPRERATION_APPLY_BATCH = "apply_batch";
    public static final String DB_OPRERATION_DELETE = "delete";



    /**
     * Unlike the surrounding constants, these two are instance fields, so code outside this class
     * needs a TrackEventHelper instance to read them.
     */
    public final String EVENT_ONLINE_MAIN_VISIBLE = "open_online_main";
    public final String EVENT_LOAD_LIST_TIME = "load_list_time";

    /**
     * Keys used inside stat JSON objects: createBasicStat writes NAME, POSITION, PAGE and
     * GROUP_NAME, and getDisplayItemStatInfo removes STAT_TO and STAT_CATEGORY from a copy of the
     * extra object.
     */
    public static final class StatInfo {
        public static final String CONFIG_KEY = "config_key";
        public static final String EID = "eid";
        public static final String EVENT_ID = "event_id";
        public static final String EX = "ex";
        public static final String GROUP_NAME = "group_name";
        public static final String ID = "id";
        public static final String LIST_TYPE = "list_type";
        public static final String MONITORS = "monitors";
        public static final String NAME = "name";
        public static final String PAGE = "page";
        public static final String POSITION = "position";
        public static final String QUERY = "query";
        public static final String REF_TYPE = "ref_type";
        public static final String SESSION = "session";
        public static final String SONG_ID = "song_id";
        public static final String STAT_CATEGORY = "stat_category";
        public static final String STAT_VERSION = "stat_version";
        public static final String STAT_TYPE = "stat_type";
        public static final String STAT_TO = "stat_to";
        public static final String TARGET_TYPE = "target_type";
        public static final String TRACK_NAME = "track_name";
        public static final String TYPE = "type";
        public static final String URL = "url";
    }

    /**
     * Checks in three stages, and a later stage runs only while the label is still
     * TYPE_SHUFFLE_ALL. First the switch maps known type codes. Then reserved list ids are tested.
     * Last, type 1 or 0 picks the favorite or user-playlist label. For example, an unmatched type
     * with listId "9223372036854775805" returns TYPE_ALL_ALBUM, and type 0 with listId "42"
     * returns TYPE_PLAYLIST_NORMAL.
     */
    public static String getStatListType(int type, String listId) {
        // TYPE_SHUFFLE_ALL doubles as the "not yet resolved" marker: no TrackLists label equals
        // "shuffle_all", so the checks below can test for it.
        String listType = TYPE_SHUFFLE_ALL;
        switch (type) {
            case ListType.TYPE_FM:
                listType = TrackLists.TYPE_FM;
                break;

            case ListType.TYPE_BILLBOARD:
                listType = TrackLists.TYPE_BILL;
                break;

            case ListType.TYPE_RECOMMEND:
                listType = TrackLists.TYPE_RECOMMEND;
                break;

            case ListType.TYPE_ARTIST:
                listType = TrackLists.TYPE_ARTIST;
                break;

            case ListType.TYPE_ARTIST_ALBUM:
                listType = TrackLists.TYPE_ARTIST_ALBUM;
                break;

            case ListType.TYPE_ONLINE_SEARCH:
                listType = TrackLists.TYPE_SEARCH;
                break;

            case ListType.TYPE_THIRD_APP:
                listType = TrackLists.TYPE_THIRD_APP;
                break;

            case ListType.TYPE_LOCAL_FOLDER:
                listType = TrackLists.TYPE_LOCAL_FODER;
                break;

            case ListType.TYPE_ONLINE_SUGGEST:
                listType = TrackLists.TYPE_SUGGEST_SONG_TO_SONG;
                break;

            case ListType.TYPE_PERSONAL_RADIO:
                listType = TrackLists.TYPE_PERSONAL_RADIO;
                break;

            default:
                break;
        }
        // Numbers.toLong is called with 0L as its fallback, and 0 matches none of the reserved ids
        // tested below.
        long id = Numbers.toLong(listId, 0L);
        // reserved list ids of the built-in "all" lists
        if (listType.equals(TYPE_SHUFFLE_ALL)) {
            // Long.MAX_VALUE is 9223372036854775807. The other reserved ids sit just below it, at
            // MAX_VALUE minus 7, 2 and 1.
            if (id == Long.MAX_VALUE) {
                listType = TrackLists.TYPE_ALL_TRACK;
            } else if (id == 9223372036854775800L) {
                listType = TrackLists.TYPE_LOCAL_ALL_TRACK;
            } else if (id == 9223372036854775805L) {
                listType = TrackLists.TYPE_ALL_ALBUM;
            } else if (id == 9223372036854775806L) {
                listType = TrackLists.TYPE_ALL_ARTIST;
            }
        }

        // Reached with the marker still set only when no switch case matched and the id was not
        // reserved. The reserved ids therefore take precedence over the type 1 and 0 rules.
        if (listType.equals(TYPE_SHUFFLE_ALL)) {
            // A type 1 list whose id is not the favorites id keeps TYPE_SHUFFLE_ALL.
            if (type == 1) {
                // 99 is the favorites playlist id
                if (id == MusicStore.Playlists.ID_FAVORITE) {
                    listType = TrackLists.TYPE_PLAYLIST_FAVORITE;
                }
            } else if (type == 0) {
                listType = TrackLists.TYPE_PLAYLIST_NORMAL;
            }
        }
        // Returns "shuffle_all" when no stage matched, for example an unknown type with an empty
        // or unparsable listId.
        return listType;
    }

    /**
     * Chinese labels reported as list types. Most of them are produced by getStatListType; the
     * search-instant, search-suggest, banner and album- or artist-to-song labels are not.
     */
    public interface TrackLists {

        String TYPE_FM = "在线电台";
        String TYPE_RECOMMEND = "在线推荐";
        String TYPE_BILL = "在线榜单";
        String TYPE_ARTIST = "在线歌手";
        String TYPE_SEARCH = "在线搜索";
        String TYPE_SEARCH_INSTANT = "在线即时搜索";
        String TYPE_SEARCH_SUGGEST = "在线搜索推荐";

        String TYPE_ALL_TRACK = "全部中的歌曲";
        String TYPE_LOCAL_ALL_TRACK = "本地中的全部歌曲";

        String TYPE_ARTIST_ALBUM = "在线歌手中的专辑";
        String TYPE_PLAYLIST_FAVORITE = "单曲收藏"; // 单曲收藏
        String TYPE_PLAYLIST_NORMAL = "用户自定义播放列表";//自定义播放列表
        String TYPE_ALL_ALBUM = "全部中的专辑";
        String TYPE_ALL_ARTIST = "全部中的歌手";

        String TYPE_LOCAL_FODER = "本地中的文件夹";
        String TYPE_BANNER = "在线banner";
        String TYPE_PERSONAL_RADIO = "私人电台";
        String TYPE_THIRD_APP = "第三方app";
        String TYPE_SUGGEST_ALBUM_TO_SONG = "推荐_专辑到歌曲";
        String TYPE_SUGGEST_ARTIST_TO_SONG = "推荐_歌手到歌曲";
        String TYPE_SUGGEST_SONG_TO_SONG = "推荐_歌曲到歌曲";
    }


    /**
     * maps a page key to a readable page name.
     */
    public static String getPageName(String page) {
        // Null and empty keys get the same unknown-page label as any unrecognised key. The
        // comparisons ignore case, so "HOME" and "home" both map to the home-page label.
        if (TextUtils.isEmpty(page))
            return "未知";
        if (page.equalsIgnoreCase("settings")) {
            return "设置页";
        }

        if (page.equalsIgnoreCase("preview")) {
            return "预览页";
        }

        if (page.equalsIgnoreCase("web")) {
            return "内置浏览器";
        }

        if (page.equalsIgnoreCase("home")) {
            return "首页";
        }

        if (page.equalsIgnoreCase("payment")) {
            return "支付页";
        }

        if (page.equalsIgnoreCase("detail")) {
            return "列表详情页";
        }
        if (page.equalsIgnoreCase("more")) {
            return "更多页";
        }

        if (page.equalsIgnoreCase("artist")) {
            return "歌手页";
        }

        if (page.equalsIgnoreCase("search")) {
            return "搜索页";
        }

        if (page.equalsIgnoreCase("service")) {
            return "服务";
        }

        if (page.equalsIgnoreCase("track_list")) {
            return "歌曲列表页";
        }

        if (page.equalsIgnoreCase("folder_picker")) {
            return "文件夹过滤页";
        }

        // The key is matched with this exact spelling, so the input "advertisement" falls through
        // to the unknown label.
        if (page.equalsIgnoreCase("advertisment")) {
            return "广告页";
        }

        return "未知";
    }

    /**
     * Builds a flat stat object with name, integer position and page. group_name is added only
     * when category is non-empty, so a null or empty category leaves that key out entirely.
     */
    public static JSONObject createBasicStat(String name, int position, String page, String category) {
        JSONObject jo = new JSONObject();
        jo.put(StatInfo.NAME, name);
        jo.put(StatInfo.POSITION, position);
        jo.put(StatInfo.PAGE, page);
        if (!TextUtils.isEmpty(category))
            jo.put(StatInfo.GROUP_NAME, category);
        return jo;
    }

    /**
     * Does nothing when the item is null or the key or value is empty. Otherwise it creates
     * stat_info and its extra object on demand, then stores the value as a String under the key,
     * replacing any earlier value for that key.
     */
    public static void setDisplayItemStatInfo(DisplayItem di, String key, String value) {
        if (di != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            if (di.stat_info == null) {
                di.stat_info = new JSONObject();
            }
            // getJSONObject returns null when no extra entry exists yet, which the check below
            // handles by creating and attaching one.
            JSONObject ex = di.stat_info.getJSONObject(ATTR_EXTRA);
            if (ex == null) {
                ex = new JSONObject();
                di.stat_info.put(ATTR_EXTRA, ex);
            }
            ex.put(key, value);
        }
    }

    /**
     * Returns the current hour in the default time zone on a 24-hour clock, 0 to 23, with no zero
     * padding; at 14:05 it returns "14" and at 09:30 it returns "9".
     */
    public static String getHourOfDay() {
        return Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Returns null when the item, its stat_info or its extra object is missing. For example, extra
     * {stat_to: 2, stat_category: "a", id: "5"} yields statTo 2, category "a" and json {id: "5"}.
     */
    public static DisplayItemStatInfo getDisplayItemStatInfo(DisplayItem di) {
        if (di == null || di.stat_info == null)
            return null;
        JSONObject ex = di.stat_info.getJSONObject(ATTR_EXTRA);
        if (ex == null) {
            return null;
        }
        DisplayItemStatInfo statInfo = new DisplayItemStatInfo();
        // Copying the extra entries into a new object lets the two remove calls below strip
        // stat_to and stat_category without altering the item's own stat_info. Only the top-level
        // entries are copied.
        JSONObject jo = new JSONObject();
        jo.putAll(ex);
        // The cast requires stat_to to be stored as an Integer; a value of another type, such as a
        // String written through setDisplayItemStatInfo, throws ClassCastException here.
        Integer statTo = (Integer) jo.remove(StatInfo.STAT_TO);
        statInfo.statTo = statTo == null ? MusicTrackEvent.TO_ALL : statTo.intValue();
        // Likewise, the cast expects a String; when no stat_category entry exists, category is
        // left null.
        statInfo.category = (String) jo.remove(StatInfo.STAT_CATEGORY);
        statInfo.json = jo;
        return statInfo;
    }

    /**
     * Appends "_header" to the group name, so "banner" becomes "banner_header"; a null group
     * becomes "null_header" through string concatenation.
     */
    public static String createHeaderGroupName(String group) {
        return group + "_header";
    }

    /**
     * Same scheme with a "_content" suffix: "banner" becomes "banner_content", which keeps the
     * header and content stats of one group apart.
     */
    public static String createContentGroupName(String group) {
        return group + "_content";
    }
}
