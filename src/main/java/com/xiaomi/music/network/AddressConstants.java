/*
 * Holds the endpoint URLs, request parameter names and values, and host strings for the remote
 * music service. Java builds every field once, in textual order, when the class loads. It reads
 * the download directory first, then checks for a marker file there to choose staging or
 * production hosts, and every endpoint string is concatenated from those chosen hosts. Two sets
 * then group endpoints, and membership in them is by exact string equality. Several endpoint
 * fields are non-final, but the host list and sets copy their values at load time.
 */
package com.xiaomi.music.network;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AddressConstants {
    /**
     * These three hosts are private; outside code reaches them only through HUNGAMA_HOST_LIST and
     * the derived hosts and endpoints built from them.
     */
    private static final String CDN_SERVER = "http://capi.hungama.com";
    private static final String DOMAIN_SERVER = "http://api.hungama.com";
    private static final String STAGING_SERVER = "http://apistaging.hungama.com";
    public static final String HUNGAMA_SHARE_HOST = "http://www.hungama.com";
    public static final String PARAM_M = "m";
    public static final String PARAM_GET_VALUE = "get";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_PLATFORM = "platform";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_UID = "uid";
    public static final String PARAM_STORE_ID = "store_id";
    public static final String PARAM_AFF_CODE = "aff_code";
    public static final String PARAM_BILLING = "billing";
    public static final String PARAM_LENGTH = "length";
    public static final String PARAM_MOOD = "mood";
    public static final String PARAM_PAGE = "page";
    public static final String PARAM_LANGUAGE = "language";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_ARTIST_ID = "artist_id";
    public static final String PARAM_USER_ID = "user_id";
    public static final String PARAM_CONTENT_ID = "content_id";
    public static final String PARAM_TYPE_VALUE_SONG = "song";
    public static final String PARAM_TYPE_VALUE_PLAYLIST = "playlist";
    public static final String PARAM_TYPE_VALUE_ALBUM = "album";
    public static final String PARAM_TYPE_VALUE_ARTIST = "artist";
    public static final String PARAM_TYPE_VALUE_ALL = "all";
    public static final String PARAM_TYPE_VALUE_MUSIC = "Music";
    public static final String PARAM_PRODUCT = "product";
    public static final String PARAM_AUTH = "auth";
    public static final String PARAM_IDENTITY = "identity";
    public static final String PARAM_HARDWARE_ID = "hardware_id";
    public static final String PARAM_SECTION = "section";
    public static final String PARAM_IMAGES = "images";
    public static final String PARAM_RADIO_ID = "radio_id";
    public static final String PARAM_PLATFORM_VALUE = "android";
    public static final String PARAM_BILLING_VALUE = "subscription";
    public static final String PARAM_AFF_CODE_VALUE = "MYPLAY-ANDROID-MIMUSIC";
    public static final String PARAM_PRODUCT_VALUE = "mimusic";
    public static final String PARAM_IMAGES_VALUE = "500x500";
    public static final String PATH_DEL = "del";
    public static final String PATH_GET = "get";
    public static final String PATH_SET = "set";
    public static final String PARAM_SET_VALUE = "set";
    public static final String PARAM_WEBVIEW_CLOSE ="webvclose";
    public static final String PARAM_HUNGAMA_LANGUAGE = "lang";
    public static final String PARAM_START = "start";
    /**
     * Held as a String so it can go straight into a query value without conversion.
     */
    public static final String PAGE_LENGTH_LIMITE = "30";
    /**
     * Read once at class load from the shared Downloads directory; it must stay above IS_STAGING,
     * because static initializers run in textual order and IS_STAGING reads it.
     */
    public static final String DOWNLOAD_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getPath();
    // The staging servers are used when a marker file exists in the download directory.
    public static final boolean IS_STAGING = new File(DOWNLOAD_PATH + File.separator + "global_music_preview").exists();

    /**
     * Both derived hosts switch together: in staging, API and CDN requests all go to the one
     * staging server; otherwise they split between the domain and CDN servers. IS_STAGING is fixed
     * at class load, so adding or removing the marker file takes effect only when the class is
     * next loaded.
     */
    public static final String BASE_DOMAIN = IS_STAGING ? STAGING_SERVER : DOMAIN_SERVER;
    public static final String BASE_CDN_DOMAIN = IS_STAGING ? STAGING_SERVER : CDN_SERVER;
    public static final String HUNGAMA_PAY_HOST = IS_STAGING ? "https://paystag.hungama.com" : "https://pay.hungama.com";

    /**
     * Mixes the fixed servers with the currently chosen ones, so it always holds duplicates: in
     * production BASE_DOMAIN repeats DOMAIN_SERVER and BASE_CDN_DOMAIN repeats CDN_SERVER.
     */
    public static final String[] HUNGAMA_HOST_LIST = new String[]{
        DOMAIN_SERVER,
        CDN_SERVER,
        STAGING_SERVER, HUNGAMA_SHARE_HOST,
        BASE_DOMAIN, BASE_CDN_DOMAIN,
        HUNGAMA_PAY_HOST
    };

    /**
     * Built from CDN_SERVER directly rather than BASE_CDN_DOMAIN, so this URL stays on the
     * production CDN even when IS_STAGING is true.
     */
    public static final String MUSIC_HOME = CDN_SERVER +"/webservice/thirdparty/music_home.php";
    public static final String MUSIC_RECENTLY_PLAYED = BASE_DOMAIN + "/webservice/thirdparty/user/stream_history";
    public static final String MUSIC_ALBUM_DETAILD = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/music/album_details";
    public static final String MUSIC_SONG_DETAILD = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/music/song_details";
    public static final String MUSIC_PLAYLIST_DETAILD = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/music/playlist_details";
    public static final String MUSIC_RADIO = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/radio/ondemand_radiodetails";
    public static final String MUSIC_FAVORITE_All = BASE_DOMAIN + "/webservice/thirdparty/user/my_favorites";
    public static final String MUSIC_ADD_FAVORITE = BASE_DOMAIN + "/webservice/thirdparty/user/favorite/add_favorite";
    public static final String MUSIC_REMOVE_FAVORITE = BASE_DOMAIN + "/webservice/thirdparty/user/favorite/remove_favorite";
    public static final String MUSIC_FAVORITE_ARTIST = BASE_DOMAIN + "/webservice/thirdparty/user/follow_artist";
    /**
     * Each search type appends one path segment to this base, e.g. MUSIC_SEARCH_SONG is the base
     * plus /song, while the combined search uses /all_new.
     */
    public static final String MUSIC_SEARCH_BASE = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/search";
    public static final String MUSIC_SEARCH_SONG = MUSIC_SEARCH_BASE + "/song";
    public static final String MUSIC_SEARCH_ARTIST = MUSIC_SEARCH_BASE + "/artist";
    public static final String MUSIC_SEARCH_ALBUM = MUSIC_SEARCH_BASE + "/album";
    public static final String MUSIC_SEARCH_PLAYLIST = MUSIC_SEARCH_BASE + "/playlist";
    public static final String MUSIC_SEARCH_VIDEO = MUSIC_SEARCH_BASE + "/video";
    public static final String MUSIC_SEARCH_ALL = MUSIC_SEARCH_BASE + "/all_new";
    public static final String MUSIC_STREAMING = BASE_CDN_DOMAIN + "/webservice/thirdparty/streaming/audio";
    // 获得分享链接
    public static final String MUSIC_QUERY_SHARE = BASE_DOMAIN + "/webservice/thirdparty/user/share_url";
    public static final String CHECK_SUSBSCRIPTION_STATUS = HUNGAMA_PAY_HOST + "/webservice/subscription_status.php";
    public static final String CHECK_RENEWAL = HUNGAMA_PAY_HOST + "/renewal/consent_autorenewal.php";
    public static final String GET_PAYMENT_PAGE = HUNGAMA_PAY_HOST + "/vendor";
    public static final String MUSIC_VIDEO_DETAIL = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/video/video_details";
    public static final String MUSIC_VIDEO_STREAM = BASE_CDN_DOMAIN + "/webservice/thirdparty/hls/v/v.php";
    /**
     * The section query is part of this URL, whereas the category fields below hold the bare
     * listing path.
     */
    public static final String MUSIC_HOME_SECTION_URL = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/home_v2/listing" + "?section=home";
    /**
     * These four non-final fields hold the same listing URL; the *_URL constants and the sets
     * below copy their values during class initialization, so reassigning one later changes
     * neither.
     */
    public static String MUSIC_CATEGORY_HOME = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/home_v2/listing";
    public static String MUSIC_CATEGORY_RADIO = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/home_v2/listing";
    public static String MUSIC_CATEGORY_VIDEO = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/home_v2/listing";
    public static String MUSIC_CATEGORY_PLAYLIST = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/home_v2/listing";
    /**
     * Since all four category bases are equal, which base is concatenated does not change the
     * result; this one yields the listing path followed by ?section=playlist.
     */
    public static final String MUSIC_CATEGORY_PLAYLIST_URL = MUSIC_CATEGORY_RADIO + "?section=playlist";
    public static final String MUSIC_CATEGORY_VIDEO_URL = MUSIC_CATEGORY_VIDEO + "?section=video";
    public static final String MUSIC_CATEGORY_RADIO_URL = MUSIC_CATEGORY_PLAYLIST + "?section=radio";
    public static String MUSIC_MOOD_RADIO_SONG_LIST = BASE_DOMAIN + "/webservice/thirdparty/user/discover/search_v2";
    public static String MUSIC_ARTIST_RADIO = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/radio/celeb_radiodetails";
    public static String MUSIC_VIEW_BUCKET = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/home_v2/view_bucket";
    public static String MUSIC_LANGUAGE_LIST = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/language";
    /**
     * Set and get use the same script path on different hosts, so their URLs differ in production
     * but are identical in staging, where both hosts are the staging server.
     */
    public static String MUSIC_SET_USER_LANGUAGE = BASE_DOMAIN + "/webservice/hungama/user/user_lang.php";
    public static String MUSIC_GET_USER_LANGUAGE = BASE_CDN_DOMAIN + "/webservice/hungama/user/user_lang.php";
    /**
     * Genre and tag listings share one URL, as do MUSIC_SIMILAR_SONG and MUSIC_SIMILAR_ALBUM, so a
     * URL comparison cannot tell these pairs apart.
     */
    public static String MUSIC_PLAYLIST_LISTING_GENRE = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/home_v2/playlist_listing";
    public static String MUSIC_PLAYLIST_LISTING_TAG = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/home_v2/playlist_listing";
    public static String MUSIC_ARTIST_DETAILED = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/artist/artist_details";
    public static String MUSIC_ARTIST_BUCKET = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/artist/artist_bucket";
    public static String MUSIC_GET_STORE_API = BASE_DOMAIN + "/webservice/hungama/content/home_v2/getstore";
    public static String MUSIC_USER_RECOMMENDATION = BASE_CDN_DOMAIN + "/webservice/hungama/user/recommendation.php";
    public static String MUSIC_SIMILAR_VIDEO = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/video/similar";
    public static String MUSIC_SIMILAR_SONG = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/music/similar";
    public static String MUSIC_SIMILAR_ALBUM = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/music/similar";
    public static String MUSIC_SIMILAR_PLAYLIST = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/music/similar_playlists";
    public static String MUSIC_VIDEO_PLAYLIST_DETAIL = BASE_CDN_DOMAIN + "/webservice/thirdparty/content/video/video_playlist_details";

    /**
     * A HashSet keeps one copy of equal strings, so the four category URLs and the identical pairs
     * collapse, and the set holds fewer entries than the array lists. Only exact strings match:
     * MUSIC_HOME_SECTION_URL carries a query and is not a member. In staging,
     * MUSIC_SET_USER_LANGUAGE equals MUSIC_GET_USER_LANGUAGE and so matches too.
     */
    public static Set<String> HUNGAMA_API_V2 = new HashSet<String>(Arrays.asList(new String[]{
        AddressConstants.MUSIC_LANGUAGE_LIST,
        AddressConstants.MUSIC_GET_USER_LANGUAGE,
        AddressConstants.MUSIC_CATEGORY_HOME,
        AddressConstants.MUSIC_CATEGORY_RADIO,
        AddressConstants.MUSIC_CATEGORY_VIDEO,
        AddressConstants.MUSIC_CATEGORY_PLAYLIST,
        AddressConstants.MUSIC_VIEW_BUCKET,
        AddressConstants.MUSIC_PLAYLIST_LISTING_GENRE,
        AddressConstants.MUSIC_PLAYLIST_LISTING_TAG,
        AddressConstants.MUSIC_MOOD_RADIO_SONG_LIST,
        AddressConstants.MUSIC_USER_RECOMMENDATION,
        AddressConstants.MUSIC_SIMILAR_VIDEO,
        AddressConstants.MUSIC_SIMILAR_SONG,
        AddressConstants.MUSIC_SIMILAR_ALBUM,
        AddressConstants.MUSIC_SIMILAR_PLAYLIST,
        AddressConstants.MUSIC_VIDEO_PLAYLIST_DETAIL,
    }));

    /**
     * Adds MUSIC_SET_USER_LANGUAGE to part of HUNGAMA_API_V2, leaving out the language list,
     * get-language, recommendation, similar-content and video playlist endpoints.
     */
    public static Set<String> API_NEED_LANGUAGE = new HashSet<String>(Arrays.asList(new String[]{
        AddressConstants.MUSIC_CATEGORY_HOME,
        AddressConstants.MUSIC_CATEGORY_RADIO,
        AddressConstants.MUSIC_CATEGORY_VIDEO,
        AddressConstants.MUSIC_CATEGORY_PLAYLIST,
        AddressConstants.MUSIC_VIEW_BUCKET,
        AddressConstants.MUSIC_PLAYLIST_LISTING_GENRE,
        AddressConstants.MUSIC_PLAYLIST_LISTING_TAG,
        AddressConstants.MUSIC_MOOD_RADIO_SONG_LIST,
        AddressConstants.MUSIC_SET_USER_LANGUAGE,
     }));

}
