/*
 * Supplies the base provider contract: authority strings, a getUri helper that builds content Uris
 * from a table name and path segments, and wrapWith* helpers. Each helper returns a new Uri with
 * one query parameter added: source, group-by, start and limit, exclude-delete, distinct, notify
 * or mime types. Uri is immutable, so each wrapper copies its input through buildUpon, and calls
 * can be chained. Table descriptors hold Uris that are built once in static initializers, along
 * with column names annotated with @Column types. Of all these parameters, only source has a
 * reader shown here, getSources.
 */
package com.miui.player.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.List;

public abstract class MusicStoreBase {
    public static final String AUTHORITY = "com.miui.player";

    public static final String AUTHORITY_CLOUD = "com.miui.player.cloud";

    public static final String AUTHORITY_PRIVATE = "com.miui.player.private";

    public static final String PARAM_MIME_TYPES = "mime_types";

    /**
     * Joins the values of the mime_types parameter in wrapWithMimeType.
     */
    public static final String SEPARATOR_PARAM_MIME_TYPE = ",";

    public interface BaseColumns {

        /**
         * Keeps Android's standard "_id" name and adds LONG type metadata to it.
         */
        @Column(type = Column.Type.LONG)
        public static final String _ID = android.provider.BaseColumns._ID;

    }

    // Source for database operation

    public static final String PARAM_SOURCE = "source";

    /**
     * This is the same string as PARAM_SOURCE, but it names a table column rather than a query
     * parameter.
     */
    public static final String COLUMN_SOURCE = "source";

    /**
     * Reads the "source" query parameter and parses it with Sources.Union.fromString, the reverse
     * of wrapWithSource. getQueryParameter returns only the first value, so if a Uri was wrapped
     * twice, the first list of sources wins.
     */
    public static List<Integer> getSources(Uri uri) {
        return Sources.Union.fromString(uri.getQueryParameter(PARAM_SOURCE)).getAll();
    }

    /**
     * A null array returns the Uri unchanged. An empty array still appends the parameter, with
     * whatever an empty Union renders to. Each call adds another "source" entry rather than
     * replacing an existing one.
     */
    public static Uri wrapWithSource(Uri uri, int... sources) {
        if (sources != null) {
            String sourcesString = new Sources.Union().appendAll(sources).toString();
            return uri.buildUpon().appendQueryParameter(PARAM_SOURCE, sourcesString).build();
        } else {
            return uri;
        }
    }

    // Grouping

    public static final String PARAM_GROUPBY = "groupby";

    public static Uri wrapWithGroupBy(Uri uri, String groupBy) {
        return uri.buildUpon().appendQueryParameter(PARAM_GROUPBY, groupBy).build();
    }

    // Range limiting

    public static final String PARAM_START = "start";

    public static final String PARAM_LIMIT = "limit";

    /**
     * A negative value leaves that parameter off, so -1 means "not set". For example, (uri, 20,
     * 10) adds start=20&limit=10, and (uri, -1, 10) adds only limit=10.
     */
    public static Uri wrapWithPosition(Uri uri, int start, int limit) {
        Uri.Builder builder = uri.buildUpon();
        if (start >= 0) {
            builder.appendQueryParameter(PARAM_START, String.valueOf(start));
        }
        if (limit >= 0) {
            builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit));
        }
        return builder.build();
    }

    // Exclude delete records
    public static final String PARAM_EXCLUDE_DELETE = "exclude_delete";

    /**
     * String.valueOf turns the flag into the literal "true" or "false".
     */
    public static Uri wrapWithExclude(Uri uri, boolean exclude) {
        return uri.buildUpon().appendQueryParameter(PARAM_EXCLUDE_DELETE, String.valueOf(exclude))
                .build();
    }

    // Distinct
    public static final String PARAM_DISTINCT = "distinct";

    public static Uri wrapWithDistinct(Uri uri, String distinct) {
        return uri.buildUpon().appendQueryParameter(PARAM_DISTINCT, distinct).build();
    }

    // Notify
    public static final String PARAM_NOTIFY = "should_notify";

    /**
     * Like wrapWithExclude, this appends the text "true" or "false".
     */
    public static Uri wrapWithNotify(Uri uri, boolean notify) {
        return uri.buildUpon().appendQueryParameter(PARAM_NOTIFY, String.valueOf(notify)).build();
    }

    /**
     * A null or empty array returns the Uri unchanged. Otherwise the entries are joined with
     * commas, so {"audio/mpeg", "audio/flac"} gives mime_types=audio/mpeg,audio/flac
     * (percent-encoded by the builder). A null entry is appended as the text "null".
     */
    public static Uri wrapWithMimeType(Uri uri, String[] mimeTypes) {
        if (mimeTypes != null && mimeTypes.length != 0) {
            StringBuilder mimeTypesParam = new StringBuilder();
            int index = 0;
            for (String mimeType : mimeTypes) {
                // The counter puts a separator before every entry except the first, so the joined
                // string has no leading or trailing comma.
                if (index > 0) {
                    mimeTypesParam.append(SEPARATOR_PARAM_MIME_TYPE);
                }
                mimeTypesParam.append(mimeType);
                index++;
            }
            return uri.buildUpon().appendQueryParameter(PARAM_MIME_TYPES, mimeTypesParam.toString())
                    .build();
        }
        return uri;
    }

    // A true flag selects the public authority, false the private one
    protected static Uri getUri(String table, boolean internal, Object... objects) {
        String authority = internal ? AUTHORITY : AUTHORITY_PRIVATE;
        // Segments are taken as already encoded, so a slash inside the table name or a segment
        // splits it into several path segments instead of being escaped.
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority).appendEncodedPath(table);
        // With no varargs given, objects is an empty array; it is null only when a caller passes
        // null explicitly. Each element's toString is used, so a null element throws.
        if (objects != null) {
            for (Object obj : objects) {
                builder.appendEncodedPath(obj.toString());
            }
        }
        return builder.build();
    }

    public static abstract class Audios {
        public static final String TABLE_NAME = "audios";

        /**
         * URI1 uses the public authority, while URI_PRIVATE names the same table under the private
         * one.
         */
        public final static Uri URI1 = getUri(TABLE_NAME, true);

        public final static Uri URI_PRIVATE = getUri(TABLE_NAME, false);

        public final static Uri getItemUri(int source, String onlineId, boolean internal) {
            Uri uri = getUri(TABLE_NAME, internal, onlineId);
            return source != 0 ? wrapWithSource(uri, source) : uri;
        }

        public interface Columns extends BaseColumns {

            @Column(type = Column.Type.TEXT)
            public static final String TITLE = "title";

            @Column(type = Column.Type.TEXT)
            public static final String TITLE_SORT_KEY = "title_sort_key";

            @Column(type = Column.Type.TEXT)
            public static final String ALBUM = "album";

            @Column(type = Column.Type.TEXT)
            public static final String ALBUM_SORT_KEY = "album_sort_key";

            /**
             * The Java name differs from the stored column, which is "track".
             */
            @Column(type = Column.Type.INT)
            public static final String ALBUM_NO = "track";

            @Column(type = Column.Type.TEXT)
            public static final String AUDIO_ID = "audio_id";

            @Column(type = Column.Type.TEXT)
            public static final String ALBUM_ID = "album_id";

            @Column(type = Column.Type.TEXT)
            public static final String ALBUM_ART = "album_art";

            @Column(type = Column.Type.TEXT)
            public static final String ARTIST = "artist";

            @Column(type = Column.Type.TEXT)
            public static final String ARTIST_SORT_KEY = "artist_sort_key";

            @Column(type = Column.Type.TEXT)
            public static final String ARTIST_ID = "artist_id";

            @Column(type = Column.Type.INT)
            public static final String DURATION = "duration";

            /**
             * Reuses the platform's OpenableColumns size column name instead of defining a new
             * string.
             */
            @Column(type = Column.Type.LONG)
            public static final String SIZE = OpenableColumns.SIZE;

            @Column(type = Column.Type.TEXT)
            public static final String DATA = "_data";

            @Column(type = Column.Type.TEXT)
            public static final String BITRATES = "bitrates";

            @Column(type = Column.Type.TEXT)
            public static final String GLOBAL_ID = "global_id";

            @Column(type = Column.Type.TEXT)
            public static final String LYRIC_URL = "lyric_url";

            @Column(type = Column.Type.TEXT)
            public static final String EXCLUSIVITY = "exclusivity";

            @Column(type = Column.Type.TEXT)
            public static final String ONLINE_ID = "online_id";

            @Column(type = Column.Type.TEXT)
            public static final String ONLINE_ALBUM_ID = "online_album_id";

            @Column(type = Column.Type.TEXT)
            public static final String ONLINE_ARTIST_ID = "online_artist_id";

            @Column(type = Column.Type.INT)
            public static final String ONLINE_SOURCE = "online_source";

            @Column(timeUnit = Column.TimeUnit.SEC, type = Column.Type.LONG)
            public static final String DATE_ADDED = "date_added";

            @Column(type = Column.Type.DOUBLE)
            public static final String PRICE = "price";

            @Column(type = Column.Type.INT)
            public static final String SOURCE = "source";

            @Column(type = Column.Type.INT)
            public static final String HIDE_ALBUM = "hide_album";

            @Column(type = Column.Type.INT)
            public static final String HIDE_LYRIC = "hide_lyric";
        }

        /**
         * These are string values for the exclusivity column, not column names.
         */
        public static final class Exclusivity {
            public static final String NORMAL = "Normal";

            public static final String FREE = "Free";

            public static final String PURCHASE = "Purchase";

            public static final String ALAKA = "ALAKA";

        }
    }

    public static abstract class MusicClause {

        public static final String TABLE_NAME = "music_clause";

        /**
         * Unlike most tables in these two classes, this one is reached through the public
         * authority.
         */
        public final static Uri URI = getUri(TABLE_NAME, true);

        /**
         * A key name, not one of the Columns; this table's Columns interface does not include it.
         */
        public static final String KEY_AGREE_FOREVER = "key_agree_forever";

        public interface Columns extends BaseColumns {

            public static final String CLAUSE_TITLE = "clause_title";

            public static final String CLAUSE_CONTENT = "clause_content";

            public static final String NEED_ALERT = "need_alert";
        }
    }

    @Deprecated
    public static abstract class CloudAudios {

        public static final String TABLE_NAME = "cloud_audios";

        /**
         * The table is reached through the private authority, and item Uris append the online id
         * as a raw segment.
         */
        public final static Uri URI = getUri(TABLE_NAME, false);

        public final static Uri getItemUri(String onlineId) {
            return getUri(TABLE_NAME, false, onlineId);
        }

        public interface Columns extends BaseColumns {
            @Column(type = Column.Type.TEXT)
            public static final String DATA = "_data";

            /**
             * Typed LONG here, while Audios declares its duration column as INT.
             */
            @Column(type = Column.Type.LONG)
            public static final String DURATION = "duration";

            @Column(type = Column.Type.TEXT)
            public static final String ALBUM = "album";

            @Column(type = Column.Type.TEXT)
            public static final String ARTIST = "artist";

            @Column(type = Column.Type.TEXT)
            public static final String TITLE = "title";

            @Column(type = Column.Type.TEXT)
            public static final String BITRATES = "bitrates";

            @Column(type = Column.Type.TEXT)
            public static final String ONLINE_ID = "online_id";

            @Column(type = Column.Type.TEXT)
            public static final String ONLINE_ALBUM_ID = "online_album_id";

            @Column(type = Column.Type.TEXT)
            public static final String ONLINE_ARTIST_ID = "online_artist_id";

            @Column(timeUnit = Column.TimeUnit.SEC, type = Column.Type.LONG)
            public static final String DATE_ADDED = "date_added";

            @Column(type = Column.Type.TEXT)
            public final static String MI_SYNC_AUDIO_ASSET_ID = "mi_sync_audio_asset_id";

            @Column(type = Column.Type.LONG)
            public final static String MI_SYNC_AUDIO_ASSET_SIZE = "mi_sync_audio_asset_size";

            @Column(type = Column.Type.TEXT)
            public final static String MI_SYNC_TRACK_ID = "mi_sync_track_id";
        }
    }

    /**
     * Exposes two Uris: the plain history table and a separate history_detail path.
     */
    public static abstract class PlayHistory {

        public static abstract interface Columns extends BaseColumns {

            @Column(type = Column.Type.TEXT)
            public static final String GLOBAL_ID = "global_id";

            /**
             * Per its annotation, this value is counted in seconds.
             */
            @Column(timeUnit = Column.TimeUnit.SEC, type = Column.Type.LONG)
            public static final String DATE_ADDED = "date_added";

            @Column(type = Column.Type.INT)
            public static final String PLAY_COUNT = "play_count";

        }

        public static final String TABLE_NAME = "play_history";

        public static final String TABLE_NAME_AUDIO_DETAIL = "history_detail";

        public static final Uri URI = getUri(TABLE_NAME, false);

        public static final Uri URI_AUDIO_DETAIL = getUri(TABLE_NAME_AUDIO_DETAIL, false);

    }

    public static abstract class Folders {

        public static abstract interface Columns extends BaseColumns {
            @Column(type = Column.Type.TEXT)
            public static final String DATA = "_data";
            @Column(type = Column.Type.LONG)
            public static final String DATE_MODIFIED = "date_modified";
        }

        public static final String TABLE_NAME = "folders";

        public static final Uri URI = getUri(TABLE_NAME, false);

        /**
         * The path is appended unescaped, so any slashes in a filesystem path become further Uri
         * path segments.
         */
        public final static Uri getItemUri(final String path) {
            return getUri(TABLE_NAME, false, path);
        }
    }

    public static abstract class ScannedAudios {
        public static final String TABLE_NAME = "scanned_audios";

        public final static Uri URI = getUri(TABLE_NAME, false);

        /**
         * As in Folders, the path is appended as-is, and its slashes become path separators.
         */
        public final static Uri getItemUri(String path) {
            return getUri(TABLE_NAME, false, path);
        }

        public interface Columns extends BaseColumns {
            @Column(type = Column.Type.TEXT)
            public static final String TITLE = "title";

            @Column(type = Column.Type.TEXT)
            public static final String ALBUM = "album";

            @Column(type = Column.Type.INT)
            public static final String ALBUM_NO = "track";

            @Column(type = Column.Type.TEXT)
            public static final String ALBUM_ID = "album_id";

            @Column(type = Column.Type.TEXT)
            public static final String ARTIST = "artist";

            @Column(type = Column.Type.TEXT)
            public static final String ARTIST_ID = "artist_id";

            @Column(type = Column.Type.LONG)
            public static final String DURATION = "duration";

            @Column(type = Column.Type.LONG)
            public static final String SIZE = OpenableColumns.SIZE;

            @Column(type = Column.Type.TEXT)
            public static final String DATA = "_data";

            @Column(type = Column.Type.TEXT)
            public static final String BITRATES = "bitrates";

            @Column(type = Column.Type.TEXT)
            public static final String ONLINE_ID = "online_id";

            @Column(type = Column.Type.TEXT)
            public static final String ONLINE_ALBUM_ID = "online_album_id";

            @Column(type = Column.Type.TEXT)
            public static final String ONLINE_ARTIST_ID = "online_artist_id";

            @Column(type = Column.Type.INT)
            public static final String ONLINE_SOURCE = "online_source";

            /**
             * Per its annotation, this value is counted in seconds.
             */
            @Column(timeUnit = Column.TimeUnit.SEC, type = Column.Type.LONG)
            public static final String DATE_ADDED = "date_added";

            @Column(type = Column.Type.LONG)
            public static final String DATE_MODIFIED = "date_modified";

            /**
             * Typed LONG, not INT like the other flag-like columns in this interface.
             */
            @Column(type = Column.Type.LONG)
            public static final String ASSOCIATED = "associated";

            @Column(type = Column.Type.INT)
            public static final String HIDE_LYRIC = "hide_lyric";

            @Column(type = Column.Type.INT)
            public static final String HIDE_ALBUM = "hide_album";

            @Column(type = Column.Type.INT)
            public static final String MANUAL_MODIFY_ID3 = "manual_modify_id3";

            @Column(type = Column.Type.INT)
            public static final String RECOGNIZE_STATE = "recognize_state";

            @Column(type = Column.Type.LONG)
            public static final String RECOGNIZE_DATE = "recognize_date";
        }
    }
}
