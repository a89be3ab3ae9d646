/*
 * Exposes the app's private music database through a content provider, mapping each Uri pattern to
 * a table or view and turning its path segments into SQL conditions. query builds its own
 * SQLiteQueryBuilder per match, while delete and update share getTableAndWhere, which fills a
 * pooled out-parameter holder. Inserts go through insertInternal, and a playlist move Uri is
 * routed to movePlaylistEntry. Every path uses one lazily opened writable database, so bulkInsert
 * and applyBatch can wrap the per-item calls in a single transaction. Writes notify observers
 * unless the Uri opts out, and any operation slower than five seconds is reported with a stack
 * trace.
 */
package com.miui.player.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.music.util.LocaleSortUtils;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Pools;

import java.util.ArrayList;
import java.util.List;

public class MusicPrivateProvider extends ContentProvider {
    /**
     * SQL fragments that query appends to drop rows whose sync state column equals 1; they apply
     * unless the Uri carries exclude_delete set to a value other than "true".
     */
    private static final String EXCLUDE_DELETE_PLAYLIST = "thirdparty_sync_playlist_state!=1";
    private static final String EXCLUDE_DELETE_TRACK = "thirdparty_sync_track_state!=1";

    /**
     * Match codes returned by URI_MATCHER; query, getTableAndWhere, insertInternal and update
     * switch on them to choose a table and a condition.
     */
    private static final int PLAYLIST = 100;
    private static final int PLAYLIST_ID = 101;

    private static final int AUDIO = 200;
    private static final int AUDIO_ID = 201;

    private static final int ALL_MEMBER = 300;
    private static final int ALL_MEMBER_ID = 301;
    private static final int PLAYLIST_MEMBER = 402;
    private static final int PLAYLIST_MEMBER_AUDIO = 403;

    // detail view, combine playlists_audio_map with audios
    private static final int ALL_MEMBER_DETAIL = 400;
    private static final int ALL_MEMBER_DETAIL_ID = 401;
    private static final int PLAYLIST_MEMBER_DETAIL = 404;
    private static final int PLAYLIST_MEMBER_DETAIL_AUDIO = 405;

    private static final int PLAYLIST_MEMBER_MOVE = 406;

    private static final int SCANNED_AUDIO = 500;
    private static final int SCANNED_AUDIO_ID = 501;

    private static final int FOLDER = 600;
    private static final int FOLDER_ID = 601;

    private static final int CLOUD_AUDIO = 700;
    private static final int CLOUD_AUDIO_ID = 701;

    private static final int PLAY_HISTORY = 800;
    private static final int PLAY_HISTORY_AUDIO_DETAIL = 801;

    private static final int PRIMARY_COLOR = 900;

    /**
     * Unmatched Uris yield NO_MATCH, which falls to the default branch of each switch and throws.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Patterns are derived from MusicStore Uris with "#" placeholders, which UriMatcher
        // matches against a numeric path segment, and "*", which matches any segment text.
        final String authority = "com.miui.player.private";
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStore.Playlists.URI_PRIVATE), PLAYLIST);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStore.Playlists.getItemUri("#")), PLAYLIST_ID);

        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.Audios.URI_PRIVATE), AUDIO);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.Audios.getItemUri(0, "*", false)), AUDIO_ID);

        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStore.Playlists.Members.URI_ALL), ALL_MEMBER);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStore.Playlists.Members.getItemUri("#")), ALL_MEMBER_ID);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStore.Playlists.Members.URI_ALL_DETAIL), ALL_MEMBER_DETAIL);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStore.Playlists.Members.getUri("#")), PLAYLIST_MEMBER);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStore.Playlists.Members.getDetailUri("#")), PLAYLIST_MEMBER_DETAIL);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStore.Playlists.Members.getItemMoveUri("#", "#", "#", false)), PLAYLIST_MEMBER_MOVE);

        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.ScannedAudios.URI), SCANNED_AUDIO);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.ScannedAudios.getItemUri("#")), SCANNED_AUDIO_ID);

        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.Folders.URI), FOLDER);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.Folders.getItemUri("#")), FOLDER_ID);

        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.CloudAudios.URI), CLOUD_AUDIO);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.CloudAudios.getItemUri("#")), CLOUD_AUDIO_ID);

        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.PlayHistory.URI), PLAY_HISTORY);
        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStoreBase.PlayHistory.URI_AUDIO_DETAIL), PLAY_HISTORY_AUDIO_DETAIL);

        URI_MATCHER.addURI(authority, MusicStore.getPathFormat(MusicStore.PrimaryColor.URI), PRIMARY_COLOR);
    }

    /**
     * Created in onCreate; the database it opens is cached in mWritableDatabase and shared by
     * every operation.
     */
    MusicDBHelper mDatabaseHelper;
    SQLiteDatabase mWritableDatabase;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself is opened on first use by
        // getWritableDatabase.
        mDatabaseHelper = new MusicDBHelper(getContext());
        return true;
    }

    /**
     * Synchronized so concurrent binder calls open the database only once and then share the same
     * instance. It returns null only while the helper is missing, and every caller treats that as
     * "do nothing" (null or 0).
     */
    private synchronized SQLiteDatabase getWritableDatabase() {
        if (mWritableDatabase == null) {
            if (mDatabaseHelper == null) {
                return null;
            } else {
                mWritableDatabase = mDatabaseHelper.getWritableDatabase();
            }
        }
        return mWritableDatabase;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any Uri.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Start time feeds postDBOperation so slow queries can be reported.
        long startTime = SystemClock.uptimeMillis();
        final int match = URI_MATCHER.match(uri);
        SQLiteDatabase database = getWritableDatabase();
        if (database == null) {
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Optional Uri query parameters become the LIMIT and GROUP BY clauses; distinct is turned
        // on by the parameter's mere presence, whatever its value.
        String limit = uri.getQueryParameter("limit");
        String groupby = uri.getQueryParameter("groupby");
        String distinct = uri.getQueryParameter("distinct");
        if (distinct != null) {
            qb.setDistinct(true);
        }

        // Soft-deleted rows are hidden by default. Boolean.valueOf treats only "true" (any case)
        // as true, so exclude_delete=false or any other non-empty value, such as "no", shows them.
        String excludeDelete = uri.getQueryParameter("exclude_delete");
        boolean doExclude = true;
        if (!TextUtils.isEmpty(excludeDelete)) {
            doExclude = Boolean.valueOf(excludeDelete);
        }
        switch (match) {
            case PLAYLIST:
                qb.setTables("playlists");
                if (doExclude) {
                    qb.appendWhere(EXCLUDE_DELETE_PLAYLIST);
                }
                break;
            case PLAYLIST_ID:
                qb.setTables("playlists");
                // Segment 1 is the numeric id matched by "#". appendWhere concatenates raw text,
                // so the explicit " AND " below is required between the id test and the exclude
                // fragment.
                qb.appendWhere("_id = " + uri.getPathSegments().get(1));
                if (doExclude) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere(EXCLUDE_DELETE_PLAYLIST);
                }
                break;
            case AUDIO:
                qb.setTables("audios");
                break;
            case AUDIO_ID:
                qb.setTables("audios");
                // getGlobalId combines the path id with the Uri's single source; the result is
                // quoted with sqlEscapeString because global ids are text.
                qb.appendWhere("global_id = " + DatabaseUtils.sqlEscapeString(getGlobalId(uri, 1)));
                break;
            case ALL_MEMBER:
                qb.setTables("playlists_audio_map");
                if (doExclude) {
                    qb.appendWhere(EXCLUDE_DELETE_TRACK);
                }
                break;
            case ALL_MEMBER_ID:
                qb.setTables("playlists_audio_map");
                qb.appendWhere("_id = " + uri.getPathSegments().get(1));
                if (doExclude) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere(EXCLUDE_DELETE_TRACK);
                }
                break;
            case ALL_MEMBER_DETAIL:
                qb.setTables("playlists_audio_detail_view");
                if (doExclude) {
                    qb.appendWhere(EXCLUDE_DELETE_TRACK);
                }
                break;
            case ALL_MEMBER_DETAIL_ID:
                qb.setTables("playlists_audio_detail_view");
                qb.appendWhere("_id = " + uri.getPathSegments().get(1));
                if (doExclude) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere(EXCLUDE_DELETE_TRACK);
                }
                break;
            case PLAYLIST_MEMBER: // $uri/#
                qb.setTables("playlists_audio_map");
                qb.appendWhere("playlist_id = " + uri.getPathSegments().get(1));
                if (doExclude) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere(EXCLUDE_DELETE_TRACK);
                }
                break;
            case PLAYLIST_MEMBER_AUDIO: // $uri/#/$id
                qb.setTables("playlists_audio_map");
                qb.appendWhere("playlist_id = " + uri.getPathSegments().get(1));
                qb.appendWhere(" AND ");
                // Segment 2 is the audio global id, quoted as a string literal.
                qb.appendWhere("audio_global_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
                if (doExclude) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere(EXCLUDE_DELETE_TRACK);
                }
                break;
            case PLAYLIST_MEMBER_DETAIL: // $uri/#
                qb.setTables("playlists_audio_detail_view");
                qb.appendWhere("playlist_id = " + uri.getPathSegments().get(1));
                if (doExclude) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere(EXCLUDE_DELETE_TRACK);
                }
                break;
            case PLAYLIST_MEMBER_DETAIL_AUDIO: // $uri/#/$id
                qb.setTables("playlists_audio_detail_view");
                qb.appendWhere("playlist_id = " + uri.getPathSegments().get(1));
                qb.appendWhere(" AND ");
                qb.appendWhere("global_id = " + DatabaseUtils.sqlEscapeString(getGlobalId(uri, 2)));
                if (doExclude) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere(EXCLUDE_DELETE_TRACK);
                }
                break;
            case SCANNED_AUDIO:
                qb.setTables("scanned_audios");
                break;
            case SCANNED_AUDIO_ID:
                qb.setTables("scanned_audios");
                qb.appendWhere("_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                break;
            case FOLDER:
                qb.setTables("folders");
                break;
            case FOLDER_ID:
                qb.setTables("folders");
                qb.appendWhere("_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                break;
            case CLOUD_AUDIO:
                qb.setTables("cloud_audios");
                break;
            case CLOUD_AUDIO_ID:
                qb.setTables("cloud_audios");
                qb.appendWhere("_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                break;
            case PLAY_HISTORY:
                qb.setTables("play_history");
                break;
            case PLAY_HISTORY_AUDIO_DETAIL:
                // No ON clause is added here, so the join condition has to come from the caller's
                // selection.
                qb.setTables("audios INNER JOIN play_history");
                break;
            case PRIMARY_COLOR:
                qb.setTables("primary_color");
                break;
            default:
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }
        // SQLiteQueryBuilder combines the appended where text with the caller's selection, so both
        // restrict the result.
        Cursor ret = qb.query(database, projection, selection, selectionArgs, groupby, null, sortOrder, limit);

        if (null != ret) {
            // Registering the request Uri lets observers of notifyChange on that Uri see that the
            // cursor's data changed.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        postDBOperation(getContext(), "query", SystemClock.uptimeMillis() - startTime);
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long startTime = SystemClock.uptimeMillis();
        // A single row is wrapped in an array so it shares the loop in insertInternal; observers
        // are notified only when a row was actually inserted.
        Uri result = insertInternal(uri, new ContentValues[]{initialValues});
        if (result != null) {
            notifyUriChanged(getContext(), uri);
        }
        postDBOperation(getContext(), "insert", SystemClock.uptimeMillis() - startTime);
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] initialValues) {
        long startTime = SystemClock.uptimeMillis();
        int numInserted;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return 0;
        }
        db.beginTransaction();
        try {
            numInserted = 0;
            // Rows that fail or are null are skipped and not counted. An unsupported Uri throws
            // out of the loop, and the transaction then ends without being marked successful, so
            // nothing is kept.
            for (ContentValues v : initialValues) {
                if (insertInternal(uri, new ContentValues[]{v}) != null) {
                    numInserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies once for the whole batch, even if no row was inserted.
        notifyUriChanged(getContext(), uri);
        postDBOperation(getContext(), "bulk_insert", SystemClock.uptimeMillis() - startTime);
        return numInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long startTime = SystemClock.uptimeMillis();
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return 0;
        }
        int count = 0;
        // The holder comes from a shared pool and must go back in the finally block, whatever
        // getTableAndWhere throws.
        GetTableAndWhereOutParameter out = sGetTableAndWhereParamPool.acquire();
        try {
            getTableAndWhere(uri, match, selection, out);
            // A null out.where, when neither the Uri nor the caller restricts rows, deletes every
            // row of the table.
            count = db.delete(out.table, out.where, selectionArgs);
            if (count > 0) {
                notifyUriChanged(getContext(), uri);
            }
        } finally {
            sGetTableAndWhereParamPool.release(out);
        }
        postDBOperation(getContext(), "delete", SystemClock.uptimeMillis() - startTime);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection,
                      String[] selectionArgs) {
        long startTime = SystemClock.uptimeMillis();
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return 0;
        }
        int count = 0;
        boolean done = false;
        // Only the playlist move Uri gets special handling; every other match falls through to the
        // generic table update below.
        switch (match) {
            case PLAYLIST_MEMBER_MOVE: {
                // Segments 1, 4 and 5 hold the playlist id and the from and to positions. A
                // non-numeric value throws NumberFormatException.
                List<String> paths = uri.getPathSegments();
                long playlistId = Long.valueOf(paths.get(1));
                int from = Integer.valueOf(paths.get(4));
                int to = Integer.valueOf(paths.get(5));
                count = movePlaylistEntry(db, playlistId, from, to);
                done = true;
                break;
            }
        }
        if (!done) {
            GetTableAndWhereOutParameter out = sGetTableAndWhereParamPool.acquire();
            try {
                getTableAndWhere(uri, match, selection, out);
                // initialValues are written as given; for the move case they are ignored, because
                // moveItem sends an empty set.
                count = db.update(out.table, initialValues, out.where, selectionArgs);
            } finally {
                sGetTableAndWhereParamPool.release(out);
            }
        }

        if (count > 0) {
            notifyUriChanged(getContext(), uri);
        }
        postDBOperation(getContext(), "update", SystemClock.uptimeMillis() - startTime);
        return count;
    }

    /**
     * Notification is on by default. should_notify suppresses it only when present and not "true"
     * in any case; for example "false" or "0" stops it.
     */
    private void notifyUriChanged(Context context, Uri uri) {
        String notify = uri.getQueryParameter("should_notify");
        if (TextUtils.isEmpty(notify) || Boolean.valueOf(notify)) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Wraps the base implementation, which applies each operation through this provider's insert,
     * update and delete. Those calls reuse the cached database, so the whole batch commits or
     * rolls back as one transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        long startTime = SystemClock.uptimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return null;
        }
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            // Timing is recorded in finally, so a failing batch is measured as well.
            postDBOperation(getContext(), "db_operation", SystemClock.uptimeMillis() - startTime);
        }
    }

    /**
     * Requires exactly one source in the Uri: zero or several throw IllegalArgumentException. The
     * chosen path segment and that source are then combined by GlobalIds.toGlobalId.
     */
    private String getGlobalId(Uri uri, int idPathSegmentIndex) {
        List<Integer> sources = MusicStore.getSources(uri);
        if (sources.size() != 1) {
            throw new IllegalArgumentException("Source of uri != 1, uri=" + uri);
        }
        return GlobalIds.toGlobalId(uri.getPathSegments().get(idPathSegmentIndex), sources.get(0));
    }

    /**
     * Inserts every non-null entry into the table chosen by the Uri and returns the Uri of the
     * last row that succeeded, or null when none did.
     */
    private Uri insertInternal(Uri uri, ContentValues[] initialValues) {
        Uri newUri = null;

        int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return null;
        }
        long rowId;
        switch (match) {
            case PLAYLIST: {
                for (ContentValues v : initialValues) {
                    if (v == null) {
                        continue;
                    }
                    // Values are copied so the extra columns added here never change the caller's
                    // object.
                    ContentValues values = new ContentValues(v);
                    // Both dates are overwritten in seconds since the epoch, even if the caller
                    // supplied them.
                    long now = System.currentTimeMillis() / 1000;
                    values.put("date_added", now);
                    values.put("date_modified", now);
                    rowId = db.insert("playlists", null, values);
                    // SQLiteDatabase.insert returns -1 on failure, so only positive row ids
                    // produce a result Uri.
                    if (rowId > 0) {
                        newUri = ContentUris.withAppendedId(uri, rowId);
                    }
                }
                break;
            }
            case AUDIO: {
                final long now = System.currentTimeMillis() / 1000;
                for (ContentValues v : initialValues) {
                    if (v == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues(v);
                    // Sort keys are computed from the title, artist and album and always replace
                    // any supplied sort keys.
                    values.put("title_sort_key", LocaleSortUtils.getSortKey(v.getAsString("title")));
                    values.put("artist_sort_key", LocaleSortUtils.getSortKey(v.getAsString("artist")));
                    values.put("album_sort_key", LocaleSortUtils.getSortKey(v.getAsString("album")));
                    // A caller-supplied date_added is kept; one shared timestamp fills the gaps
                    // for all values passed to this call.
                    if (!values.containsKey("date_added")) {
                        values.put("date_added", now);
                    }
                    rowId = db.insert("audios", null, values);
                    if (rowId > 0) {
                        newUri = ContentUris.withAppendedId(MusicStore.Playlists.Members.URI_ALL, rowId);
                    }
                }
                break;
            }

            case PLAYLIST_MEMBER: {
                final long now = System.currentTimeMillis() / 1000;
                for (ContentValues v : initialValues) {
                    if (v == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues(v);
                    // The playlist id from path segment 1 replaces any playlist_id in the values,
                    // and date_member_added is always set to one shared time for the call.
                    values.put("playlist_id", uri.getPathSegments().get(1));
                    values.put("date_member_added", now);
                    rowId = db.insert("playlists_audio_map", null, values);
                    if (rowId > 0) {
                        newUri = ContentUris.withAppendedId(MusicStore.Playlists.Members.URI_ALL, rowId);
                    }
                }
                break;
            }
            case PLAY_HISTORY: {
                for (ContentValues v : initialValues) {
                    if (v == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues(v);
                    rowId = db.insert("play_history", null, values);
                    if (rowId > 0) {
                        newUri = ContentUris.withAppendedId(MusicStoreBase.PlayHistory.URI, rowId);
                    }
                }
                break;
            }
            case SCANNED_AUDIO: {
                final long now = System.currentTimeMillis() / 1000;
                for (ContentValues v : initialValues) {
                    if (v == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues(v);
                    if (!values.containsKey("date_added")) {
                        values.put("date_added", now);
                    }
                    rowId = db.insert("scanned_audios", null, values);
                    if (rowId > 0) {
                        newUri = ContentUris.withAppendedId(MusicStoreBase.ScannedAudios.URI, rowId);
                    }
                }
                break;
            }
            case FOLDER:
                for (ContentValues v : initialValues) {
                    if (v == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues(v);
                    rowId = db.insert("folders", null, values);
                    if (rowId > 0) {
                        newUri = ContentUris.withAppendedId(MusicStoreBase.Folders.URI, rowId);
                    }
                }
                break;

            case CLOUD_AUDIO:
                for (ContentValues v : initialValues) {
                    if (v == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues(v);
                    if (!values.containsKey("date_added")) {
                        // Unlike the other branches, the default timestamp is taken per row, so
                        // rows in one call may differ by a second.
                        values.put("date_added", System.currentTimeMillis() / 1000);
                    }
                    rowId = db.insert("cloud_audios", null, values);
                    if (rowId > 0) {
                        newUri = ContentUris.withAppendedId(MusicStoreBase.CloudAudios.URI, rowId);
                    }
                }
                break;

            case PRIMARY_COLOR:
                for (ContentValues v : initialValues) {
                    if (v == null) {
                        continue;
                    }
                    rowId = db.insert("primary_color", null, new ContentValues(v));
                    if (rowId > 0) {
                        newUri = ContentUris.withAppendedId(MusicStore.PrimaryColor.URI, rowId);
                    }
                }
                break;

            default:
                // Any match without an insert branch, including the id and detail Uris, is
                // rejected here.
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        return newUri;
    }

    /**
     * Reuses holders across delete and update; up to four are kept. createObject builds a fresh
     * one when needed, and release clears both fields so no table or condition carries over to the
     * next user.
     */
    static final Pools.Pool<GetTableAndWhereOutParameter> sGetTableAndWhereParamPool =
            new Pools.SynchronizedPool<GetTableAndWhereOutParameter>(4) {
                @Override
                public GetTableAndWhereOutParameter createObject() {
                    return new GetTableAndWhereOutParameter();
                }

                @Override
                public boolean release(GetTableAndWhereOutParameter instance) {
                    instance.table = null;
                    instance.where = null;
                    return super.release(instance);
                }
            };

    /**
     * Out-parameter filled by getTableAndWhere with the target table and the final where clause.
     */
    static final class GetTableAndWhereOutParameter {
        public String table;
        public String where;
    }

    /**
     * Chooses the table and a Uri-derived condition for delete and update. The Uri-derived
     * condition is then merged with the caller's selection.
     */
    private void getTableAndWhere(Uri uri, int match, String where, GetTableAndWhereOutParameter out) {
        String table = null;

        String whereClause = null;
        switch (match) {
            case PLAYLIST:
                table = "playlists";
                break;
            case PLAYLIST_ID:
                table = "playlists";
                // The path id is inserted unquoted; it is numeric because "#" in the matcher only
                // matches digits.
                whereClause = "_id = " + uri.getPathSegments().get(1);
                break;
            case AUDIO:
                table = "audios";
                break;
            case AUDIO_ID:
                table = "audios";
                whereClause = "global_id = " + DatabaseUtils.sqlEscapeString(getGlobalId(uri, 1));
                break;
            case ALL_MEMBER:
                table = "playlists_audio_map";
                break;
            case ALL_MEMBER_ID:
                table = "playlists_audio_map";
                whereClause = "_id = " + uri.getPathSegments().get(1);
                break;
            case PLAYLIST_MEMBER: // $uri/#
                table = "playlists_audio_map";
                whereClause = "playlist_id = " + uri.getPathSegments().get(1);
                break;
            case PLAYLIST_MEMBER_AUDIO: // $uri/#/$id
                table = "playlists_audio_map";
                whereClause = "playlist_id = " + uri.getPathSegments().get(1) +
                        "audio_global_id = " + DatabaseUtils.sqlEscapeString(getGlobalId(uri, 2));
                break;
            case SCANNED_AUDIO:
                table = "scanned_audios";
                break;
            case SCANNED_AUDIO_ID: {
                table = "scanned_audios";
                whereClause = "_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                break;
            }
            case FOLDER:
                table = "folders";
                break;
            case FOLDER_ID:
                table = "folders";
                whereClause = "_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                break;

            case CLOUD_AUDIO:
                table = "cloud_audios";
                break;

            case CLOUD_AUDIO_ID:
                table = "cloud_audios";
                whereClause = "_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                break;

            case PLAY_HISTORY:
                table = "play_history";
                break;

            default:
                throw new UnsupportedOperationException("Unknown or unsupported URL: " + uri.toString());
        }

        // Merging rule: with both present, for example _id = 7 plus "name=?", the result is "_id =
        // 7 AND (name=?)". The parentheses keep an OR in the caller's text from escaping the id
        // test.
        if (!TextUtils.isEmpty(where)) {
            // When the Uri adds no condition, the caller's selection is used unchanged.
            if (!TextUtils.isEmpty(whereClause)) {
                where = whereClause + " AND (" + where + ')';
            }
        } else {
            where = whereClause;
        }

        // A null where is passed on as is, which makes the later delete or update affect the whole
        // table.
        out.table = table;
        out.where = where;
    }

    /**
     * Client-side helper: encodes the playlist id and both positions into the move Uri, so the
     * provider routes the request to movePlaylistEntry. It returns false when the count is zero,
     * for example when from equals to.
     */
    public static boolean moveItem(ContentResolver resolver, long playlistId, int from, int to) {
        Uri uri = MusicStore.Playlists.Members.getItemMoveUri(
                String.valueOf(playlistId), String.valueOf(from), String.valueOf(to), false);
        return resolver.update(uri, new ContentValues(), null, null) != 0;
    }

    /**
     * Moves the entry at play_order from to position to and shifts the entries in between by one.
     * The three statements share one transaction, so a failure leaves the order untouched.
     */
    private int movePlaylistEntry(SQLiteDatabase db, long playlistId, int from, int to) {
        // Nothing moves, and the 0 result makes moveItem report false.
        if (from == to) {
            return 0;
        }
        int numlines;
        db.beginTransaction();
        try {
            // The moving entry is parked at -1 first, so the shift below cannot confuse it with
            // the neighbours whose order changes.
            db.execSQL("UPDATE playlists_audio_map SET play_order=-1" +
                    " WHERE play_order=" + from +
                    " AND playlist_id=" + playlistId);
            if (from < to) {
                // Moving down, for example from 2 to 5, shifts orders 3 to 5 down to 2 to 4, then
                // the parked entry becomes 5; the result is 5 - 2 + 1 = 4.
                db.execSQL("UPDATE playlists_audio_map SET play_order=(play_order-1)" +
                        " WHERE play_order<=" + to +
                        " AND play_order>" + from +
                        " AND playlist_id=" + playlistId);
                numlines = to - from + 1;
            } else {
                // Moving up, for example from 5 to 2, shifts orders 2 to 4 up to 3 to 5, then the
                // parked entry becomes 2.
                db.execSQL("UPDATE playlists_audio_map SET play_order=(play_order+1)" +
                        " WHERE play_order>=" + to +
                        " AND play_order<" + from +
                        " AND playlist_id=" + playlistId);
                numlines = from - to + 1;
            }
            // Places the parked entry at its target position.
            db.execSQL("UPDATE playlists_audio_map SET play_order=" + to +
                    " WHERE play_order=-1 " +
                    " AND playlist_id=" + playlistId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The returned count is the span of positions touched, computed arithmetically rather than
        // read from the database, so it is non-zero even if no row had play_order equal to from.
        return numlines;
    }

    /**
     * Operations taking longer than this many milliseconds, measured with uptimeMillis, are
     * reported.
     */
    private static final long DB_OPERATION_TIME_THRESHOLD = 5000;

    private static void postDBOperation(Context context, String operation, long time) {
        // Only slow operations are sent, together with the current stack so the slow caller can be
        // found.
        if (time > DB_OPERATION_TIME_THRESHOLD) {
            String stackTraceString = getStackTraceString();
            MusicTrackEvent.buildCalculate(operation, time, MusicTrackEvent.TO_MI_STAT)
                    .setCategory("开发数据")
                    .put("opreration", operation)
                    .put("cost_time", time)
                    .put("stack_trace", stackTraceString)
                    .apply();
        }
    }

    private static String getStackTraceString() {
        // The captured stack includes the getStackTrace and reporting frames themselves; each
        // frame is written on its own line.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement el : elements) {
            sb.append(el.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
