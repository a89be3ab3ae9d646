package com.xiaomi.music.sql;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;

import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ContentResolver calls that log a failing provider instead of throwing (null or 0 comes back),
 * and builders of SQL clauses.
 */
public final class SqlUtils {
    private static final String TAG = "SqlUtils";

    /**
     * The query parameter the app's providers read the row limit from.
     */
    private static final String PARAM_LIMIT = "limit";

    /**
     * Values per "IN (?,...)" lookup, below SQLite's limit of bound variables.
     */
    private static final int MAX_ARGS = 500;

    private SqlUtils() {
    }

    public interface ItemOperator<T> {
        void appendItem(StringBuilder sb, T item);
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    sortOrder);
        } catch (SQLiteException | IllegalArgumentException | SecurityException e) {
            MusicLog.e(TAG, "query failed, uri=" + uri + ", selection=" + selection, e);
            return null;
        }
    }

    /**
     * At most limit rows, through the providers' "limit" query parameter; 0 (a Filter without a
     * limit) means all rows.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int limit) {
        Uri limited = limit > 0 ? uri.buildUpon().appendQueryParameter(PARAM_LIMIT,
                String.valueOf(limit)).build() : uri;
        return query(context, limited, projection, selection, selectionArgs, sortOrder);
    }

    public static Uri insert(Context context, Uri uri, ContentValues values) {
        try {
            return context.getContentResolver().insert(uri, values);
        } catch (SQLiteException | IllegalArgumentException | SecurityException e) {
            MusicLog.e(TAG, "insert failed, uri=" + uri, e);
            return null;
        }
    }

    public static int bulkInsert(Context context, Uri uri, ContentValues[] values) {
        try {
            return context.getContentResolver().bulkInsert(uri, values);
        } catch (SQLiteException | IllegalArgumentException | SecurityException e) {
            MusicLog.e(TAG, "bulkInsert failed, uri=" + uri, e);
            return 0;
        }
    }

    /**
     * Inserts only the rows whose uniqueColumn value is not at uri yet (nor earlier in values).
     * With updateExists, the rows already there get the new values instead. Returns the rows
     * inserted.
     */
    public static List<ContentValues> bulkInsertUniquely(Context context, Uri uri,
            ContentValues[] values, final String uniqueColumn, boolean updateExists) {
        final List<String> keys = new ArrayList<String>(values.length);
        for (ContentValues v : values) {
            keys.add(v.getAsString(uniqueColumn));
        }

        final Set<String> exists = new HashSet<String>();
        final Context ctx = context;
        final Uri target = uri;
        CollectionHelper.handleBatch(keys, MAX_ARGS, new CollectionHelper.OnceHandler<String>() {
            @Override
            public void handle(List<String> batch) {
                String[] args = batch.toArray(new String[batch.size()]);
                Cursor c = query(ctx, target, new String[] {uniqueColumn},
                        uniqueColumn + " IN " + placeholders(args.length), args, null);
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            exists.add(c.getString(0));
                        }
                    } finally {
                        StreamHelper.closeSafe(c);
                    }
                }
            }
        });

        List<ContentValues> inserts = new ArrayList<ContentValues>();
        for (ContentValues v : values) {
            String key = v.getAsString(uniqueColumn);
            if (!exists.add(key)) {
                if (updateExists) {
                    update(context, uri, v, uniqueColumn + "=?", new String[] {key});
                }
                continue;
            }
            inserts.add(v);
        }
        if (!inserts.isEmpty()) {
            bulkInsert(context, uri, inserts.toArray(new ContentValues[inserts.size()]));
        }
        return inserts;
    }

    public static int update(Context context, Uri uri, ContentValues values, String where,
            String[] selectionArgs) {
        try {
            return context.getContentResolver().update(uri, values, where, selectionArgs);
        } catch (SQLiteException | IllegalArgumentException | SecurityException e) {
            MusicLog.e(TAG, "update failed, uri=" + uri + ", where=" + where, e);
            return 0;
        }
    }

    public static int delete(Context context, Uri uri, String where, String[] selectionArgs) {
        try {
            return context.getContentResolver().delete(uri, where, selectionArgs);
        } catch (SQLiteException | IllegalArgumentException | SecurityException e) {
            MusicLog.e(TAG, "delete failed, uri=" + uri + ", where=" + where, e);
            return 0;
        }
    }

    public static ContentProviderResult[] applyBatch(Context context, String authority,
            ArrayList<ContentProviderOperation> operations) {
        try {
            return context.getContentResolver().applyBatch(authority, operations);
        } catch (RemoteException | OperationApplicationException | SQLiteException
                | IllegalArgumentException | SecurityException e) {
            MusicLog.e(TAG, "applyBatch failed, authority=" + authority, e);
            return null;
        }
    }

    /**
     * "(?,?,?)" for three values.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder(count * 2 + 1).append('(');
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }

    /**
     * A SQL string literal: "it's" gives "'it''s'".
     */
    private static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /**
     * An IN list of string literals: [a, b'c] gives "('a','b''c')"; none gives "()".
     */
    public static String concatStringAsSet(Collection<String> values) {
        StringBuilder sb = new StringBuilder("(");
        Iterator<String> it = values.iterator();
        while (it.hasNext()) {
            sb.append(quote(String.valueOf(it.next())));
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append(')').toString();
    }

    /**
     * An IN list of numbers: [1, 2] gives "(1,2)".
     */
    public static String concatNumberAsSet(Collection<? extends Number> values) {
        StringBuilder sb = new StringBuilder("(");
        Iterator<? extends Number> it = values.iterator();
        while (it.hasNext()) {
            sb.append(it.next().longValue());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append(')').toString();
    }

    public static String concatAsSet(long[] values) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.append(')').toString();
    }

    /**
     * An IN list of the string literals in one column of every row of the cursor, read from its
     * current position on.
     */
    public static String concatCursorAsSet(Cursor cursor, int column) {
        List<String> values = new ArrayList<String>(cursor.getCount());
        while (cursor.moveToNext()) {
            values.add(cursor.getString(column));
        }
        return concatStringAsSet(values);
    }

    /**
     * Each item as the operator writes it, joined by separator.
     */
    public static <T> String concatAsString(List<T> items, ItemOperator<T> op, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            op.appendItem(sb, items.get(i));
        }
        return sb.toString();
    }

    /**
     * Escapes LIKE's wildcards and the escape character itself, for "ESCAPE '\'".
     */
    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * column contains keyword, as plain text: "column LIKE '%key%' ESCAPE '\'".
     */
    public static String createLikeClause(String column, String keyword) {
        return column + " LIKE " + quote("%" + escapeLike(keyword) + "%") + " ESCAPE '\\'";
    }

    /**
     * Rows whose path column lies under any of the paths, as one parenthesised OR clause; null
     * when there are no paths. A path matches as a prefix, so a folder matches all files below it.
     * With onlyCurrentLevel each path is taken as a folder and only the files directly in it
     * match, not those in its sub-folders.
     */
    public static String pathLikeWhere(Collection<String> paths, String column,
            boolean onlyCurrentLevel) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("(");
        boolean first = true;
        for (String path : paths) {
            if (!first) {
                sb.append(" OR ");
            }
            first = false;
            if (onlyCurrentLevel && !path.endsWith(File.separator)) {
                path = path + File.separator;
            }
            String prefix = escapeLike(path);
            sb.append('(').append(column).append(" LIKE ").append(quote(prefix + "%"))
                    .append(" ESCAPE '\\'");
            if (onlyCurrentLevel) {
                sb.append(" AND ").append(column).append(" NOT LIKE ")
                        .append(quote(prefix + "%" + File.separator + "%")).append(" ESCAPE '\\'");
            }
            sb.append(')');
        }
        return sb.append(')').toString();
    }
}
