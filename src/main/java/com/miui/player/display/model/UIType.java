/*
 * Maps card type names such as "list_static_song" to integer ids and to layout resources, and
 * holds a card's type together with its string parameters. TypeIdHelper builds its tables once, on
 * first use, from two ordered arrays. Each base name gets a 10000-wide id block, and each
 * base-plus-segment name gets a 100-wide block inside it. Names missing from the tables are
 * resolved at run time to their longest known prefix and given the next free id under it, so getId
 * both reads and writes the shared static maps. getLayout walks from the full name to its segment
 * and base names until a card_ layout exists, and the param getters and setters keep every extra
 * value as a string.
 */
package com.miui.player.display.model;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.Numbers;

import java.util.Map;

/*
 * card type
 */
@JSONType
public class UIType {
    /**
     * Tag for log calls and for the trace section opened while TypeIdHelper builds its maps.
     */
    static final String TAG = "UIType";
    // key to retrieve views tag from bundle
    public static final String BUNDLE_VIEWS_TAGS = "android:views";

    /**
     * Owns the name-to-id tables. All of them are static, so every UIType in the process shares
     * one registry. Its static block reads the outer class's ordered arrays, so reordering those
     * arrays changes the id of every entry after the moved one.
     */
    public static class TypeIdHelper {
        /**
         * Reverse lookup used by getName; it holds base, segment and run-time sub-type ids alike.
         */
        private static final SparseArray<String> sIdToNameMap = new SparseArray<>();
        /**
         * Forward cache checked first by getId; a name is here once the static block built it or
         * an earlier getId call registered it.
         */
        private static final Map<String, Integer> sNameToIdMap = new ArrayMap<>();
        /**
         * Keyed only by base and base-plus-segment names, never by run-time names, so these are
         * the only prefixes getId can match. Each inner map stores its own id under the null key
         * plus every run-time suffix registered under it, which makes its size the next offset to
         * hand out.
         */
        private static final Map<String, Map<String, Integer>> sInfoMap = new ArrayMap<>();

        static {
            MusicTrace.beginTrace(TAG, "init map");
            // Runs once, during class initialization, so the maps are complete before any getId
            // call can read them.
            for(int i = 0; i < sTypeBaseArray.length; i++) {
                String baseTypeName = sTypeBaseArray[i];
                // The base at index i owns ids i*10000 up to i*10000+9999; grid_static at index 3
                // starts at 30000.
                int baseTypeId = i * GAP_TYPE_BASE;
                Map<String, Integer> baseMap = new ArrayMap<>();
                sInfoMap.put(baseTypeName, baseMap);

                // The null key holds the entry's own id, and getId reads it back as the origin for
                // new suffix offsets.
                baseMap.put(null, baseTypeId);
                sNameToIdMap.put(baseTypeName, baseTypeId);
                sIdToNameMap.put(baseTypeId, baseTypeName);

                // Every base is paired with every listed segment, so a given segment sits at the
                // same offset inside each base block.
                for (int j = 0; j < sTypeSegmentArray.length; j++) {
                    String segmentTypeName = baseTypeName + sTypeSegmentArray[j];
                    // Segments start at offset 100, not 0, so no segment shares its base's id:
                    // "_album" at j = 1 under grid_static gives 30000 + 200 = 30200, the id of
                    // grid_static_album.
                    int segmentTypeId = (j + 1) * GAP_TYPE_SEGMENT;
                    segmentTypeId += baseTypeId;

                    Map<String, Integer> segmentMap = new ArrayMap<>();
                    sInfoMap.put(segmentTypeName, segmentMap);

                    // Same null-key rule as for base maps, so run-time suffixes under a segment
                    // count up from the segment's id.
                    segmentMap.put(null, segmentTypeId);
                    sNameToIdMap.put(segmentTypeName, segmentTypeId);
                    sIdToNameMap.put(segmentTypeId, segmentTypeName);
                }
            }
            MusicTrace.endTrace();
        }

        /**
         * Private constructor; the helper is used through its static methods.
         */
        private TypeIdHelper() {
        }

        /**
         * Calling any static method triggers class initialization, so this call runs the static
         * block at a moment the caller picks instead of on the first id lookup; the log line is
         * the method's only direct effect.
         */
        public static void initStaticBlock() {
            // just to init this helper.
            MusicLog.i(TAG, "iniStaticBlock");
        }

        /**
         * Resolves a name to its id, registering it first when the name is new. Null or empty
         * names throw IllegalStateException. So does a name with no known prefix, and a name whose
         * suffix is already stored under its prefix.
         */
        public static int getId(String typeName) {
            if (TextUtils.isEmpty(typeName)) {
                throw new IllegalStateException("the type name should not be empty");
            }
            // Fast path for every name built by the static block or registered by an earlier call.
            Integer id = sNameToIdMap.get(typeName);
            if (id != null && id != TYPE_INVALID_ID) {
                return id;
            }

            // NAME_SEPARATOR is a single underscore, which String.split treats as a literal regex;
            // the pieces are then rejoined one at a time to test each prefix.
            String[] typeNames = typeName.split(NAME_SEPARATOR);

            String fullName = "";
            String foundFullName = "";
            Map<String, Integer> foundMap = null;
            // Keeps the longest matching prefix, since each later, longer match overwrites the
            // earlier one. For cell_listitem_song_checkable, cell_listitem (a base) matches first,
            // then cell_listitem_song (a segment) replaces it, and the full name matches nothing.
            for (int i = 0; i < typeNames.length; i++) {
                if (!TextUtils.isEmpty(fullName)) {
                    fullName += NAME_SEPARATOR;
                }
                fullName += typeNames[i];
                Map<String, Integer> map = sInfoMap.get(fullName);
                if (map != null) {
                    foundFullName = fullName;
                    foundMap = map;
                }
            }
            // Thrown when no prefix of the name is a base or base-plus-segment name.
            if (foundMap == null) {
                throw new IllegalStateException("cannot find the type, name=" + typeName);
            }

            // Guard: every sInfoMap key is also in sNameToIdMap with an id of 0 or more, so a
            // full-length match would already have returned on the fast path, and the found prefix
            // is shorter here.
            if (!(foundFullName.length() < typeName.length())) {
                throw new IllegalStateException("cannot reach here, name=" + typeName);
            }
            // The suffix keeps its leading separator: for cell_listitem_song_checkable it is
            // "_checkable".
            String suffix = typeName.substring(foundFullName.length());

            // Unboxes the prefix's own id, stored under the null key.
            int baseId = foundMap.get(null);
            // Each suffix is registered at most once per prefix, so two names can never share one
            // id through this path.
            if (foundMap.get(suffix) != null) {
                throw new IllegalStateException("the name already exists, name=" + typeName);
            }

            // The map holds the null entry plus each earlier suffix, so the first new suffix gets
            // offset 1. cell_listitem_song is 70100, so cell_listitem_song_checkable becomes 70101
            // and the next new suffix there 70102. Run-time ids therefore depend on the order in
            // which names are first seen in the process. They stay inside the 100-wide block only
            // while the map has fewer than 100 entries.
            int sizeOfSubType = foundMap.size();
            int subId = baseId + sizeOfSubType;
            // Only the suffix map and the two id lookups learn the new name; sInfoMap does not, so
            // it never serves as a prefix, and nesting stops at one run-time suffix. A suffix
            // directly under a base, such as root_tshape, lands between the base id and its first
            // segment at base + 100, giving 1 for root.
            foundMap.put(suffix, subId);
            sNameToIdMap.put(typeName, subId);
            sIdToNameMap.put(subId, typeName);

            return subId;
        }

        /**
         * Only ids stored by the static block or by getId resolve; any other id finds no name, and
         * TextUtils.isEmpty on the null result leads to IllegalStateException.
         */
        public static String getName(int typeId) {
            String typeName = sIdToNameMap.get(typeId);
            if (TextUtils.isEmpty(typeName)) {
                throw new IllegalStateException("the type name should not be empty");
            }
            return typeName;
        }

        /**
         * Maps a name to its segment name, or to its base name when no segment applies:
         * cell_listitem_song_checkable gives cell_listitem_song, root_tshape gives root, and a
         * base or segment name gives itself.
         */
        public static String getSubTypeName(String typeName) {
            int subId = getSubTypeId(typeName);
            return getName(subId);
        }

        /**
         * Calls getId, so an unknown but resolvable name is registered as a side effect.
         */
        public static int getSubTypeId(String typeName) {
            int id = getId(typeName);
            // Integer division drops the run-time offset: 70101 / 100 * 100 = 70100.
            return (id / GAP_TYPE_SEGMENT) * GAP_TYPE_SEGMENT;
        }

        /**
         * Maps any resolvable name to the base it falls under, such as
         * cell_listitem_song_checkable to cell_listitem.
         */
        public static String getBaseTypeName(String typeName) {
            int subId = getBaseTypeId(typeName);
            return getName(subId);
        }

        public static int getBaseTypeId(String typeName) {
            int id = getId(typeName);
            // Drops segment and suffix offsets together: 70101 / 10000 * 10000 = 70000.
            return (id / GAP_TYPE_BASE) * GAP_TYPE_BASE;
        }

    }

    /**
     * Width of each base block; segment offsets and run-time suffixes must stay below it for the
     * rounding in getBaseTypeId to land on the right base.
     */
    public static final int GAP_TYPE_BASE = 10000;
    /**
     * Width of each segment block inside a base block; getSubTypeId rounds ids down to a multiple
     * of this value.
     */
    public static final int GAP_TYPE_SEGMENT = 100;

    /**
     * Values stored under PARAM_STATUSBAR_COLOR; isWhiteStatusBar tests for the light value.
     */
    public static final int VALUE_STATUSBAR_COLOR_LIGHT = 0;
    public static final int VALUE_STATUSBAR_COLOR_DARK = 1;

    /**
     * 基础卡片类型
     */
    public static final String TYPE_BASE_ROOT = "root";
    public static final String TYPE_BASE_HYBRID = "hybrid";
    public static final String TYPE_BASE_GRID_DYNAMIC = "grid_dynamic";
    public static final String TYPE_BASE_GRID_STATIC = "grid_static";
    public static final String TYPE_BASE_LIST_DYNAMIC = "list_dynamic";
    public static final String TYPE_BASE_LIST_STATIC = "list_static";
    public static final String TYPE_BASE_CELL_GRIDITEM = "cell_griditem";
    public static final String TYPE_BASE_CELL_LISTITEM = "cell_listitem";
    public static final String TYPE_BASE_CELL_BANNERITEM = "cell_banneritem";
    public static final String TYPE_BASE_CELL_BANNERITEM_AD = "cell_banneritem_ad";
    public static final String TYPE_BASE_HEADER_LIST = "header_list";
    public static final String TYPE_BASE_HEADER_TSHAPE = "header_tshape";
    public static final String TYPE_BASE_LOADER_CONTAINER = "loader_container";
    public static final String TYPE_BASE_EMPTYVIEW = "emptyview";
    public static final String TYPE_BASE_BANNER = "banner";
    public static final String TYPE_BASE_VERTICAL_LINEAR_CONTAINER = "vertical_linear_container";
    public static final String TYPE_BASE_BLANK = "blank";
    public static final String TYPE_BASE_STUB = "stub";
    public static final String TYPE_BASE_INVISIBLE = "invisible";
    public static final String TYPE_BASE_CELL_TEXT ="cell_text";
    public static final String TYPE_BASE_TEXTGROUP = "textgroup";
    public static final String TYPE_BASE_FOOTER_LIST = "footer_list";
    public static final String TYPE_BASE_FILTER = "filter";
    public static final String TYPE_BASE_LINE_CONTAINER = "line_container";
    public static final String TYPE_BASE_SCROLL_HEADER = "scroll_header";
    public static final String TYPE_BASE_HORIZONTAL_LINEARLAYOUT = "horizontal_linearlayout";
    public static final String TYPE_BASE_THICKDIVIDERWRAPPER = "thickdividerwrapper";
    public static final String TYPE_BASE_ACCOUNT = "account";
    public static final String TYPE_BASE_LOCALSUBENTRY = "localsubentry";
    public static final String TYPE_BASE_GALLERY = "gallery";

    /* type subset */
    public static final String TYPE_SEGMENT_SONG = "_song";
    public static final String TYPE_SEGMENT_ALBUM = "_album";
    public static final String TYPE_SEGMENT_ARTIST = "_artist";
    public static final String TYPE_SEGMENT_ARTISTDETAIL = "_artistdetail";
    public static final String TYPE_SEGMENT_FOLDER = "_folder";
    public static final String TYPE_SEGMENT_NEWS = "_news";
    public static final String TYPE_SEGMENT_AD = "_ad";
    public static final String TYPE_SEGMENT_ONLINE = "_online";
    public static final String TYPE_SEGMENT_LOCAL = "_local";
    public static final String TYPE_SEGMENT_SONGGROUP = "_songgroup";
    public static final String TYPE_SEGMENT_VIDEO = "_video";
    public static final String TYPE_SEGMENT_NAVITEM = "_navitem";
    public static final String TYPE_SEGMENT_FM = "_fm";
    public static final String TYPE_SEGMENT_FILTERITEM = "_filteritem";
    public static final String TYPE_SEGMENT_DOWNLOADENTRY = "_downloadentry";
    public static final String TYPE_SEGMENT_TEXT = "_text";
    public static final String TYPE_SEGMENT_SEARCH = "_search";
    public static final String TYPE_SEGMENT_SEARCHHISTORY = "_searchhistory";
    public static final String TYPE_SEGMENT_LOCAL_SONG = "_local_song";
    public static final String TYPE_SEGMENT_ONLINESEARCH = "_onlinesearch";
    public static final String TYPE_SEGMENT_SEARCHINSTANT = "_searchinstant";
    public static final String TYPE_SEGMENT_SEARCHINSTANTSONG = "_searchinstantsong";
    public static final String TYPE_SEGMENT_SEARCHINSTANTWORD = "_searchinstantword";
    public static final String TYPE_SEGMENT_SEARCHINSTANTARTIST = "_searchinstantartist";
    public static final String TYPE_SEGMENT_LOCALSEARCH = "_localsearch";
    public static final String TYPE_SEGMENT_SEARCHINSTANTALBUM = "_searchinstantalbum";
    public static final String TYPE_SEGMENT_HINT = "_hint";
    public static final String TYPE_SEGMENT_PLAYLIST = "_playlist";
    public static final String TYPE_SEGMENT_FAVORITE = "_favorite";
    public static final String TYPE_SEGMENT_BILLBOARD = "_billboard";
    public static final String TYPE_SEGMENT_SIMILAR = "_similar";
    public static final String TYPE_SEGMENT_GENRE = "_genre";
    public static final String TYPE_SEGMENT_VIDEOPLAYLIST = "_videoplaylist";
    public static final String TYPE_SEGMENT_BROWSE = "_browse";
    public static final String TYPE_SEGMENT_BUCKET = "_bucket";
    public static final String TYPE_SEGMENT_CATEGORY = "_category";
    public static final String TYPE_SEGMENT_SEARCHALBUM = "_searchalbum";
    public static final String TYPE_SEGMENT_SEARCHSONGGROUP = "_searchsonggroup";
    public static final String TYPE_SEGMENT_SEARCHINSTANTSONGGROUP = "_searchinstantsonggroup";
    public static final String TYPE_SEGMENT_SEARCHVIDEO = "_searchvideo";
    public static final String TYPE_SEGMENT_SEARCHINSTANTVIDEO = "_searchinstantvideo";
    public static final String TYPE_SEGMENT_LANGUAGE = "_language";
    public static final String TYPE_SEGMENT_NOWPLAYING = "_nowplaying";
    public static final String TYPE_SEGMENT_INDIVIDUATION = "_individuation";
    public static final String TYPE_SEGMENT_LOCALITEMS = "_localitems";
    public static final String TYPE_SEGMENT_HOME = "_home";
    public static final String TYPE_SEGMENT_NESTING = "_nesting";

    /**
     * Order defines ids: entry i gets i * 10000, so appending keeps existing ids while inserting
     * shifts every later one. stub at index 17 and invisible at index 18 give 170000 and 180000,
     * the ids that shouldShow filters.
     */
    private static final String[] sTypeBaseArray = new String[]{
            TYPE_BASE_ROOT,
            TYPE_BASE_HYBRID,
            TYPE_BASE_GRID_DYNAMIC,
            TYPE_BASE_GRID_STATIC,
            TYPE_BASE_LIST_DYNAMIC,
            TYPE_BASE_LIST_STATIC,
            TYPE_BASE_CELL_GRIDITEM,
            TYPE_BASE_CELL_LISTITEM,
            TYPE_BASE_CELL_BANNERITEM,
            TYPE_BASE_CELL_BANNERITEM_AD,
            TYPE_BASE_HEADER_LIST,
            TYPE_BASE_HEADER_TSHAPE,
            TYPE_BASE_LOADER_CONTAINER,
            TYPE_BASE_EMPTYVIEW,
            TYPE_BASE_BANNER,
            TYPE_BASE_VERTICAL_LINEAR_CONTAINER,
            TYPE_BASE_BLANK,
            TYPE_BASE_STUB,
            TYPE_BASE_INVISIBLE,
            TYPE_BASE_CELL_TEXT,
            TYPE_BASE_TEXTGROUP,
            TYPE_BASE_FOOTER_LIST,
            TYPE_BASE_FILTER,
            TYPE_BASE_LINE_CONTAINER,
            TYPE_BASE_SCROLL_HEADER,
            TYPE_BASE_HORIZONTAL_LINEARLAYOUT,
            TYPE_BASE_THICKDIVIDERWRAPPER,
            TYPE_BASE_ACCOUNT,
            TYPE_BASE_LOCALSUBENTRY,
            TYPE_BASE_GALLERY,
    };

    /**
     * Each segment here is joined to every base at start-up, and entry j adds (j + 1) * 100.
     * Segment constants left out of this array, such as _similar or _nesting, exist only as
     * run-time suffixes created by getId.
     */
    private static final String[] sTypeSegmentArray = new String[]{
            TYPE_SEGMENT_SONG,
            TYPE_SEGMENT_ALBUM,
            TYPE_SEGMENT_ARTIST,
            TYPE_SEGMENT_ARTISTDETAIL,
            TYPE_SEGMENT_FOLDER,
            TYPE_SEGMENT_NEWS,
            TYPE_SEGMENT_AD,
            TYPE_SEGMENT_ONLINE,
            TYPE_SEGMENT_LOCAL,
            TYPE_SEGMENT_SONGGROUP,
            TYPE_SEGMENT_VIDEO,
            TYPE_SEGMENT_NAVITEM,
            TYPE_SEGMENT_FM,
            TYPE_SEGMENT_FILTERITEM,
            TYPE_SEGMENT_DOWNLOADENTRY,
            TYPE_SEGMENT_TEXT,
            TYPE_SEGMENT_SEARCH,
            TYPE_SEGMENT_SEARCHHISTORY,
            TYPE_SEGMENT_LOCAL_SONG,
            TYPE_SEGMENT_ONLINESEARCH,
            TYPE_SEGMENT_SEARCHINSTANT,
            TYPE_SEGMENT_SEARCHINSTANTSONG,
            TYPE_SEGMENT_SEARCHINSTANTWORD,
            TYPE_SEGMENT_SEARCHINSTANTARTIST,
            TYPE_SEGMENT_LOCALSEARCH,
            TYPE_SEGMENT_SEARCHINSTANTALBUM,
            TYPE_SEGMENT_HINT,
            TYPE_SEGMENT_PLAYLIST,
            TYPE_SEGMENT_FAVORITE,
            TYPE_SEGMENT_BILLBOARD,
    };

    /* grid_dynamic subset */
    public static final String TYPE_GRID_DYNAMIC_SIMILAR_ALBUM = "grid_dynamic_similar_album";
    public static final String TYPE_GRID_DYNAMIC_SIMILAR_PLAYLIST = "grid_dynamic_similar_playlist";

    /* grid_static subset */
    public static final String TYPE_GRID_STATIC_ALBUM = "grid_static_album";
    /**
     * Names like this one, which are not a plain base plus a listed segment, get their ids from
     * getId at run time: grid_static_video is a segment, so "_category" becomes a suffix under it.
     */
    public static final String TYPE_GRID_STATIC_VIDEO_CATEGORY = "grid_static_video_category";
    public static final String TYPE_GRID_STATIC_HUNGAMA_CATEGORY = "grid_static_hungama_category";
    public static final String TYPE_GRID_STATIC_WITHOUT_TITLE = "grid_static_without_title";
    public static final String TYPE_BILLBOARD_STAGGERED = "grid_static_staggered";

    /* list_dynamic subset */
    public static final String TYPE_LIST_DYNAMIC_SONG_CHECKABLE = "list_dynamic_song_checkable";
    public static final String TYPE_LIST_DYNAMIC_CHECKABLE = "list_dynamic_checkable";
    public static final String TYPE_LIST_DYNAMIC_INDEXABLE = "list_dynamic_indexable";
    public static final String TYPE_LIST_DYNAMIC_LANGUAGE_CHECKABLE = "list_dynamic_language_checkable";
    public static final String TYPE_LIST_DYNAMIC_ARTIST = "list_dynamic_artist";
    public static final String TYPE_FOLDER_LIST_DYNAMIC_INDEXABLE = "list_dynamic_folder_indexable";
    public static final String TYPE_ROOT_ONLINE = "root_online";
    public static final String TYPE_ROOT_TSHAPE = "root_tshape";
    public static final String TYPE_ROOT_VIDEO = "root_video";
    public static final String TYPE_ROOT_VIDEO_PLAYLIST = "root_video_playlist";
    public static final String TYPE_ROOT_INDIVIDUATION = "root_individuation";
    public static final String TYPE_ROOT_SONG_MULTICHOICE = "root_song_multichoice";
    public static final String TYPE_LANGUAGE = "root_language";
    public static final String TYPE_LIST_STATIC_BUCKET = "list_static_bucket";
    public static final String TYPE_LIST_STATIC_SONG = "list_static_song";
    public static final String TYPE_LIST_STATIC_SONG_CHECKABLE = "list_static_song_checkable";
    public static final String TYPE_CELL_GRIDITEM_ALBUM_BIG = "cell_griditem_album_big";
    public static final String TYPE_CELL_GRIDITEM_FM_BUCKET_BIG = "cell_griditem_fm_bucket_big";
    public static final String TYPE_CELL_GRIDITEM_BUCKET_BIG = "cell_griditem_bucket_big";
    public static final String TYPE_CELL_GRIDITEM_BUCKET_VIDEO = "cell_griditem_bucket_video";
    public static final String TYPE_CELL_GRIDITEM_BUCKET_VIDEO_CATEGORY = "cell_griditem_bucket_video_category";
    public static final String TYPE_CELL_GRIDITEM_BUCKET_VIDEO_BIG = "cell_griditem_bucket_video_big";
    public static final String TYPE_CELL_GRIDITEM_BUCKET_VIDEO_PLAYLIST = "cell_griditem_bucket_videoplaylist";
    public static final String TYPE_CELL_GRIDITEM_ALBUM_BIG_OLD = "cell_griditem_album_big_old";
    /**
     * Resolves under the cell_griditem_album segment with the suffix "_local", so its layout
     * lookup falls back to card_cell_griditem_album and then to card_cell_griditem.
     */
    public static final String TYPE_CELL_GRIDITEM_LOCALALBUM = "cell_griditem_album_local";
    public static final String TYPE_CELL_GRIDITEM_PLAYLIST_BIG = "cell_griditem_playlist_big";
    public static final String TYPE_CELL_LISTITEM_SONG = "cell_listitem_song";
    public static final String TYPE_CELL_LISTITEM_SONG_LOCAL = "cell_listitem_song_local";
    public static final String TYPE_CELL_LISTITEM_SONG_LOCAL_AD = "cell_listitem_song_local_ad";
    public static final String TYPE_CELL_LISTITEM_LEFTICON = "cell_listitem_lefticon";
    public static final String TYPE_CELL_LISTITEM_SONG_CHECKABLE = "cell_listitem_song_checkable";
    public static final String TYPE_CELL_LISTITEM_FOLDER = "cell_listitem_folder";
    public static final String TYPE_CELL_LISTITEM_SONG_DOUBLELINE = "cell_listitem_song_doubleline";
    public static final String TYPE_CELL_LISTITEM_FM_BIGIMG = "cell_listitem_fm_bigimg";
    public static final String TYPE_CELL_LISTITEM_TEXT = "cell_listitem_text";
    public static final String TYPE_CELL_LISTITEM_TEXT_MIXEDDIVIDER = "cell_listitem_text_mixeddivider";
    public static final String TYPE_CELL_LISTITEM_SONG_DOUBLELINE_NEW = "cell_listitem_song_doubleline_new";
    public static final String TYPE_CELL_LISTITEM_FEEDFLOWAD = "cell_listitem_feedflowad";
    public static final String TYPE_CELL_GRIDITEM_ALUM_BIG_BLACKTEXT = "cell_griditem_album_big_blacktext";
    public static final String TYPE_CELL_LISTITEM_SONG_BILLBOARD = "cell_listitem_song_billboard";
    public static final String TYPE_CELL_LISTITEM_BILLBOARD_BANNER = "cell_listitem_billboard_banner";
    public static final String TYPE_CELL_LISTITEM_FOLDER_CHECKABLE = "cell_listitem_folder_checkable";
    public static final String TYPE_CELL_LISTITEM_VIDEO = "cell_listitem_video";
    public static final String TYPE_LANGUAGE_LIST_CELL = "cell_listitem_language";

    public static final String TYPE_CELL_LISTITEM_SONGGROUP_ANIM = "cell_listitem_songgroup_anim";
    public static final String TYPE_CELL_LISTITEM_SONGGROUP_GRIDANIM = "cell_listitem_songgroup_gridanim";

    /* header_list subset */
    public static final String TYPE_HEADER_LIST_DOWNLOADENTRY = "header_list_downloadentry";
    public static final String TYPE_HEADER_LIST_SONG = "header_list_song";
    public static final String TYPE_HEADER_LIST_LOCAL_SONG = "header_list_local_song";
    public static final String TYPE_HEADER_LISTITEM_VIDEO = "header_list_video";
    public static final String TYPE_HEADER_LIST_SONG_STATIC = "header_list_song_static";
    public static final String TYPE_HEADER_LIST_SONG_SHUFFLE = "header_list_song_shuffle";
    public static final String TYPE_HEADER_LIST_PLAYLIST = "header_list_playlist";
    public static final String TYPE_HEADER_LIST_SONG_FILTERITEM = "header_list_filteritem";
    public static final String TYPE_HEADER_LIST_VIDEO_CATEGORY = "header_list_video_category";
    public static final String TYPE_HEADER_LIST_SIMILAR_SONGGROUP = "header_list_similar_songgroup";
    public static final String TYPE_HEADER_LIST_SONG_DOUBLELINE = "header_list_song_doubleline";
    public static final String TYPE_HEADER_LIST_BUCKET = "header_list_bucket";
    public static final String TYPE_HEADER_TSHALE_LOCAL = "header_tshape_local";
    public static final String TYPE_HEADER_LIST_SONGGROUP_PICK_HEADER = "header_list_songgroup_picker";

    /* header_list billborard subset*/
    public static final String TYPE_BILLBOARD_HEADER_INNER = "header_list_billboard_inner";
    public static final String TYPE_BILLBOARD_HEADER_FRAME = "header_list_billboard_frame";

    /**
     * "_song" is a listed segment, so this resolves under loader_container_song (120100) with the
     * suffix "_picker".
     */
    public static final String TYPE_LOADER_CONTAINER_SONG_PICKER = "loader_container_song_picker";
    public static final String TYPE_LOADER_CONTAINER_FOLDER_PICKER = "loader_container_folder_picker";
    /**
     * _nesting is not in the segment array, so this name becomes a suffix directly under
     * loader_container and gets an id just above 120000, in the order it is first resolved.
     */
    public static final String TYPE_NESTING_LOADER_CONTAINER = TYPE_BASE_LOADER_CONTAINER + TYPE_SEGMENT_NESTING;

    /**
     * Key shared by the client-side padding accessors near the end of the class; its value is
     * stored in extra as a decimal string.
     */
    public static final String PARAM_CLIENTSIDE_PADDING_TOP = "clientsie_paddingtop";
    public static final String PARAM_CLIENTSIDE_EMPTY_VIEW_IMAGE_URL = "clientside_empty_view_image_url";
    public static final String PARAM_CLIENTSIDE_PADDING_BOTTOM = "clientside_paddingbottom";
    /**
     * Flag stored as the string "1" by setRemoved and read by isRemoved.
     */
    public static final String PARAM_CLIENTSIDE_REMOVED = "clientside_removed";
    public static final String PARAM_CLIENTSIDE_SEARCH_LOCAL = "clientside_search_local";
    public static final String PARAM_CLIENTSIDE_SEARCH_ONLINE = "clientside_search_online";
    public static final String PARAM_CLIENTSIDE_HIDE_SOFTKEYBOARD_WHEN_SCROLL = "clientside_hide_softkeyboard_when_scroll";
    public static final String PARAM_CLIENTSIDE_NEED_REFRESH = "clientside_need_refresh";
    public static final String PARAM_CLIENTSIDE_HEIGHT = "clientside_height";
    public static final String PARAM_CLIENTSIDE_LOADING_VIEW_PADDING_TOP = "clientside_loadingview_paddingtop";
    public static final String PARAM_CLIENTSIDE_DISABLE_RECYCLERVIEW_ANIMATION = "disable_recyclerview_animation";
    public static final String PARAM_CLIENTSIDE_LOAD_AUTO = "clientside_load_auto";

    @Deprecated
    public static final String PARAM_ARGS_TYPE = "args_type";

    // for index card
    public static final String PARAM_INDEX = "index";

    // for nav card
    public static final String PARAM_IMAGE_TITLE = "image_title";
    public static final String PARAM_NAVIGATOR_OPT = "navigator_opt";
    public static final String PARAM_NAVIGATOR_SEARCH_HINT = "navigator_search_hint";
    public static final String PARAM_SELECTED_TAB = "selected_tab";
    public static final String PARAM_LIST_ITEM_WITHOUT_PADDING = "list_item_without_padding";
    public static final String PARAM_EXPOSURE_ITEM_POSITION = "exposure_item_position";
    public static final String PARAM_GRADIENT_COLOR = "gradient_color";
    public static final String PARAM_BLANK_DIVIDER = "blank_divider";
    public static final String PARAM_RIGHT_LINE = "right_line";
    public static final String PARAM_LEFT_LINE = "left_line";
    public static final String PARAM_NOT_SUPPORT_MULTICHOICE = "not_support_multichoice";
    public static final String PARAM_SHOW_THICK_DIVIDER_AT_THE_END = "show_thick_divider_at_the_end";
    public static final String PARAM_LIST_THICK_DIVIDER = "list_thick_divider";
    // for cell_song
    public static final String PARAM_CORNER_RADIUS = "corner_radius";
    public static final String PARAM_HTML_TAG_IN_TITLE = "html_tag_in_title";

    public static final String PARAM_WITH_IMAGE_ANIM = "with_image_anim";
    public static final String PARAM_PLAY_ICON_GRAVITY = "play_icon_gravity";
    public static final String PARAM_PLAY_BTN = "player_btn";
    public static final String PARAM_DRAW_GRID_LINE = "draw_grid_line";
    public static final String PARAM_TEXT_COLOR = "text_color";
    public static final String PARAM_TEXT_BACKGROUND_BORDER_COLOR = "text_background_border_color";
    public static final String PARAM_TEXT_BACKGROUND_COLOR = "text_background_color";
    public static final String PARAM_TEXT_BACKGROUND_BORDER_COLOR_PRESSED = "text_background_border_color_pressed";
    public static final String PARAM_TEXT_BACKGROUND_COLOR_PRESSED= "text_background_color_pressed";
    public static final String PARAM_HEADER_DIVIDER_NOT_REACH_EDGE = "header_divider_not_reach_edge";
    public static final String PARAM_FOOTER_DIVIDER_NOT_REACH_EDGE = "footer_divider_not_reach_edge";
    public static final String PARAM_HIDE_HEADER_DIVIDER = "hide_header_divider";
    public static final String PARAM_HIDE_FOOTER_DIVIDER = "hide_footer_divider";
    public static final String PARAM_LAST_ITEM_BACKGROUND = "last_item_background";
    public static final String PARAM_LAST_ITEM_BACKGROUND_VALUE_DIVIDER_NOPADDING_CONTENT_NOPADDING = "divider_nopadding_content_nopadding";
    public static final String PARAM_SHOW_PRIMARY_COLOR = "show_primary_color";

    // for gridStatic card
    public static final String PARAM_GRID_FLEXIBLE_HORIZONTAL_PADDING = "grid_flexible_horizontal_padding";
    public static final String PARAM_GRID_HORIZONTAL_ITEM_NUM = "grid_horizontal_item_num";
    public static final String PARAM_GRID_FIXED_LINE_BOTTOM_PADDING = "grid_fixed_line_bottom_padding";
    public static final String PARAM_GRID_ITEM_SPACE = "grid_item_space";

    // for sidebar card
    public static final String PARAM_STAY_TIME = "stay_time";

    // for blank/invisible card
    public static final String PARAM_ASPECT_RATIO = "aspect_ratio";

    // for header
    public static final String PARAM_IS_SONGGROUP_PICK = "is_songgroup_pick";
    public static final String PARAM_COLUMN_NUM = "column_num";
    public static final String PARAM_CAN_SCROLL = "can_scroll";
    public static final String PARAM_SHOW_HEADER = "show_header";

    // for song_list header
    public static final String PARAM_IS_SHUFFLE = "is_shuffle_play";
    public static final String PARAM_SHOW_PLAY = "show_play";
    public static final String PARAM_SHOW_DELETE = "show_delete";
    public static final String PARAM_VISIABLE_ITEM_COUNT = "visiable_item_count";
    public static final String PARAM_SONG_NUMBER_INVISBLE = "song_number_invisble";
    public static final String PARAM_IS_DOWNLOAD_HIDDEN = "is_download_hidden";
    public static final String PARAM_HAS_DOWNLOADENTRY = "has_downloadentry";
    public static final String PARAM_HAS_ALPHABETINEXER = "has_alphabetindexer";
    public static final String PARAM_SCROLL_INIT_FACTOR = "scroll_init_factor";
    public static final String PARAM_SCROLL_TOP_FACTOR = "scroll_top_factor";
    public static final String PARAM_SCROLL_BOTTOM_FACTOR = "scroll_bottom_factor";
    public static final String PARAM_FILTER_LOCAL = "filter_local";
    public static final String PARAM_IS_DOUBLELINE = "is_doubleline";
    public static final String PARAM_SHOW_FILTER_IN_HEADER = "show_filter_in_header";

    // for menu card
    public static final String PARAM_HISTORY_CLEAR = "history_clear";
    public static final String PARAM_SORT_DESC = "sort_type_desc";
    public static final String PARAM_SORT_DEFAULT = "sort_type_default";
    public static final String PARAM_SORT_INFO = "sort_info";
    public static final String PARAM_SORT_NAME = "sort_name";

    // for player
    public static final String PARAM_STATUSBAR_COLOR = "statusbar_theme";
    /**
     * Read by getTheme through getParamInt, which returns 0 when no extra map exists.
     */
    public static final String PARAM_THEME = "theme";

    // for video category
    public static final String PARAM_TAB_IMG_ID = "tab_img_id";

    /**
     * Sentinel compared in getId's fast path; a cached id equal to it is not returned directly.
     */
    public static final int TYPE_INVALID_ID = -1;

    /* resource mapping */
    static final String RESOURCE_TYPE_LAYOUT = "layout";
    /**
     * getLayout puts this before a type name to form the layout resource name, such as
     * card_cell_listitem_song.
     */
    static final String LAYOUT_PREFIX = "card_";
    /**
     * Joins base, segment and suffix parts; getId splits names on it when searching for a known
     * prefix.
     */
    public static final String NAME_SEPARATOR = "_";

    /**
     * Type name as mapped to JSON; getTypeId and the other id helpers resolve it through
     * TypeIdHelper, which throws if it is null or empty.
     */
    @JSONField
    public String type;

    /**
     * Card parameters held as strings. The setters create the map on first write, so it may be
     * null, and each getter checks for that before reading.
     */
    @JSONField
    public ArrayMap<String, String> extra;

    /**
     * Stores the name without resolving it; resolution happens on the first id call.
     */
    public UIType(String type) {
        this.type = type;
    }

    /**
     * Leaves type and extra null until they are set.
     */
    public UIType() {
    }

    public String getType() {
        // this method should only be called when no subtypes are to be used
        return type;
    }

    /**
     * Excluded from JSON in both directions, so the computed id is neither written out nor
     * expected on input.
     */
    @JSONField(deserialize = false, serialize = false)
    public int getTypeId() {
        return getTypeId(type);
    }

    /**
     * May register a new name, as TypeIdHelper.getId does.
     */
    public static int getTypeId(String typeName) {
        return TypeIdHelper.getId(typeName);
    }


    /**
     * Turns the id back into its name first, so only ids known to TypeIdHelper are accepted.
     */
    public static int getLayout(Context context, int typeId) {
        String typeName = TypeIdHelper.getName(typeId);
        return getLayout(context, typeName);
    }

    /**
     * Tries layouts from most to least specific: for cell_listitem_song_checkable it tries
     * card_cell_listitem_song_checkable, then card_cell_listitem_song, then card_cell_listitem.
     * Resources.getIdentifier returns 0 when no such layout exists, which moves the lookup to the
     * next name. If none exists, IllegalStateException is thrown.
     */
    public static int getLayout(Context context, String typeName) {

        final String packageName = context.getPackageName();

        // 获取完全子类型的布局文件
        int layoutRes = context.getResources().getIdentifier(LAYOUT_PREFIX + typeName, RESOURCE_TYPE_LAYOUT, packageName);
        if(layoutRes != 0) {
            return layoutRes;
        }

        // Resolves the name, and registers it if new, before the first fallback; for a base-level
        // name such as root_tshape, the segment step and the base step both look up card_root.
        String subTypeName = TypeIdHelper.getSubTypeName(typeName);
        // 获取子类型的布局文件
        layoutRes = context.getResources().getIdentifier(LAYOUT_PREFIX + subTypeName, RESOURCE_TYPE_LAYOUT, packageName);
        if(layoutRes != 0) {
            return layoutRes;
        }

        String baseTypeName = TypeIdHelper.getBaseTypeName(typeName);
        layoutRes = context.getResources().getIdentifier(LAYOUT_PREFIX + baseTypeName, RESOURCE_TYPE_LAYOUT, packageName);
        // 获取基本的布局文件
        if(layoutRes != 0) {
            return layoutRes;
        }
        throw new IllegalStateException("bad card name:" + typeName);
    }

    /**
     * Reads PARAM_STATUSBAR_COLOR as an int. With no extra map the value is 0, which equals
     * VALUE_STATUSBAR_COLOR_LIGHT, so such a card reports true.
     */
    @JSONField(deserialize = false, serialize = false)
    public boolean isWhiteStatusBar() {
        int value = getParamInt(PARAM_STATUSBAR_COLOR);
        return value == VALUE_STATUSBAR_COLOR_LIGHT;
    }

    public int getTheme() {
        return getParamInt(PARAM_THEME);
    }

    /**
     * True only when extra exists and holds the key, even if the stored value is null.
     */
    public boolean containsParam(String key) {
        return extra != null && extra.containsKey(key);
    }

    public double getParamDouble(String key) {
        if (extra == null) {
            return 0;
        }

        return Numbers.toDouble(extra.get(key), 0);
    }

    /**
     * Returns 0 without an extra map; otherwise the stored string goes to Numbers.toInt with 0 as
     * the fallback.
     */
    public int getParamInt(String key) {
        if (extra == null) {
            return 0;
        }

        return Numbers.toInt(extra.get(key), 0);
    }

    /**
     * Returns the raw stored string, or null when there is no extra map.
     */
    public String getParamString(String key) {
        if (extra == null) {
            return null;
        }

        return extra.get(key);
    }

    /**
     * Parses the value with Color.parseColor, which accepts forms such as "#RRGGBB" and
     * "#AARRGGBB" and throws IllegalArgumentException on unknown input; that case is logged here.
     * A missing map, a missing key or a bad value all yield 0, the ARGB int of fully transparent
     * black, so a caller can't tell them from a stored transparent color.
     */
    public int getParamColor(String key) {
        if(extra != null && extra.containsKey(key)) {
            String color = extra.get(key);
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                MusicLog.e(TAG, "bad color, color=" + color, e);
            }
        }
        return 0;
    }

    /* ----type extension---- */
    @JSONField(deserialize = false, serialize = false)
    public int getBaseTypeId() {
        // Base id of this card's type, such as 70000 for any cell_listitem name; it resolves, and
        // may register, the type the way getId does.
        return TypeIdHelper.getBaseTypeId(this.type);
    }

    /* ----parameter extension---- */

    public void setParamInt(String key, int value) {
        // Creates the map on first write, so callers need not set up extra before storing params.
        if (extra == null) {
            extra = new ArrayMap<>();
        }

        // Ints are stored as decimal strings, matching the string values that getParamInt parses
        // back.
        extra.put(key, String.valueOf(value));
    }

    public void setParamString(String key, String value) {
        if (extra == null) {
            extra = new ArrayMap<>();
        }

        // A null value is stored as given; containsParam then reports the key while getParamString
        // returns null.
        extra.put(key, value);
    }

    /**
     * The client-side padding helpers are plain int params under their own keys, and their getters
     * return 0 when no extra map exists.
     */
    public void setClientSidePaddingTop(int paddingTop) {
        setParamInt(PARAM_CLIENTSIDE_PADDING_TOP, paddingTop);
    }

    public int getClientSidePaddingTop() {
        return getParamInt(PARAM_CLIENTSIDE_PADDING_TOP);
    }

    public void setClientSidePaddingBottom(int paddingBottom) {
        setParamInt(PARAM_CLIENTSIDE_PADDING_BOTTOM, paddingBottom);
    }

    public int getClientSidePaddingBottom() {
        return getParamInt(PARAM_CLIENTSIDE_PADDING_BOTTOM);
    }

    public void setClientSideLoadViewPaddingTop(int paddingTop) {
        setParamInt(PARAM_CLIENTSIDE_LOADING_VIEW_PADDING_TOP, paddingTop);
    }

    public int getClientSideLoadViewPaddingTop() {
        return getParamInt(PARAM_CLIENTSIDE_LOADING_VIEW_PADDING_TOP);
    }

    /**
     * Only the exact value 1 counts. setRemoved writes it, and setParamInt with any other value
     * under the same key turns it off.
     */
    public boolean isRemoved() {
        return getParamInt(PARAM_CLIENTSIDE_REMOVED) == 1;
    }

    public void setRemoved() {
        setParamInt(PARAM_CLIENTSIDE_REMOVED, 1);
    }

    /**
     * Hides base stub and invisible cards and any card flagged removed. Ids are compared exactly,
     * so a derived name such as stub_song has its own id (170100) and passes the type test. The
     * card's type must resolve, or getTypeId throws.
     */
    public static boolean shouldShow(UIType uiType) {
        int typeId = uiType.getTypeId();
        return typeId != getTypeId(UIType.TYPE_BASE_STUB) &&
                typeId != getTypeId(UIType.TYPE_BASE_INVISIBLE) &&
                !uiType.isRemoved();
    }

    /**
     * Stored under PARAM_TAB_IMG_ID; getTabImgId reads it back as an int, which is 0 when there is
     * no extra map.
     */
    public void setTabImgId(int imgId) {
        setParamInt(PARAM_TAB_IMG_ID, imgId);
    }

    public int getTabImgId() {
        return getParamInt(PARAM_TAB_IMG_ID);
    }

}
