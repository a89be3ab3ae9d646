/*
 * Runs SqlUtils against a real SQLite table behind a Robolectric content provider registered under
 * the authority sqlutils.test. Each test starts from five paths chosen to stress folder matching:
 * a subfolder, '_' in a folder name, a name that differs from it only where '_' stands, and a
 * quote. The helpers build WHERE text, and the tests check which rows it selects. Results always
 * come back ordered by _data, so plain list comparisons work.
 */
package com.xiaomi.music.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqlUtilsTest {
    private static final Uri URI = Uri.parse("content://sqlutils.test/audio");
    /**
     * "My_Music" and "MyXMusic" differ only at the '_', so a LIKE that treated '_' as a wildcard
     * would match both. "it's" holds a quote, which must be doubled in SQL text.
     */
    private static final String[] PATHS = {"/sdcard/Music/a.mp3", "/sdcard/Music/sub/b.mp3",
            "/sdcard/My_Music/c.mp3", "/sdcard/MyXMusic/d.mp3", "/sdcard/it's/e.mp3"};

    private Context mContext;

    /** One table, audio(_data UNIQUE, title), behind a provider. */
    public static class AudioProvider extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE audio (_data TEXT UNIQUE, title TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // The sort order is fixed to _data whatever the caller asks. Rows are limited only
            // through a "limit" query parameter, so the count of 3 in the limit test shows that
            // the query overload with a limit argument puts it there.
            return mDb.query("audio", projection, selection, args, null, null, "_data",
                    uri.getQueryParameter("limit"));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insertOrThrow turns a second row with the same _data into an exception, because
            // _data is UNIQUE.
            mDb.insertOrThrow("audio", null, values);
            return uri;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return mDb.update("audio", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return mDb.delete("audio", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // The provider must be registered under URI's authority before any SqlUtils call can reach
        // it.
        Robolectric.buildContentProvider(AudioProvider.class).create("sqlutils.test");
        mContext = RuntimeEnvironment.getApplication();
        for (String path : PATHS) {
            ContentValues v = new ContentValues();
            v.put("_data", path);
            // The title is the file name after the last '/', for example "a.mp3".
            v.put("title", path.substring(path.lastIndexOf('/') + 1));
            SqlUtils.insert(mContext, URI, v);
        }
    }

    private List<String> select(String where) {
        List<String> paths = new ArrayList<>();
        try (Cursor c = SqlUtils.query(mContext, URI, new String[] {"_data"}, where, null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    @Test
    public void pathLikeWhereMatchesFolderTreeOrOnlyItsOwnFiles() {
        // With subfolders allowed (false), "/sdcard/Music/" matches a.mp3 and sub/b.mp3 but
        // neither My_Music nor MyXMusic.
        assertEquals(Arrays.asList(PATHS[0], PATHS[1]),
                select(SqlUtils.pathLikeWhere(Arrays.asList("/sdcard/Music/"), "_data", false)));
        // a folder's own files only; "_" in a name is no wildcard
        assertEquals(Arrays.asList(PATHS[0], PATHS[2]), select(SqlUtils.pathLikeWhere(
                Arrays.asList("/sdcard/Music", "/sdcard/My_Music/"), "_data", true)));
        // Negating the same clause selects exactly the other three rows, so it can be used to
        // exclude folders.
        assertEquals(Arrays.asList(PATHS[1], PATHS[3], PATHS[4]), select("NOT " + SqlUtils
                .pathLikeWhere(Arrays.asList("/sdcard/Music/", "/sdcard/My_Music/"), "_data", true)));
        // A folder with a quote and no trailing slash still matches e.mp3 and nothing else.
        assertEquals(Arrays.asList(PATHS[4]),
                select(SqlUtils.pathLikeWhere(Arrays.asList("/sdcard/it's"), "_data", false)));
        // No folders gives null rather than a clause, so a caller joining it into SQL has to check
        // first.
        assertNull(SqlUtils.pathLikeWhere(new ArrayList<String>(), "_data", true));
    }

    @Test
    public void likeClauseAndInListsTakeTextLiterally() {
        // "c.mp" is found inside the title "c.mp3".
        assertEquals(Arrays.asList(PATHS[2]), select(SqlUtils.createLikeClause("title", "c.mp")));
        // A '%' in the search text is taken literally, so it matches no title instead of every
        // title.
        assertEquals(0, select(SqlUtils.createLikeClause("title", "%")).size());
        // The values are quoted into an IN list. "x" matches nothing, and the rows come back in
        // _data order, not list order.
        assertEquals(Arrays.asList(PATHS[0], PATHS[4]), select("_data IN "
                + SqlUtils.concatStringAsSet(Arrays.asList(PATHS[4], PATHS[0], "x"))));
        // An empty list still gives IN text that SQLite accepts, and it matches no rows.
        assertEquals(0, select("_data IN " + SqlUtils.concatStringAsSet(new ArrayList<String>())).size());
        try (Cursor c = SqlUtils.query(mContext, URI, null, null, null, null, 3)) {
            assertEquals(3, c.getCount());
        }
    }

    @Test
    public void bulkInsertUniquelySkipsRowsAlreadyThereAndRepeats() {
        ContentValues[] values = new ContentValues[3];
        String[] paths = {PATHS[0], "/new/f.mp3", "/new/f.mp3"};
        for (int i = 0; i < 3; i++) {
            values[i] = new ContentValues();
            values[i].put("_data", paths[i]);
        }
        // a.mp3 already exists and "/new/f.mp3" appears twice, so only one new row is inserted and
        // returned.
        List<ContentValues> inserted = SqlUtils.bulkInsertUniquely(mContext, URI, values, "_data", false);
        assertEquals(1, inserted.size());
        assertEquals("/new/f.mp3", inserted.get(0).getAsString("_data"));
        // Five rows from setUp plus the one new row.
        assertEquals(PATHS.length + 1, select(null).size());
        // a failing provider call gives 0, not an exception
        assertEquals(0, SqlUtils.delete(mContext, URI, "no_such_column=1", null));
    }
}
