/*
 * Declares the string keys under which player preferences are stored, and in the nested
 * DefaultValues class builds a read-only map from those keys to typed default values. The map is
 * built once, when that class is first loaded. Each key string is what lands in the storage
 * table's key column. Each default is a PreferenceObj whose type code fixes how the value is
 * encoded and decoded. Some defaults come from app resources and from the order state manager at
 * load time, so the application context must be ready before DefaultValues is touched. Several
 * keys, such as the shuffle, song language and desktop lyric keys, have no entry in the map.
 */
package com.miui.player.content.preference;

import android.content.res.Resources;
import android.util.ArrayMap;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.vip.OrderStateManager;

import java.util.Collections;
import java.util.Map;

/*package*/interface PreferenceDef {

    /**
     * The string values, not the constant names, are what is persisted and copied from the older
     * shared preference files, so changing a value leaves previously stored data under the old
     * key.
     */
    public static final String PREF_ONE_SHOT = "is_oneshot";
    public static final String PREF_DOWNLOAD_WHILE_PLAYING = "download_while_playing";
    public static final String PREF_FILTER_BY_SIZE = "filter_by_size";
    public static final String PREF_FILTER_BY_DURATION = "filter_by_duration";
    /**
     * The stored key is filter_music_folder whatever the constant is called, and its default is a
     * plain null entry rather than a typed object.
     */
    public static final String PREF_FOLDERS_UNSELECTED = "filter_music_folder";
    public static final String PREF_KEEP_QUIT_LOCATION = "keep_quit_location";
    public static final String PREF_DISPLAY_ALBUM = "display_album";
    public static final String PREF_ANDROID_ALBUM = "android_album";
    public static final String PREF_DOWNLOAD_ALBUM_OTHER = "other_connect_album";
    public static final String PREF_DISPLAY_LYRIC = "display_lyric";
    public static final String PREF_FILTER_BY_SIZE_PROGRESS = "filter_by_size_progress";
    public static final String PREF_FILTER_BY_DURATION_PROGRESS = "filter_by_duration_progress";
    public static final String PREF_SHAKE_DEGREE = "shake_degree";

    public static final String PREF_VIP_REMINDED = "vip_reminded";
    public static final String PREF_VIP_TIME_OUT = "vip_time_out";

    public static final String PREF_PLAY_BIT_RATE = "play_bit_rate";

    public static final String PREF_VIP_BOUGHT = "vip_bought";
    public static final String PREF_VIP_BOUGHT_ACCOUNT = "vip_bought_account";

    public static final String PREF_AGREE_MUSIC_USER_TERM = "agree_music_user_term";

    public static final String PREF_ENABLE_CONNECT_NETWORK_ALERT = "enable_connect_network_alert";

    public static final String PREF_DOWNLOAD_AUTO_AFTER_FAVORITE = "download_auto_after_favorite";  // 收藏歌曲后自动下载
    public static final String PREF_DOWNLOAD_AUTO_HAS_ALERT = "download_auto_has_alert";  // 收藏歌曲后自动下载是否已提示
    public static final String PREF_DOWNLOAD_AUTO_IN_FREE_NETWORK = "download_auto_network_free"; // 收藏歌曲后自动下载,仅在免费网络下
    public static final String PREF_DOWNLOAD_QUALITY = "download_quality_v2"; // 下载质量

    /**
     * Defaults to the INT 30 below; PREF_SET_PLAY_SHUFFLE beside it has no default entry.
     */
    public static final String PREF_SLEEP_AFTER_MINUTES = "sleep_time";
    public static final String PREF_SET_PLAY_SHUFFLE = "set_play_shuffle";

    public static final String PREF_FIRST_ENTER_NOWPLAYING_PAGE = "first_enter_nowplaying_page";

    public static final String PREF_PRIORITY_STORAGE = "priority_storage";
    public static final String PREF_SCAN_RESULT_VERSION = "scan_result_version";

    public static final String PREF_UPDATE_LOCAL_AUDIO_INFO = "update_local_audio_info";
    public static final String PREF_UPDATE_ONLINE_AUDIO_INFO = "update_online_audio_info";

    public static final String PREF_LAST_RECOMMENDS = "last_recommends";
    public static final String PREF_NEW_RECOMMENDS = "new_recommends";
    public static final String PREF_LAST_RECOMMENDS_NOTIFICATION_TIME = "last_recommends_notification_time";
    /**
     * The stored key is exactly first_scan_vomule, and altering the string would orphan saved
     * values.
     */
    public static final String PREF_FIRST_SCAN_VOMULE = "first_scan_vomule";

    public static final String PREF_SCANNED_NEW_AUDIO_COUNT = "scanned_new_audio_count";

    public static final String PREF_HAS_CREATE_PRESET_MUSIC_PLAYLIST = "has_create_preset_music_playlist";
    public static final String PREF_FIRST_ENTER_MY_MUSIC_PAGE = "first_enter_my_music_page";

    public static final String PREF_DISPLAY_PRESET_MUSIC_NOTE_IN_NOTIFICATION =
        "display_preset_music_note_in_notification";

    public static final String PREF_HAS_DISPLAY_PRESET_MUSIC_RED_POINT = "has_display_preset_music_red_point";

    public static final String PREF_FIRST_IN_INDEX = "first_in_index";

    /**
     * This key and PREF_VIP_PERMISSION have no default entry in DefaultValues, so a default lookup
     * finds nothing for them.
     */
    public static final String PREF_SONG_LANGUAGE = "song_language";
    public static final String PREF_ORDERS_STATE = "orders_state";

    public static final String PREF_VIP_PERMISSION = "vip_permission_v1";

    public static final String PREF_SHOW_VIP_UPDATE = "show_vip_update";

    public static final String PREF_REGISTER_IDS = "register_ids";

    public static final String PREF_NOTIFICATION_OPEN = "notification_open";
    public static final String PREF_HEADSET_NOTIFICATION_OPEN = "headset_notification_open";
    public static final String PREF_UPGRADE_INFO_VERSION = "upgrade_info_version";
    public static final String PREF_SELF_UPGRADE_CHECK_LASTIME = "self_upgrade_check_lastime";
    public static final String PREF_SELF_UPGRADE_CHECK_VERSION = "self_upgrade_check_version";
    /**
     * PREF_REMIND_NEW_VERSION is another key with no entry in the defaults map.
     */
    public static final String PREF_REMIND_NEW_VERSION = "remind_new_version";

    public static final String PREF_ENTER_TAB_LOCAL = "enter_tab_local";
    public static final String PREF_ENTER_TAB_ALL = "enter_tab_all";
    public static final String PREF_ENTER_TAB_FAVORITE = "enter_tab_favorite";
    public static final String PREF_HAS_FOREGROUND_UI = "has_foreground_ui"; // 表示ui进程有过前台界面

    public static final String PREF_DISABLE_AD = "disable_ad"; // 应用广告位

    public static final String PREF_LAST_UPDATE_EXP_TIME = "last_update_exp_time";
    public static final String PREF_EXP_RESULT = "exp_result";

    public static final String PREF_NOTIFICATION_SETTING_PLAY = "notification_setting_play";
    public static final String PREF_NOTIFICATION_SETTING_RECOMMEND = "notification_setting_recommend";
    public static final String PREF_FEEDBACK_VERSION = "feedback_version";

    public static final String PREF_AD_RECOMMEND = "ad_recommend";

    public static final String PREF_ONLINE_SWITCH = "online_switch";
    public static final String PREF_HAS_TRANSFORM_ASSOCIATE_ID_ERROR = "has_transform_associate_id_error";

    public static final String PREF_HAS_SYNC = "has_sync";
    /**
     * Unlike the other keys, this value ends in an underscore, and it has no default entry; of
     * this pair, only the first-open key below has one, a LONG 0.
     */
    public static final String PREF_AD_NEW_USER_PROTECTION = "prefix_protection_";
    public static final String PREF_AD_NEW_USER_PROTECTION_FIRST_OPEN = "new_user_protection_first_open";

    public static final String PREF_HAS_SHOW_ONLINE_TAB_BUBBLE_NEW = "has_show_online_tab_bubble_new";

    public static final String PREF_BUBBLE_IMG_URL = "bubble_img_url";
    public static final String PREF_FREE_DOWNLOAD_ICON_ANIM = "free_download_icon_anim"; // 今日限免下载角标动画
    public static final String PREF_ALLOW_MV_METERED_PLAY = "mv_metered_play";
    public static final String PREF_HAS_SHOWN_LANGUAGE_TIP = "has_show_language_tip";

    /**
     * Neither desktop lyric key has a default entry, while the two store-info keys below map to
     * null defaults.
     */
    public static final String PREF_DESKTOP_LYRIC_LOCKED = "desktop_lyric_locked";
    public static final String PREF_DESKTOP_LYRIC_Y = "desktop_lyric_y";
    public static final String PREF_PREVIOUS_STORE_INFO = "previous_store_info";
    public static final String PREF_STORE_INFO = "store_info";

    /*package*/final class DefaultValues {
        /**
         * Unmodifiable view filled once by the static block; some keys map to null instead of a
         * typed null object, so only containsKey tells a null default apart from a missing key.
         */
        static final Map<String, PreferenceObj> sDefaultValues;

        static {
            // Nothing else holds a reference to this map, so the wrapper at the end makes the
            // defaults effectively read-only.
            ArrayMap<String, PreferenceObj> values = new ArrayMap<>();
            // Runs during class initialization: if ApplicationHelper has no context yet this
            // throws, the class fails to initialize, and every later use of DefaultValues fails
            // too.
            Resources res = ApplicationHelper.instance().getContext().getResources();

            // Boolean defaults reuse the two shared instances from PreferenceObj.from(boolean), so
            // they are identical as well as equal.
            values.put(PREF_ONE_SHOT, PreferenceObj.from(false));
            values.put(PREF_DOWNLOAD_WHILE_PLAYING, PreferenceObj.from(false));
            values.put(PREF_FILTER_BY_SIZE, PreferenceObj.from(true));
            values.put(PREF_FILTER_BY_DURATION, PreferenceObj.from(true));
            // A plain null entry carries no type code, unlike nullString() or nullStringSet(), so
            // the default says nothing about how a value for this key is typed.
            values.put(PREF_FOLDERS_UNSELECTED, null);
            values.put(PREF_KEEP_QUIT_LOCATION, PreferenceObj.from(true));
            values.put(PREF_DISPLAY_ALBUM, PreferenceObj.from(true));
            values.put(PREF_ANDROID_ALBUM, PreferenceObj.from(true));
            values.put(PREF_DOWNLOAD_ALBUM_OTHER, PreferenceObj.from(false));
            values.put(PREF_DISPLAY_LYRIC, PreferenceObj.from(true));
            // These three defaults are read from integer resources, so they can vary by resource
            // configuration and stay at whatever was read at class load.
            values.put(PREF_FILTER_BY_SIZE_PROGRESS,
                PreferenceObj.from(res.getInteger(R.integer.filter_by_size_default)));
            values.put(PREF_FILTER_BY_DURATION_PROGRESS,
                PreferenceObj.from(res.getInteger(R.integer.filter_by_duration_default)));
            values.put(PREF_SHAKE_DEGREE, PreferenceObj.from(res.getInteger(R.integer.shake_degree_default)));
            values.put(PREF_VIP_REMINDED, PreferenceObj.from(false));
            values.put(PREF_VIP_TIME_OUT, PreferenceObj.from(false));
            // Stored with INT type; a LONG holding the same number would not equal this default,
            // because PreferenceObj.equals compares type codes first.
            values.put(PREF_PLAY_BIT_RATE, PreferenceObj.from(320));
            values.put(PREF_VIP_BOUGHT, PreferenceObj.from(false));
            values.put(PREF_VIP_BOUGHT_ACCOUNT, null);
            values.put(PREF_ENABLE_CONNECT_NETWORK_ALERT, PreferenceObj.from(true));
            values.put(PREF_AGREE_MUSIC_USER_TERM, PreferenceObj.from(true));
            values.put(PREF_DOWNLOAD_AUTO_AFTER_FAVORITE, PreferenceObj.from(false));
            values.put(PREF_DOWNLOAD_AUTO_HAS_ALERT, PreferenceObj.from(false));
            values.put(PREF_DOWNLOAD_AUTO_IN_FREE_NETWORK, PreferenceObj.from(true));
            values.put(PREF_DOWNLOAD_QUALITY, PreferenceObj.from(-1));
            values.put(PREF_SLEEP_AFTER_MINUTES, PreferenceObj.from(30));
            values.put(PREF_FIRST_ENTER_NOWPLAYING_PAGE, PreferenceObj.from(true));
            values.put(PREF_PRIORITY_STORAGE, PreferenceObj.from(true));
            values.put(PREF_SCAN_RESULT_VERSION, PreferenceObj.from(0));
            values.put(PREF_UPDATE_LOCAL_AUDIO_INFO, PreferenceObj.from(false));
            values.put(PREF_UPDATE_ONLINE_AUDIO_INFO, PreferenceObj.from(false));
            values.put(PREF_LAST_RECOMMENDS, null);
            values.put(PREF_NEW_RECOMMENDS, null);
            values.put(PREF_LAST_RECOMMENDS_NOTIFICATION_TIME, null);
            values.put(PREF_FIRST_SCAN_VOMULE, PreferenceObj.from(true));
            values.put(PREF_SCANNED_NEW_AUDIO_COUNT, PreferenceObj.from(0));
            values.put(PREF_HAS_CREATE_PRESET_MUSIC_PLAYLIST, PreferenceObj.from(false));
            values.put(PREF_FIRST_ENTER_MY_MUSIC_PAGE, PreferenceObj.from(true));
            values.put(PREF_HAS_DISPLAY_PRESET_MUSIC_RED_POINT, PreferenceObj.from(false));
            values.put(PREF_DISPLAY_PRESET_MUSIC_NOTE_IN_NOTIFICATION, PreferenceObj.from(false));
            values.put(PREF_FIRST_IN_INDEX, PreferenceObj.from(0));

            // Computed once from the order manager's current order info via toString, so later
            // order changes do not update this default, and the manager must be usable at class
            // load.
            values.put(PREF_ORDERS_STATE,
                    PreferenceObj.fromString(OrderStateManager.instance().getOrderInfos().toString()));
            values.put(PREF_SHOW_VIP_UPDATE, PreferenceObj.from(true));
            // Uses the shared typed null, so the default still reports STRING_SET as its type
            // while holding no set.
            values.put(PREF_REGISTER_IDS, PreferenceObj.nullStringSet());
            values.put(PREF_NOTIFICATION_OPEN, PreferenceObj.from(true));
            values.put(PREF_HEADSET_NOTIFICATION_OPEN, PreferenceObj.from(true));
            values.put(PREF_UPGRADE_INFO_VERSION, PreferenceObj.from(0));
            // 0L selects the long overload and gives LONG type, whereas entries written as 0 get
            // INT; the two are not interchangeable when decoded or compared.
            values.put(PREF_SELF_UPGRADE_CHECK_LASTIME, PreferenceObj.from(0L));
            values.put(PREF_SELF_UPGRADE_CHECK_VERSION, PreferenceObj.from(0));

            values.put(PREF_ENTER_TAB_LOCAL, PreferenceObj.from(0));
            values.put(PREF_ENTER_TAB_ALL, PreferenceObj.from(0));
            values.put(PREF_ENTER_TAB_FAVORITE, PreferenceObj.from(0));
            values.put(PREF_HAS_FOREGROUND_UI, PreferenceObj.from(false));
            values.put(PREF_DISABLE_AD, PreferenceObj.from(false));
            values.put(PREF_LAST_UPDATE_EXP_TIME, PreferenceObj.from(0L));
            values.put(PREF_EXP_RESULT, null);
            values.put(PREF_NOTIFICATION_SETTING_PLAY, PreferenceObj.from(true));
            values.put(PREF_NOTIFICATION_SETTING_RECOMMEND, PreferenceObj.from(true));
            values.put(PREF_FEEDBACK_VERSION, PreferenceObj.from(0));
            values.put(PREF_AD_RECOMMEND, PreferenceObj.from(true));
            values.put(PREF_ONLINE_SWITCH, PreferenceObj.from(true));
            values.put(PREF_HAS_TRANSFORM_ASSOCIATE_ID_ERROR, PreferenceObj.from(false));
            values.put(PREF_HAS_SYNC, PreferenceObj.from(false));
            values.put(PREF_AD_NEW_USER_PROTECTION_FIRST_OPEN, PreferenceObj.from(0L));
            // Held as a LONG 0 rather than a boolean, so readers of this key must treat it as a
            // number.
            values.put(PREF_HAS_SHOW_ONLINE_TAB_BUBBLE_NEW, PreferenceObj.from(0L));
            // The empty string is a real STRING value, distinct from the shared typed null that
            // fromString(null) returns.
            values.put(PREF_BUBBLE_IMG_URL, PreferenceObj.fromString(""));
            values.put(PREF_FREE_DOWNLOAD_ICON_ANIM, PreferenceObj.from(0L));
            values.put(PREF_ALLOW_MV_METERED_PLAY, PreferenceObj.from(false));
            values.put(PREF_STORE_INFO, null);
            values.put(PREF_HAS_SHOWN_LANGUAGE_TIP, PreferenceObj.from(false));
            values.put(PREF_PREVIOUS_STORE_INFO, null);
            // Wrapping makes put or remove throw UnsupportedOperationException for every user of
            // sDefaultValues.
            sDefaultValues = Collections.unmodifiableMap(values);
        }
    }
}
