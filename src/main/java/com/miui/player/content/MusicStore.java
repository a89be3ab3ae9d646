/*
 * Defines the content-provider contract for playlists, the audio-to-playlist mapping table, a
 * joined member-detail view, play statistics and a primary-color table. It gives each one its
 * table name, cursor MIME type, column names with @Column type metadata, and content Uris. Every
 * Uri here comes from the inherited getUri with internal set to false, so it resolves to the
 * private authority; getItemMoveUri is the one exception and passes its caller's flag through.
 * Playlists also maps reserved ids to reserved names and round-trips a string map through the
 * descript column as JSON.
 */
package com.miui.player.content;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MusicStore extends MusicStoreBase {

    public static String getPathFormat(Uri uri) {
        return uri.getPath().substring(1);
    }

    /**
     * Each row ties one audio, by its global id, to one playlist, and play_order gives its
     * position in that playlist.
     */
    abstract static class PlaylistAudioMap {

        public final static String CONTENT_TYPE = "vnd.miui.cursor.dir/playlist_audio_map";

        public static final String TABLE_NAME = "playlists_audio_map";

        public final static Uri URI_PRIVATE = getUri(TABLE_NAME, false);

        public interface Columns extends BaseColumns {

            /**
             * These two int constants are values, not column names, unlike every String member of
             * this interface.
             */
            public static final int SHOW = 0;

            public static final int DELETE = 1;

            @Column(type = Column.Type.INT)
            public static final String PLAYLIST_ID = "playlist_id";

            @Column(type = Column.Type.INT)
            public static final String PLAY_ORDER = "play_order";

            @Column(type = Column.Type.TEXT)
            public static final String AUDIO_GLOBAL_ID = "audio_global_id";

            /**
             * Per its annotation, this value is a LONG counted in seconds, not milliseconds.
             */
            @Column(timeUnit = Column.TimeUnit.SEC, type = Column.Type.LONG)
            public static final String DATE_MEMBER_ADDED = "date_member_added";

            @Deprecated
            @Column(type = Column.Type.INT)
            public static final String CLOUD_DELETE = "cloud_delete";

            @Column(type = Column.Type.INT)
            public static final String SHOW_OR_DELETE = "show_or_delete";

            @Deprecated
            @Column(type = Column.Type.TEXT)
            public final static String MI_SYNC_AUDIO_ASSET_ID = "mi_sync_audio_asset_id";

            @Column(type = Column.Type.LONG)
            public final static String MI_SYNC_AUDIO_ASSET_SIZE = "mi_sync_audio_asset_size";

            @Deprecated
            @Column(type = Column.Type.TEXT)
            public final static String MI_SYNC_TRACK_ID = "mi_sync_track_id";

            @Deprecated
            @Column(type = Column.Type.INT)
            public final static String MI_SYNC_TRACK_TAG = "mi_sync_track_tag";

            @Deprecated
            @Column(type = Column.Type.INT)
            public final static String MI_SYNC_TRACK_STATE = "mi_sync_track_state";

            /**
             * Marked export=false, unlike the other columns of this interface.
             */
            @Column(export = false, type = Column.Type.TEXT)
            public static final String BAIDU_SYNC_STATE = "sync_state";

            @Column(type = Column.Type.INT)
            public static final String THIRDPARTY_SYNC_TRACK_STATE = "thirdparty_sync_track_state";
        }

        public final static Uri getItemUri(String id) {
            return getUri(TABLE_NAME, false, id);
        }
    }

    abstract static class PlaylistAudioDetail {

        /**
         * Inherits every column of both the map table and the audios table, so one cursor from the
         * detail view can carry membership and track fields together.
         */
        public interface Columns extends PlaylistAudioMap.Columns, MusicStoreBase.Audios.Columns {
            public static final String MI_SYNC_PLAYLIST_STATE = "mi_sync_playlist_state";
            public static final String MI_SYNC_PLAYLIST_ID = "mi_sync_playlist_id";
            public static final String BAIDU_PLAYLIST_SYNC_STATE = "playlist_sync_state";
            public static final String BAIDU_PLAYLIST_CLOUD_ID = "playlist_sync_id";
            public static final String LIST_TYPE = "list_type";
            public static final String BAIDU_TRACK_SYNC_STATE = "track_sync_state";
            public static final String THIRDPARTY_SYNC_PLAYLIST_STATE = "thirdparty_sync_playlist_state";
            public static final String MI_SYNC_PLAYLIST_TAG = "mi_sync_playlist_tag";

            /**
             * Both date columns are referenced through their parent interfaces' constants, so
             * renaming either parent column keeps this list in step.
             */
            public static final String[] HIDDEN_COLUMNS = new String[] {
                    PlaylistAudioMap.Columns.DATE_MEMBER_ADDED, MusicStoreBase.Audios.Columns.DATE_ADDED
            };
        }

        public final static Uri URI_PRIVATE = getUri("playlists_audio_map/detail", false);

        public final static String CONTENT_TYPE = "vnd.miui.cursor.dir/playlist_audio_detail_view";

        public static final String TABLE_NAME = "playlists_audio_detail_view";
    }

    public static abstract class Playlists {

        public final static String CONTENT_TYPE = "vnd.miui.cursor.dir/playlist";

        public static final String TABLE_NAME = "playlists";

        public static final Uri URI_PRIVATE = getUri(TABLE_NAME, false);

        /**
         * Reserved names are wrapped in dollar signs.
         */
        public final static String NAME_FAVORITE_PLAYLIST = "$miui$";
        @Deprecated
        public final static String NAME_KTV_PLAYLIST = "$my_ktv$";
        public final static String NAME_PRESET_MUSIC_PLAYLIST = "$preset_music$";
        @Deprecated
        public final static String NAME_CLOUD_PLAYLIST = "$cloud$";
        public final static String NAME_DOWNLOAD_PLAYLIST = "$download$";

        /**
         * Reserved ids run from 95 to 99, all below ID_NORMAL_BASE (100).
         */
        public final static long ID_FAVORITE = 99L;
        @Deprecated
        public final static long ID_KTV = 98L;
        public final static long ID_PRESET_MUSIC = 97L;
        @Deprecated
        public final static long ID_CLOUD = 95L;
        public final static long ID_DOWNLOAD = 96L;
        public static final long ID_NORMAL_BASE = 100;

        /**
         * Only four reserved ids have a name here: favorite, KTV, download and cloud. For example,
         * 96 returns "$download$", while 97 (ID_PRESET_MUSIC) or any id of 100 or more throws
         * IllegalArgumentException.
         */
        public static String getPlaylistName(long playlistId) {
            if (playlistId == ID_FAVORITE) {
                return NAME_FAVORITE_PLAYLIST;
            } else if (playlistId == ID_KTV) {
                return NAME_KTV_PLAYLIST;
            } else if (playlistId == ID_DOWNLOAD) {
                return NAME_DOWNLOAD_PLAYLIST;
            } else if (playlistId == ID_CLOUD) {
                return NAME_CLOUD_PLAYLIST;
            }
            throw new IllegalArgumentException(
                    "bad playlist id to getPlaylistName, id=" + playlistId);
        }

        public final static Uri getItemUri(String id) {
            return getUri(TABLE_NAME, false, id);
        }

        public interface Columns extends BaseColumns {

            @Column(type = Column.Type.TEXT)
            public static final String NAME = "name";

            @Column(type = Column.Type.TEXT)
            public static final String GLOBAL_ID = "globalId";

            @Column(type = Column.Type.INT)
            public static final String DATE_ADDED = "date_added";

            @Column(type = Column.Type.INT)
            public static final String DATE_MODIFIED = "date_modified";

            @Column(type = Column.Type.INT)
            public static final String DATE_LAST_PLAY = "date_last_play";

            @Column(type = Column.Type.INT)
            public static final String PLAY_COUNT = "play_count";

            @Column(type = Column.Type.TEXT)
            public static final String DESCRIPT = "descript";

            @Column(type = Column.Type.TEXT)
            public static final String ICON_URL = "icon_url";

            @Column(type = Column.Type.INT)
            public static final String MI_SYNC_PLAYLIST_STATE = "mi_sync_playlist_state";

            @Column(type = Column.Type.TEXT)
            public static final String MI_SYNC_PLAYLIST_ID = "mi_sync_playlist_id";

            @Column(export = false, type = Column.Type.TEXT)
            public static final String BAIDU_CLOUD_ID = "cloud_id";

            @Column(export = false, type = Column.Type.TEXT)
            public static final String BAIDU_SYNC_STATE = "sync_state";

            @Column(type = Column.Type.INT)
            public static final String THIRDPARTY_SYNC_PLAYLIST_STATE = "thirdparty_sync_playlist_state";

            @Column(type = Column.Type.INT)
            public static final String LIST_TYPE = "list_type";
            @Column(type = Column.Type.INT)
            public static final String MI_SYNC_PLAYLIST_TAG = "mi_sync_playlist_tag";
        }

        /**
         * Groups the Uris and names used to reach the members of one playlist; the data lives in
         * the map table and its detail view.
         */
        public static class Members {

            public final static Uri URI_ALL = PlaylistAudioMap.URI_PRIVATE;
            public final static Uri URI_ALL_DETAIL = PlaylistAudioDetail.URI_PRIVATE;

            public final static String MEMBER_KEY = "members";
            public final static String DETAIL_TABLE_NAME = PlaylistAudioDetail.TABLE_NAME;

            public final static String TABLE_NAME = PlaylistAudioMap.TABLE_NAME;

            public interface Columns extends PlaylistAudioMap.Columns {
            }

            public interface DetailColumns extends PlaylistAudioDetail.Columns {
            }

            /**
             * This is the bare column name "play_order", so an ORDER BY using it sorts ascending.
             */
            public static final String DEFAULT_SORT_ORDER = Playlists.Members.Columns.PLAY_ORDER;

            public static Uri getUri(String playlistId) {
                return MusicStore.getUri(PlaylistAudioMap.TABLE_NAME, false, playlistId, MEMBER_KEY);
            }

            /**
             * Adds a "detail" segment to the members Uri, so playlist "7" gives
             * .../playlists_audio_map/7/members/detail.
             */
            public static Uri getDetailUri(String playlistId) {
                return MusicStore.getUri(PlaylistAudioMap.TABLE_NAME, false, playlistId, MEMBER_KEY,
                        "detail");
            }

            public static Uri getItemMoveUri(String playlistId, String order, String target,
                    boolean internal) {
                return MusicStore.getUri(PlaylistAudioMap.TABLE_NAME, internal, playlistId, MEMBER_KEY, "move",
                        order, target);
            }

            /**
             * The id is a map-row id, not a playlist id; this returns exactly what
             * PlaylistAudioMap.getItemUri returns.
             */
            public final static Uri getItemUri(String id) {
                return PlaylistAudioMap.getItemUri(id);
            }
        }

        /**
         * A null map gives the empty string. Otherwise the map is serialized as one JSON object,
         * so {k=v} gives {"k":"v"}.
         */
        public static String encodeDescript(Map<String, String> params) {
            if (params == null)
                return "";

            JSONObject tmp = new JSONObject(params);
            return tmp.toString();
        }

        /**
         * Always returns a new ArrayMap, never null; a null or empty string gives an empty map.
         * getString coerces non-string values to text, so a numeric 5 comes back as "5". Malformed
         * JSON is swallowed by the catch, and the method returns whatever entries were copied
         * before the failure.
         */
        public static Map<String, String> decodeDescript(String desc) {
            Map<String, String> out = new ArrayMap<String, String>();
            if (!TextUtils.isEmpty(desc)) {
                try {
                    JSONObject json = new JSONObject(desc);
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        out.put(key, json.getString(key));
                    }
                } catch (JSONException e) {
                }

            }
            return out;
        }

        /**
         * New list types start at LIST_TYPE_BASE + 1, so they run from 1001 to 1021 and stay clear
         * of Old's values of 1 to 7.
         */
        public interface ListType extends PlaylistType {
            int LIST_TYPE_BASE = 1000;
            int TYPE_ONLINE_SEARCH = LIST_TYPE_BASE + 1;
            int TYPE_ONLINE_SEARCH_INSTANT = LIST_TYPE_BASE + 2;
            int TYPE_THIRD_APP = LIST_TYPE_BASE + 3;
            int TYPE_LOCAL_FOLDER = LIST_TYPE_BASE + 4;
            int TYPE_ONLINE_SUGGEST = LIST_TYPE_BASE + 5;
            @Deprecated
            int TYPE_PERSONAL_RADIO = LIST_TYPE_BASE + 6;
            int TYPE_NOWPLAYING = LIST_TYPE_BASE + 7;
            int TYPE_ALL = LIST_TYPE_BASE + 8;
            int TYPE_ALL_GROUP_BY_ARTIST = LIST_TYPE_BASE + 9;
            int TYPE_ALL_GROUP_BY_ALBUM = LIST_TYPE_BASE + 10;
            int TYPE_LOCAL = LIST_TYPE_BASE + 11;
            int TYPE_LOCAL_GROUP_BY_ARTIST = LIST_TYPE_BASE + 12;
            int TYPE_LOCAL_GROUP_BY_ALBUM = LIST_TYPE_BASE + 13;
            int TYPE_FAVORITE_GROUP_BY_ARTIST = LIST_TYPE_BASE + 14;
            int TYPE_FAVORITE_GROUP_BY_ALBUM = LIST_TYPE_BASE + 15;
            int TYPE_PLAY_HISTORY = LIST_TYPE_BASE + 16;
            @Deprecated
            int TYPE_RADAR = LIST_TYPE_BASE + 17;
            int TYPE_LOCAL_SEARCH_SONG = LIST_TYPE_BASE + 18;
            int TYPE_LOCAL_SEARCH_INSTANT_SONG = LIST_TYPE_BASE + 19;
            int TYPE_HISTORY = LIST_TYPE_BASE + 20;
            int TYPE_ONLY_SERVICE_PLAY = LIST_TYPE_BASE + 21;

            interface Old {
                int LIST_TYPE_BASE = 7;
                int PRESET_PLAYLIST = 1;
                int NORMAL_PLAYLIST = 2;
                int ONLINE_BILL = 3;
                int ONLINE_CHANNEL = 4;
                int ONLINE_ALBUM = 5;
                int ONLINE_ARTIST = 6;
            }
        }

        /**
         * Both bounds are exclusive: 150 is online, while 100 and 200 are not. Neither the
         * ListType constants declared here (1001 to 1021) nor Old's values (1 to 7) fall in this
         * range.
         */
        public static boolean isOnlineType(int listType) {
            return listType > 100 && listType < 200;
        }

    }

    /**
     * Plain int codes from 0 to 3.
     */
    public static class MiSyncState {
        public static final int INSERT = 0;

        public static final int DELETE = 1;

        public static final int RENAME = 2;

        public static final int SYNCED = 3;
    }

    public static interface AudioStatistic {
        public static final String TABLE_NAME = "audios_statistic";

        public static final String CONTENT_TYPE = "vnd.miui.cursor.dir/audio_statistic";

        public static final Uri URI_PRIVATE = getUri(TABLE_NAME, false);

        public static interface Columns extends BaseColumns {

            public static final String MEDIA_AUDIO_ID = "media_audio_id";

            public static final String BAIDU_AUDIO_ID = "baidu_audio_id";

            public static final String DATE_LAST_PLAY = "date_last_play";

            public static final String PLAY_COUNT = "play_count";
        }
    }

    /**
     * Each row pairs an image_url text value with a primary_color int.
     */
    public static abstract class PrimaryColor {
        public static final String TABLE_NAME = "primary_color";

        public static final Uri URI = getUri(TABLE_NAME, false);

        public interface Columns extends BaseColumns {
            @Column(type = Column.Type.TEXT)
            public static final String IMAGE_URL = "image_url";

            @Column(type = Column.Type.INT)
            public static final String PRIMARY_COLOR = "primary_color";
        }
    }
}
