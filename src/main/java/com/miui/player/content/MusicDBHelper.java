/*
 * Opens the music SQLite database and brings its schema to the current version through one
 * stepwise migration routine shared by creation, upgrade and downgrade. updateDatabase runs every
 * step whose threshold is above the starting version, in ascending order, so a new database (from
 * 0) passes through all of them and ends on the same schema as an upgraded one. Versions below 100
 * are rebuilt from scratch after their rows are captured and later restored, a downgrade wipes
 * everything by restarting from 0, and the playlist detail view is rebuilt last. Preset playlists
 * are inserted from ContentValues built by helper methods.
 */
package com.miui.player.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.miui.player.content.preference.PreferenceCache;
import com.xiaomi.music.util.MusicLog;

/**
 * Manages the open helper for the music database.
 */
public final class MusicDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "com_miui_player.db";
    /**
     * Target schema version; updateDatabase rejects any other target, and its last step is keyed
     * to from < 128, so a new step has to raise this value to match.
     */
    private static final int DATABASE_VERSION = 128;

    private static final String TAG = "MusicDBHelper";

    /**
     * Used by both the DROP and the CREATE statement, so the trigger is replaced under the same
     * name.
     */
    private static final String TRIGGER_AUDIO_PLAYLIST_CLEANUP = "audio_playlist_cleanup";

    /**
     * Passed on by updateDatabase to the legacy data helpers and the preference cache.
     */
    private final Context mContext;

    public MusicDBHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // A new database runs every step starting from 0, with retry off, so any failure here is
        // rethrown.
        updateDatabase(mContext, db, 0, DATABASE_VERSION, false);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int from, final int to) {
        // Only upgrades retry: if a step throws SQLiteException, the whole migration is rerun from
        // 0.
        updateDatabase(mContext, db, from, to, true);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int from, int to) {
        // SQLiteOpenHelper calls this when the stored version is above DATABASE_VERSION;
        // updateDatabase turns that case into a wipe and full rebuild.
        updateDatabase(mContext, db, from, to, false);
    }

    /**
     * Runs each step whose threshold exceeds from, so a database at 126 runs only the 127 and 128
     * steps. The steps must keep ascending order because later ALTER statements and the view rely
     * on columns added earlier.
     */
    private static void updateDatabase(
            final Context context,
            final SQLiteDatabase db,
            int from,
            final int to,
            boolean retryIfError) {

        MusicLog.i(TAG, "Database update: from " + from + " to " + to);

        MusicDBUpgradeHelper.V5Data data = null;
        try {
            if (to != DATABASE_VERSION) {
                MusicLog.e(TAG,
                        "Illegal update request. Got " + to + ", expected " + DATABASE_VERSION);
                throw new IllegalArgumentException();
            } else if (from > to) {
                MusicLog.e(TAG, "downgrade database from" + from + " to " + to + ", auto wipe data");
                // Restarting at 0 makes every step run, and the steps that drop and recreate
                // tables discard whatever the newer version stored.
                from = 0;
            }
            // Reads the old rows before the next step drops the tables; data stays null when from
            // is 99 or more and is restored in the 104 step.
            if (from < 99) data = MusicDBUpgradeHelper.getDBDataForV5(context, db, from);
            // Drops the legacy tables, view and trigger and creates the base tables; IF EXISTS and
            // IF NOT EXISTS let the same statements also run on an empty database.
            if (from < 100) {
                MusicLog.i(TAG,
                        "Upgrading media database from version " + from + " to " + to
                                + ", which will destroy all old data");

                db.execSQL("DROP TABLE IF EXISTS playlists");
                db.execSQL("DROP TABLE IF EXISTS audios");
                db.execSQL("DROP TABLE IF EXISTS playlists_audio_map");
                db.execSQL("DROP TABLE IF EXISTS audios_statistic");
                db.execSQL("DROP VIEW IF EXISTS playlists_audio_detail_view");
                db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_AUDIO_PLAYLIST_CLEANUP);

                StringBuilder builder = new StringBuilder();
                builder.append("CREATE TABLE IF NOT EXISTS playlists ( ");
                builder.append("_id  INTEGER PRIMARY KEY,");
                builder.append("name TEXT, ");
                builder.append("list_type INTEGER, ");
                builder.append("globalId TEXT, ");
                builder.append("descript TEXT, ");
                builder.append("icon_url TEXT, ");
                builder.append("play_count INTEGER, ");
                builder.append("date_last_play INTEGER, ");
                builder.append("date_added INTEGER NOT NULL, ");
                builder.append("date_modified INTEGER NOT NULL, ");
                builder.append("cloud_id STRING DEFAULT NULL, ");
                builder.append("sync_state STRING DEFAULT 'insert'");
                builder.append(");");
                final String playlists = builder.toString();
                db.execSQL(playlists);

                builder = new StringBuilder();
                builder.append("CREATE TABLE IF NOT EXISTS audios (");
                builder.append("_id INTEGER PRIMARY KEY, ");
                builder.append("global_id TEXT NOT NULL, ");
                builder.append("audio_id TEXT NOT NULL, ");
                builder.append("source INTEGER NOT NULL, ");
                builder.append("title TEXT NOT NULL, ");
                builder.append("album TEXT, ");
                builder.append("artist TEXT, ");
                builder.append("duration INTEGER, ");
                builder.append("track INTEGER, ");
                builder.append("album_id TEXT, ");
                builder.append("artist_id TEXT, ");
                builder.append("album_art TEXT, ");
                builder.append("lyric_url TEXT, ");
                builder.append("title_sort_key TEXT, ");
                builder.append("album_sort_key TEXT, ");
                builder.append("artist_sort_key TEXT, ");
                builder.append("_data Text, ");
                builder.append("bitrates Text");
                builder.append(");");
                final String audios = builder.toString();
                db.execSQL(audios);

                builder = new StringBuilder();
                builder.append("CREATE TABLE IF NOT EXISTS playlists_audio_map (");
                builder.append("_id INTEGER PRIMARY KEY, ");
                builder.append("playlist_id INTEGER NOT NULL, ");
                builder.append("audio_global_id TEXT NOT NULL, ");
                builder.append("play_order INTEGER NOT NULL, ");
                builder.append("sync_state STRING DEFAULT 'insert'");
                builder.append(");");
                final String playlistsAudio = builder.toString();
                db.execSQL(playlistsAudio);

                builder = new StringBuilder();
                builder.append("CREATE TABLE IF NOT EXISTS audios_statistic (");
                builder.append("_id INTEGER PRIMARY KEY, ");
                builder.append("play_count INTEGER NOT NULL, ");
                builder.append("date_last_play INTEGER NOT NULL, ");
                builder.append("baidu_audio_id TEXT, ");
                builder.append("media_audio_id TEXT");
                builder.append(");");
                final String audioStatistic = builder.toString();
                db.execSQL(audioStatistic);

                // Deleting a playlist row also deletes its rows in playlists_audio_map, so
                // membership rows never outlive their playlist.
                db.execSQL("CREATE TRIGGER IF NOT EXISTS " + TRIGGER_AUDIO_PLAYLIST_CLEANUP
                        + " DELETE ON "
                        + "playlists"
                        + " BEGIN " + " DELETE FROM "
                        + "playlists_audio_map"
                        + " WHERE " + "playlist_id" + " = old."
                        + "_id" + "; "
                        + " END ");

                createPresetPlaylist(db, MusicStore.Playlists.ID_FAVORITE);
                createPresetPlaylist(db, MusicStore.Playlists.ID_KTV);
            }
            // ALTER TABLE ADD fails on a column that already exists; the SQLiteException this
            // raises during an upgrade triggers the rebuild from 0.
            if (from < 101) db.execSQL("ALTER TABLE playlists_audio_map ADD show_or_delete INTEGER DEFAULT 0");
            if (from < 102) {
                db.execSQL("ALTER TABLE audios ADD date_added INTEGER DEFAULT 0");
                // Stamps every existing audio row with the current time in seconds, the same unit
                // the playlist helpers use for their dates.
                db.execSQL("UPDATE "
                        + "audios"
                        + " SET "
                        + "date_added"
                        + "="
                        + (System.currentTimeMillis() / 1000));
            }
            if (from < 103) {
                // Empties all four tables, so a database starting below 100 loses the presets
                // created in the step above and gets them inserted again here.
                db.execSQL("DELETE FROM playlists");
                db.execSQL("DELETE FROM audios");
                db.execSQL("DELETE FROM playlists_audio_map");
                db.execSQL("DELETE FROM audios_statistic");
                createPresetPlaylist(db, MusicStore.Playlists.ID_FAVORITE);
                createPresetPlaylist(db, MusicStore.Playlists.ID_KTV);
            }
            if (from < 104) {
                // Remaps old list_type codes; none of the new values is the source of a later
                // statement, so no row is remapped twice. The first statement leaves rows
                // unchanged.
                db.execSQL("UPDATE playlists SET list_type=1 WHERE list_type=1");
                db.execSQL("UPDATE playlists SET list_type=0 WHERE list_type=2");
                db.execSQL("UPDATE playlists SET list_type=102 WHERE list_type=3");
                db.execSQL("UPDATE playlists SET list_type=103 WHERE list_type=5");
                db.execSQL("UPDATE playlists SET list_type=101 WHERE list_type=4");

                // Renames playlists stored under the OldName strings to the literal names written
                // here.
                db.execSQL("UPDATE playlists SET " +
                        "name='$miui$" +
                        "' WHERE name='" + OldName.FAVORITE_PLAYLIST_NAME + "'");
                db.execSQL("UPDATE playlists SET " +
                        "name='$my_ktv$" +
                        "' WHERE name='" + OldName.KTV_PLAYLIST_NAME + "'");

                // Restored before the mi_sync columns below are added, so the restored rows get
                // those columns' defaults.
                if (data != null) {
                    MusicDBUpgradeHelper.restoreDBDataForV5(context, db, data);
                }

                db.execSQL("ALTER TABLE playlists ADD mi_sync_playlist_id STRING DEFAULT NULL");
                db.execSQL("ALTER TABLE playlists ADD mi_sync_playlist_state INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE playlists ADD mi_sync_playlist_tag INTEGER DEFAULT 0");

                db.execSQL("ALTER TABLE playlists_audio_map ADD mi_sync_track_id STRING DEFAULT NULL");
                db.execSQL("ALTER TABLE playlists_audio_map ADD mi_sync_track_state INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE playlists_audio_map ADD mi_sync_track_tag INTEGER DEFAULT 0");
            }

            if (from < 105) {
                db.execSQL("ALTER TABLE playlists_audio_map ADD date_member_added INTEGER DEFAULT 0");
            }

            if (from < 107) {
                db.execSQL("DROP TABLE IF EXISTS folders");
                db.execSQL("CREATE TABLE IF NOT EXISTS folders (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "_data TEXT, " +
                        "date_modified INTEGER);");

                db.execSQL("DROP TABLE IF EXISTS scanned_audios");
                db.execSQL("CREATE TABLE IF NOT EXISTS scanned_audios (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "_data TEXT, " +
                        "title TEXT NOT NULL, " +
                        "album TEXT, " +
                        "artist TEXT, " +
                        "track INTEGER, " +
                        "album_id TEXT, " +
                        "artist_id TEXT, " +
                        "date_added INTEGER DEFAULT 0, " +
                        "date_modified INTEGER DEFAULT 0, " +
                        "duration INTEGER DEFAULT 0, " +
                        "_size INTEGER DEFAULT 0" +
                        ");");
                // Skipped when starting from 0, which covers creation, downgrade and the retry
                // path.
                if (from > 0) {
                    MusicDBUpgradeHelper.initScannedAudiosAndUpdate(context, db);
                }
            }

            if (from < 108) {
                // The download playlist is inserted with list_type -4 instead of the preset value
                // 1.
                createDownloadPlaylist(db, MusicStore.Playlists.ID_DOWNLOAD);
            }

            if (from < 109) {
                db.execSQL("DROP TABLE IF EXISTS cloud_audios");
                db.execSQL("CREATE TABLE IF NOT EXISTS cloud_audios (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "title TEXT NOT NULL, " +
                        "album TEXT, " +
                        "artist TEXT, " +
                        "_data TEXT, " +
                        "bitrates TEXT DEFAULT NULL, " +
                        "duration INTEGER DEFAULT 0, " +
                        "mi_sync_audio_asset_id TEXT, " +
                        "mi_sync_audio_asset_size INTEGER DEFAULT 0, " +
                        "mi_sync_track_id TEXT, " +
                        "date_added INTEGER DEFAULT 0" +
                        ");");

                db.execSQL("ALTER TABLE playlists_audio_map ADD mi_sync_audio_asset_id TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE playlists_audio_map ADD mi_sync_audio_asset_size INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE playlists_audio_map ADD cloud_delete INTEGER DEFAULT 0");

                db.execSQL("ALTER TABLE scanned_audios ADD bitrates INTEGER DEFAULT 0");
            }

            if (from < 110) {
                // Converts millisecond dates to seconds: values above 1000000000000 are treated as
                // milliseconds, e.g. 1500000000000 becomes 1500000000, while values already in
                // seconds are far below the threshold and stay as they are.
                db.execSQL("UPDATE playlists"
                        + " SET date_added=date_added"
                        + "/1000 where date_added>1000000000000");
            }

            if (from < 111) {
                db.execSQL("ALTER TABLE audios ADD _size INTEGER DEFAULT 0");
            }

            if (from < 112) {
                db.execSQL("ALTER TABLE scanned_audios ADD album_art TEXT DEFAULT NULL");
            }

            if (from < 113) {
                // Dropped first because CREATE INDEX here has no IF NOT EXISTS and would fail on
                // an existing index.
                db.execSQL("DROP INDEX IF EXISTS global_id");
                db.execSQL("CREATE INDEX global_id ON audios"
                        + " (global_id)");
                db.execSQL("DROP INDEX IF EXISTS audio_global_id");
                db.execSQL("CREATE INDEX audio_global_id ON "
                        + "playlists_audio_map (audio_global_id"
                        + ")");
                MusicLog.i(TAG, "upgrade to 113");
            }

            if (from < 114) {
                db.execSQL("ALTER TABLE audios ADD exclusivity STRING DEFAULT NULL");
                db.execSQL("ALTER TABLE audios ADD price DOUBLE DEFAULT 0");
                MusicLog.i(TAG, "upgrade to 114");
            }

            if (from < 115) {
                db.execSQL("DROP TABLE IF EXISTS play_history");
                db.execSQL("CREATE TABLE IF NOT EXISTS play_history (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "global_id TEXT NOT NULL, " +
                        "date_added INTEGER DEFAULT 0" +
                        ");");
            }
            if (from < 116) {
                createPresetPlaylist(db, MusicStore.Playlists.ID_CLOUD);
            }
            if (from < 117) {
                db.execSQL("ALTER TABLE play_history ADD play_count INTEGER DEFAULT 0");
                MusicLog.i(TAG, "upgrade to 117");
            }
            if (from < 118) {
                db.execSQL("DROP TABLE IF EXISTS primary_color");
                db.execSQL("CREATE TABLE IF NOT EXISTS primary_color (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "image_url TEXT, " +
                        "primary_color INTEGER DEFAULT 0" +
                        ");");
                MusicLog.i(TAG, "upgrade to 118");
            }
            if (from < 119) {
                db.execSQL("ALTER TABLE scanned_audios ADD online_id STRING DEFAULT NULL");
                db.execSQL("ALTER TABLE cloud_audios ADD online_id STRING DEFAULT NULL");
                db.execSQL("ALTER TABLE audios ADD online_id STRING DEFAULT NULL");

                MusicLog.i(TAG, "upgrade to 119");
            }
            if (from < 120) {
                db.execSQL("ALTER TABLE scanned_audios ADD associated INTEGER DEFAULT 0");
                MusicLog.i(TAG, "upgrade to 120");
            }
            if (from < 121) {
                db.execSQL("ALTER TABLE scanned_audios ADD online_album_id TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE cloud_audios ADD online_album_id TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE audios ADD online_album_id TEXT DEFAULT NULL");

                db.execSQL("ALTER TABLE scanned_audios ADD online_artist_id TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE cloud_audios ADD online_artist_id TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE audios ADD online_artist_id TEXT DEFAULT NULL");

                MusicLog.i(TAG, "upgrade to 121");
            }
            // Only a database at exactly version 121 sets this preference flag. No step is keyed
            // to 122, so a database at 122 goes straight on to the 123 step.
            if (from == 121) {
                PreferenceCache.put(context, "has_transform_associate_id_error", true);
            }
            if (from < 123) {
                db.execSQL("ALTER TABLE scanned_audios ADD manual_modify_id3 INTEGER DEFAULT 0");
            }

            if (from < 124) {
                db.execSQL("ALTER TABLE scanned_audios ADD recognize_state INTEGER DEFAULT 0");
            }

            if (from < 125) {
                db.execSQL("ALTER TABLE scanned_audios ADD recognize_date INTEGER DEFAULT 0");
            }

            if (from < 126) {
                db.execSQL("ALTER TABLE audios ADD hide_album INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE audios ADD hide_lyric INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE scanned_audios ADD hide_album INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE scanned_audios ADD hide_lyric INTEGER DEFAULT 0");
            }

            if (from < 127) {
                db.execSQL("ALTER TABLE playlists ADD thirdparty_sync_playlist_state INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE playlists_audio_map ADD thirdparty_sync_track_state INTEGER DEFAULT 0");
            }

            if (from < 128) {
                db.execSQL("ALTER TABLE audios ADD online_source INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE scanned_audios ADD online_source INTEGER DEFAULT 0");
            }
            // The view selects columns that many steps add, so it is rebuilt once after all of
            // them have run; when from equals to, no step ran and the existing view is kept.
            if (from != to) {
                recreateViews(db);
            }
        } catch (SQLiteException e) {
            if (retryIfError) {
                e.printStackTrace();
                MusicLog.i(TAG, "recreate db from version 0");
                updateDatabase(context, db, 0, to, false);
            } else {
                throw new SQLiteException("update db failed", e);
            }
        }
    }

    /**
     * Insert errors are logged and not rethrown, so a failed preset insert neither aborts nor
     * restarts the migration. date_added is passed as the null-column hack for insert.
     */
    private static void creatPlaylist(final SQLiteDatabase db, final ContentValues values) {
        try {
            db.insert("playlists", "date_added", values);
        } catch (final SQLiteException e) {
            MusicLog.e(TAG, e.toString());
        }
    }

    private static void createPresetPlaylist(final SQLiteDatabase db, long id) {
        final ContentValues values = getPresetPlaylistValues(id);
        creatPlaylist(db, values);
    }

    private static void createDownloadPlaylist(final SQLiteDatabase db, long id) {
        final ContentValues values = getDownloadPlaylistValue(id);
        creatPlaylist(db, values);
    }

    /**
     * Builds a preset playlist row: the given id, the name from MusicStore, a globalId derived
     * from that name, list_type 1, and both dates set to the current time in seconds. Public,
     * unlike the download variant.
     */
    public static ContentValues getPresetPlaylistValues(long id) {
        final String name = MusicStore.Playlists.getPlaylistName(id);
        final ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("globalId", GlobalIds.toGlobalId(name, 1));
        values.put("list_type", 1);
        final long dateAdded = System.currentTimeMillis() / 1000;
        values.put("date_added", dateAdded);
        values.put("date_modified", dateAdded);
        return values;
    }

    /**
     * Same row shape as getPresetPlaylistValues except that list_type is -4.
     */
    private static ContentValues getDownloadPlaylistValue(long id) {
        final String name = MusicStore.Playlists.getPlaylistName(id);
        final ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("globalId", GlobalIds.toGlobalId(name, 1));
        values.put("list_type", -4);
        final long dateAdded = System.currentTimeMillis() / 1000;
        values.put("date_added", dateAdded);
        values.put("date_modified", dateAdded);
        return values;
    }

    /**
     * Joins playlists_audio_map to audios on audio_global_id = global_id and to playlists on
     * playlist_id = _id. This is an inner join, so membership rows whose audio or playlist is
     * missing do not appear. Clashing columns are qualified or aliased; for example, the two
     * sync_state columns become playlist_sync_state and track_sync_state.
     */
    private static void recreateViews(final SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS playlists_audio_detail_view");
        db.execSQL("CREATE VIEW IF NOT EXISTS "
                + "playlists_audio_detail_view"
                + " AS SELECT "

                + "playlists_audio_map._id , "
                + "show_or_delete , "
                + "playlist_id , "
                + "audios.audio_id , "
                + "audios.source , "
                + "online_source, "
                + "online_id, "
                + "online_artist_id, "
                + "online_album_id, "
                + "hide_album, "
                + "hide_lyric, "
                + "audios.date_added , "
                + "global_id , "
                + "audio_global_id, "
                + "play_order , "

                + "title , "
                + "album , "
                + "track , "
                + "artist , "
                + "duration , "
                + "album_id , "
                + "artist_id , "
                + "album_art , "
                + "lyric_url , "
                + "title_sort_key , "
                + "artist_sort_key , "
                + "album_sort_key , "
                + "bitrates , "

                + "list_type , "

                + "mi_sync_track_id, "
                + "mi_sync_track_tag, "
                + "mi_sync_track_state, "

                + "mi_sync_playlist_id, "
                + "mi_sync_playlist_tag, "
                + "mi_sync_playlist_state, "

                + "mi_sync_audio_asset_id"
                + " , "
                + "mi_sync_audio_asset_size , "

                + "show_or_delete, "

                + "date_member_added, "
                + "cloud_delete, "
                + "thirdparty_sync_track_state, "
                + "playlists.thirdparty_sync_playlist_state"
                + " AS thirdparty_sync_playlist_state, "

                + "playlists.cloud_id AS "
                + "playlist_sync_id, "
                + "playlists.sync_state AS "
                + "playlist_sync_state, "
                + "playlists_audio_map.sync_state AS "
                + "track_sync_state, "
                + "_data , "
                + "_size" +

                " FROM playlists_audio_map,audios,"
                + "playlists WHERE "

                + "playlists_audio_map.audio_global_id"
                + "=audios.global_id AND "
                + "playlists_audio_map.playlist_id"
                + "=playlists._id"
                + " ;");
    }

    /**
     * Names of the preset playlists that the 104 step searches for and renames.
     */
    private interface OldName {
        String FAVORITE_PLAYLIST_NAME = "favorite";
        String KTV_PLAYLIST_NAME = "ktv";
    }


}
