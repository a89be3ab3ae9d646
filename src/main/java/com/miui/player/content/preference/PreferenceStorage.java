/*
 * Keeps preferences in an SQLite table of key, type code and encoded text value, with a unique
 * index on key. commitDiff applies per-key puts, removes and clears, and commitAll replaces
 * everything; both run in one transaction and advance an edit version stored as the last-modified
 * time of a separate file. query reads that version first and then decodes every row through
 * PreferenceObj. When the table is first created, it is seeded from existing SharedPreferences
 * files. The versions returned with each commit and snapshot tie the data to the counter value it
 * belongs to.
 */
package com.miui.player.content.preference;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.ArrayMap;

import com.miui.player.content.Column;
import com.miui.player.content.ColumnCenter;
import com.xiaomi.music.util.FileOperations;
import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.util.List;
import java.util.Map;

/*package*/final class PreferenceStorage extends SQLiteOpenHelper {

    static final String TAG = "PreferenceStorage";

    /**
     * Only version 1 exists, and updateDatabase rejects any other target version.
     */
    private static final int DATABASE_VERSION = 1;
    static final String DATABASE_NAME = "music_preference.db";
    static final String TABLE = "preference";
    static final String EDIT_VERSION_NAME = "edit_version";

    /**
     * Ceiling for the edit counter: once the next value would reach it, inc wraps back to 0.
     */
    private static final long MAX_EDIT_VERSION = 9223372036854774806L;
    /**
     * Step added for each committed change, so versions go 0, 1000, 2000 and so on.
     */
    private static final long DIFF_EDIT_VERSION = 1000;

    private final Context mContext;
    private EditVersionMgr mEditVersion;

    public PreferenceStorage(Context context) {
        super(context, DATABASE_NAME, null /* factory */, DATABASE_VERSION);
        this.mContext = context;

        // The version file is prepared here, before any database access, so get and inc have a
        // file to work on.
        mEditVersion = new EditVersionMgr(context);
    }

    /**
     * Applies a batch of edits in one transaction and returns the version before and after. If no
     * row actually changed, from equals to and the version is not advanced. Action codes other
     * than 1, 2 and 3 are ignored.
     */
    public EditVersionChange commitDiff(List<EditUnit> diffs) {
        EditVersionChange change = new EditVersionChange();
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            // Both ends start at the current version, so an empty or no-op batch still returns a
            // valid change with from equal to to.
            change.from = mEditVersion.get();
            change.to = change.from;
            boolean updated = false;
            ContentValues cv = new ContentValues();
            String whereClause;
            for (EditUnit e : diffs) {
                switch (e.action) {
                    case 1: // put
                        cv.clear();
                        cv.put(Columns.KEY, e.key);
                        cv.put(Columns.TYPE, e.obj.type);
                        cv.put(Columns.VALUE, e.obj.encodeValue());

                        whereClause = Columns.KEY + "=?";
                        // Updates first and inserts only when no row matched; with the unique key
                        // index this keeps at most one row per key.
                        int rows = db.update(TABLE, cv, whereClause, new String[]{ e.key });
                        if (rows <= 0) {
                            long rowId = db.insert(TABLE, null, cv);
                            updated |= rowId >= 0;    // OK
                        } else {
                            updated = true;
                        }
                        break;
                    case 2: // remove
                        whereClause = Columns.KEY + "=?";
                        rows = db.delete(TABLE, whereClause, new String[]{ e.key });
                        updated |= rows > 0;
                        break;
                    case 3: // clear
                        // A where clause of 1 deletes every row and still returns the number
                        // removed, which the updated flag depends on.
                        rows = db.delete(TABLE, "1", null);
                        updated |= rows > 0;
                        break;
                }
            }
            if (updated) {
                // Example: at version 2000, a batch with one put that inserts a row returns from
                // 2000 and to 3000.
                change.to = mEditVersion.inc();
            }
            db.setTransactionSuccessful();
            return change;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the whole table with the given map and always advances the version, even when the
     * map is empty.
     */
    public EditVersionChange commitAll(Map<String, PreferenceObj> datas) {
        EditVersionChange change = new EditVersionChange();
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            change.from = mEditVersion.get();
            change.to = change.from;
            db.delete(TABLE, null, null);

            ContentValues cv = new ContentValues();
            for (Map.Entry<String, PreferenceObj> entry : datas.entrySet()) {
                cv.clear();
                cv.put(Columns.KEY, entry.getKey());
                PreferenceObj obj = entry.getValue();
                cv.put(Columns.TYPE, obj.type);
                cv.put(Columns.VALUE, obj.encodeValue());
                db.insert(TABLE, null, cv);
            }
            change.to = mEditVersion.inc();

            db.setTransactionSuccessful();
            return change;
        } finally {
            db.endTransaction();
        }
    }

    public long getEditVersion() {
        return mEditVersion.get();
    }

    public PreferenceQuery query() {
        PreferenceQuery result = new PreferenceQuery();

        SQLiteDatabase db = getReadableDatabase();
        try {
            // If a commit lands after this read, the snapshot carries the older version, so a
            // later comparison shows it as stale rather than current.
            long version = mEditVersion.get();  // 先取编辑版本号,再读取KV
            // The read runs inside a transaction so that all rows come from one state of the
            // table.
            db.beginTransaction();
            Cursor c = db.query(TABLE,
                    new String[]{ Columns.KEY, Columns.TYPE, Columns.VALUE },
                    null, null, null, null, null /* sort order */ );
            // A null cursor returns a result whose data is null and whose version is still -1.
            if (c == null) {
                MusicLog.e(TAG, "queryKeyValues: cursor=null");
                return result;
            }
            try {
                Map<String, PreferenceObj> datas = new ArrayMap<>();
                while (c.moveToNext()) {
                    String key = c.getString(0);
                    int type = c.getInt(1);
                    String str = c.getString(2);
                    try {
                        Object value = PreferenceObj.decodeValue(str, type);
                        datas.put(key, PreferenceObj.build(value, type));
                    } catch (Throwable e) {
                        MusicLog.e(TAG, "bad preference, key=" + key + " type=" + type + " value=" + str, e);
                    }
                }
                result.data = datas;
                result.version = version;
            } finally {
                c.close();
            }
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        updateDatabase(mContext, db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(mContext, db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(mContext, db, oldVersion, newVersion);
    }

    /**
     * Shared by create, upgrade and downgrade: a downgrade drops the table and rebuilds it from
     * version 0, losing stored values, and any target other than DATABASE_VERSION throws.
     */
    private static void updateDatabase(Context context, SQLiteDatabase db, int fromVersion, int toVersion) {
        if (toVersion != DATABASE_VERSION) {
            MusicLog.e(TAG, "Illegal update request. Got " + toVersion + ", expected " +
                    DATABASE_VERSION);
            throw new IllegalArgumentException();
        }

        int version = fromVersion;
        if (version > toVersion) {
            MusicLog.e(TAG, "downgrade database from" + version + " to " + toVersion + ", auto wipe data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            version = 0;
        }

        if (version < 1) {
            db.execSQL(ColumnCenter.buildCreateTableSql(TABLE, Columns.class));
            // The unique index is what commitDiff's update-then-insert relies on to keep a single
            // row per key.
            db.execSQL("CREATE UNIQUE INDEX key_index ON " + TABLE + " ( " + Columns.KEY + " )");
            // Seeding happens only while the table is being built, which includes the rebuild
            // after a downgrade wipe.
            fillByPreference(context, db);

            version = 1;
            MusicLog.i(TAG, "upgrade to version=" + version);
        }
    }

    // 填补之前的信息
    private static void fillByPreference(Context context, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            String[] names = {context.getPackageName(),
                    "preference_multi_process_common",
                    "preference_multi_process_schedule",
                    "preference_multi_process_login",
                    "preference_multi_process_network"};
            // The directory path is built from the package name, and only files that exist there
            // are opened, so absent names are skipped.
            File sharedPreferenceDir = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
            for (String name : names) {
                File f = new File(sharedPreferenceDir, name + ".xml");
                if (f.exists()) {
                    SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
                    fillByPreference(pref, db);
                }

            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds one row per entry whose type can be guessed, and values of other classes are dropped
     * with only the key logged; insert returns -1 rather than throwing when the key already
     * exists.
     */
    private static void fillByPreference(SharedPreferences pref, SQLiteDatabase db) {
        Map<String, ?> datas = pref.getAll();
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, ?> entry : datas.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            PreferenceObj obj = PreferenceObj.guess(value);
            MusicLog.i(TAG, "key=" + key);
            if (obj != null) {
                cv.clear();
                cv.put(Columns.KEY, key);
                cv.put(Columns.TYPE, obj.type);
                cv.put(Columns.VALUE, obj.encodeValue());

                db.insert(TABLE, null /* nullColumnHack */, cv);
            }
        }
    }


    /**
     * Column definitions from which ColumnCenter builds the create-table statement; TYPE holds a
     * PreferenceObj.Type code and VALUE holds the text from encodeValue.
     */
    public interface Columns {
        @Column(primaryKey = true, type = Column.Type.LONG)
        String _ID = "_id";

        @Column(allowNull = false, type = Column.Type.TEXT)
        String KEY = "key";

        @Column(type = Column.Type.INT)
        String TYPE = "type";

        @Column(type = Column.Type.TEXT)
        String VALUE = "value";
    }

    // 维护编辑版本号.
    static final class EditVersionMgr {
        /**
         * The edit version lives in this file's last-modified time, so it persists without
         * touching the preference table.
         */
        private final File mFile;

        public EditVersionMgr(Context context) {
            this.mFile = context.getDatabasePath(EDIT_VERSION_NAME);
            // A new file is set to time 0 so the counter starts at 0; if creation fails,
            // lastModified of a missing file reads 0 and the counter stays there.
            if (!mFile.exists()) {
                boolean b = FileOperations.ensureFileExists(mFile);
                if (!b) {
                    MusicLog.e(TAG, "create edit version file failed");
                } else {
                    mFile.setLastModified(0);
                    MusicLog.i(TAG, "create edit version file successfully");
                }
            }
        }

        /**
         * Reads the current version, adds 1000 and writes it back, so 5000 becomes 6000; at the
         * ceiling it wraps to 0.
         */
        public long inc() {
            long current = mFile.lastModified();
            long next = current + DIFF_EDIT_VERSION;
            if (next >= MAX_EDIT_VERSION) {
                MusicLog.i(TAG, "edit version change to 0");
                next = 0;
            }

            mFile.setLastModified(next);
            return next;
        }

        public long get() {
            return mFile.lastModified();
        }
    }

    /**
     * Version before and after a commit; the -1 defaults mark a change that was never filled in,
     * which isValid reports as invalid.
     */
    public static final class EditVersionChange {
        public long from;
        public long to;

        public EditVersionChange() {
            from = -1;
            to = -1;
        }

        public boolean isValid() {
            return from >= 0 && to >= 0;
        }
    }

    /**
     * Holds the rows read by query together with the edit version read just before them.
     */
    public static final class PreferenceQuery {
        public Map<String, PreferenceObj> data;
        public long version;

        public PreferenceQuery() {
            version = -1;
        }
    }
}
