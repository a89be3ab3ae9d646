/*
 * Moves playlists and their songs out of an older database layout into the current tables, and
 * fills in song metadata from scanned device audio and from the online song service.
 * getDBDataForV5 reads the old playlists and playlist entries into a V5Data held in memory.
 * restoreDBDataForV5 takes that V5Data and writes it back in three steps: it inserts the playlists
 * and builds a map from old to new playlist ids, then inserts the songs once per global id, then
 * adds the rows that link songs to playlists. initScannedAudiosAndUpdate rebuilds scanned_audios
 * from MediaStore. updateAudiosWithScannedAudios and updateOnlineAudiosInAudiosTable then build
 * batched provider updates for source 1 and source 3 rows of audios. initPresetMusicPlaylist
 * creates a preset playlist and starts a loading service.
 */
package com.miui.player.content;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.google.common.collect.Lists;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.content.toolbox.PresetMusicHelper;
import com.miui.player.util.EngineHelper;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongList;
import com.xiaomi.music.parser.Parsers;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and the class keeps no state between calls, so the only link between the
 * read and restore steps is the V5Data that the caller passes along.
 */
public class MusicDBUpgradeHelper {

    static final String TAG = "MusicDBUpgradeHelper";

    /**
     * Holds one snapshot of old rows between getDBDataForV5 and restoreDBDataForV5. The
     * constructor stores the given lists as they are, without copying them.
     */
    public static class V5Data {
        public final List<ContentValues> mPlaylists;
        /**
         * In each pair, the second value is the old playlist_id of the entry.
         * addAllPlaylistAudioMap uses it to look up the new playlist id in the map built by
         * addAllPlaylists.
         */
        public final List<Pair<ContentValues, Long>> mAudios;

        public V5Data(List<ContentValues> lists, List<Pair<ContentValues, Long>> audios) {
            mPlaylists = lists;
            mAudios = audios;
        }
    }

    /**
     * Any Throwable is logged and turned into null, so a broken old table never stops the caller.
     * Null also comes back for versions below 11 or when no playlist qualifies, and
     * restoreDBDataForV5 treats null as nothing to restore.
     */
    public static V5Data getDBDataForV5(Context context, SQLiteDatabase db, int version) {
        try {
            return getDBDataForV5Internal(context, db, version);
        } catch (Throwable e) {
            MusicLog.e(TAG, "get v5 data failed, ", e);
            return null;
        }
    }

    private static V5Data getDBDataForV5Internal(Context context, SQLiteDatabase db, int version) {
        // Schemas older than 11 are not read at all.
        if (version < 11) {
            return null;
        }

        List<ContentValues> lists = getPlaylists(context, db, version);
        // With no playlists there is nothing to link songs to, so the song rows are not read
        // either.
        if (lists.isEmpty()) {
            return null;
        }

        List<Pair<ContentValues, Long>> audios = getAudios(context, db, version);
        return new V5Data(lists, audios);
    }

    /**
     * Reads every row of the old playlists_audio_map table in play_order. Columns are read by
     * their position in the projection: 1 is audio_id, 2 playlist_id, 3 to 6 title, artist, album
     * and _data, 7 provider_id and 8 mi_online_id.
     */
    private static List<Pair<ContentValues, Long>> getAudios(Context context, SQLiteDatabase db, int version) {
        List<Pair<ContentValues, Long>> audios = Lists.newArrayList();
        Cursor audiosCursor = db.query(MusicDBUpgradeHelper.V5MusicStore.Audios.TABLE_NAME,
                new String[] { V5MusicStore.Audios.Columns._ID, V5MusicStore.Audios.Columns.AUDIO_ID,
                        V5MusicStore.Audios.Columns.PLAYLIST_ID, V5MusicStore.Audios.Columns.TITLE,
                        V5MusicStore.Audios.Columns.ARTIST, V5MusicStore.Audios.Columns.ALBUM,
                        V5MusicStore.Audios.Columns.DATA, V5MusicStore.Audios.Columns.PROVIDER_ID,
                        V5MusicStore.Audios.Columns.MI_ONLINE_ID }, null, null, null, null,
                "play_order");
        if (audiosCursor != null) {
            try {
                while (audiosCursor.moveToNext()) {
                    final ContentValues values = new ContentValues();

                    // Starts from the local case, with source 1 and the numeric local audio id
                    // turned into a string.
                    int source = 1;
                    String audioId = String.valueOf(audiosCursor.getLong(1));

                    // provider_id is stored as text, and a value that is not a number becomes 0,
                    // which keeps the row on the local path.
                    final int cpId = Numbers.toInt(audiosCursor.getString(7), 0);
                    final String miId = audiosCursor.getString(8);
                    MusicLog.i(TAG, "cpId=" + cpId + ", cpSongId=" + miId + ", localAudioId="
                            + audioId);
                    // For example, provider_id "1" with mi_online_id "abc" gives audio_id "abc",
                    // source 3 and global id toGlobalId("abc", 3). A row with provider_id "0" and
                    // local id 42 keeps audio_id "42" and source 1.
                    if (cpId == 1) {
                        // online song: its online id is used as audio id
                        audioId = miId;
                        source = 3;
                    }

                    values.put("global_id",
                            GlobalIds.toGlobalId(audioId, source));
                    values.put("source", source);
                    values.put("audio_id", audioId);
                    values.put("title", audiosCursor.getString(3));
                    values.put("artist", audiosCursor.getString(4));
                    values.put("album", audiosCursor.getString(5));
                    values.put("_data", audiosCursor.getString(6));
                    // The list keeps the old play_order across all playlists, and
                    // addAllPlaylistAudioMap numbers entries by their position in this list.
                    audios.add(Pair.create(values, audiosCursor.getLong(2)));
                }
            } finally {
                audiosCursor.close();
            }
        }
        return audios;
    }

    /**
     * Handles two old layouts. Version 11 has no list_type column, so the type comes from the
     * playlist name. Later versions read list_type directly and filter rows by it.
     */
    private static List<ContentValues> getPlaylists(Context context, SQLiteDatabase db, int version) {
        List<ContentValues> lists = Lists.newArrayList();
        if (version == 11) {
            final String[] needSyncColumns = { V5MusicStore.Playlists.Columns._ID,
                    V5MusicStore.Playlists.Columns.NAME, V5MusicStore.Playlists.Columns.DATE_ADDED,
                    V5MusicStore.Playlists.Columns.DATE_MODIFIED };
            Cursor cursor = db.query(V5MusicStore.Playlists.TABLE_NAME, needSyncColumns, null,
                    null, null, null, null);
            if (cursor != null) {
                try {

                    while (cursor.moveToNext()) {
                        final String name = cursor.getString(1);

                        // "$my_ktv$" and "$miui$" get type 1, which addAllPlaylists maps to fixed
                        // ids. "$$history" and "nowplaying" get -1 and are dropped. Every other
                        // name gets 0.
                        int listType = 0;
                        if ("$my_ktv$".equals(name) || "$miui$".equals(name)) {
                            listType = 1;
                        } else if ("$$history".equals(name) || "nowplaying".equals(name)) {
                            listType = -1;
                        }

                        // skip history and now-playing lists
                        if (listType == -1) {
                            continue;
                        }

                        // The old _id is kept in the values so that addAllPlaylists can record
                        // which new id replaced it.
                        ContentValues values = new ContentValues();
                        for (int i = 0; i < needSyncColumns.length; i++) {
                            values.put("_id", cursor.getLong(0));
                            values.put("name", cursor.getString(1));
                            values.put("date_added", cursor.getLong(2));
                            values.put("date_modified", cursor.getLong(3));
                            values.put("list_type", listType);
                        }
                        lists.add(values);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            // Only rows whose list_type is 102, 101, 103, 0 or 1 are read. Playlists of any other
            // type are not carried over.
            Cursor cursor = db.query(V5MusicStore.Playlists.TABLE_NAME,
                    new String[] { V5MusicStore.Playlists.Columns._ID,
                            V5MusicStore.Playlists.Columns.NAME,
                            V5MusicStore.Playlists.Columns.DATE_ADDED,
                            V5MusicStore.Playlists.Columns.DATE_MODIFIED,
                            V5MusicStore.Playlists.Columns.LIST_TYPE,
                            V5MusicStore.Playlists.Columns.MI_ONLINE_LIST_ID },
                    Strings.formatStd("(%s=? OR %s=? OR %s=? OR %s=? OR %s=?)",
                            V5MusicStore.Playlists.Columns.LIST_TYPE,
                            V5MusicStore.Playlists.Columns.LIST_TYPE,
                            V5MusicStore.Playlists.Columns.LIST_TYPE,
                            V5MusicStore.Playlists.Columns.LIST_TYPE,
                            V5MusicStore.Playlists.Columns.LIST_TYPE),
                    new String[] { String.valueOf(102),
                            String.valueOf(101),
                            String.valueOf(103),
                            String.valueOf(0),
                            String.valueOf(1) }, null,
                            null,
                            null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();

                        values.put("_id", cursor.getLong(0));
                        values.put("name", cursor.getString(1));
                        values.put("date_added", cursor.getLong(2));
                        values.put("date_modified", cursor.getLong(3));
                        values.put("list_type", cursor.getInt(4));

                        // An empty or null online list id adds no key. Otherwise the id is turned
                        // into a global id with source 3 and stored under the key "globalId".
                        final String miId = cursor.getString(5);
                        if (!TextUtils.isEmpty(miId)) {
                            values.put(
                                    "globalId",
                                    GlobalIds.toGlobalId(miId, 3));
                        }

                        lists.add(values);
                    }
                } finally {
                    cursor.close();
                }
            }

        }
        return lists;
    }

    /**
     * Each step runs only if the previous one produced something: songs are inserted only when at
     * least one playlist got a new id, and link rows only when at least one song was inserted. A
     * Throwable is logged and not rethrown, and this method does not remove rows that were
     * inserted before the failure.
     */
    public static void restoreDBDataForV5(Context context, SQLiteDatabase db, V5Data data) {
        if (data == null) {
            return;
        }
        try {
            Map<Long, Long> map = addAllPlaylists(context, db, data.mPlaylists);
            if (map != null && !map.isEmpty()) {
                int audioCount = addAllAudios(context, db, data.mAudios);
                if (audioCount > 0) {
                    addAllPlaylistAudioMap(context, db, data.mAudios, map);
                }
            }
        } catch (Throwable e) {
            MusicLog.e(TAG, "restore v5 data failed, ", e);
        }
    }

    /**
     * Returns a map from old playlist _id to new playlist id. It returns null for a null or empty
     * input and may return an empty map when nothing could be placed.
     */
    private static Map<Long, Long> addAllPlaylists(Context context, SQLiteDatabase db,
            List<ContentValues> lists) {
        if (lists == null || lists.isEmpty()) {
            return null;
        }

        Map<Long, Long> map = new ArrayMap<Long, Long>();

        for (ContentValues values : lists) {
            // An empty ContentValues is skipped.
            if (values.size() == 0) {
                continue;
            }

            final Object listTypeValue = values.get("list_type");
            // A missing list_type, or one not stored as an Integer, counts as -1 and the row is
            // skipped. getPlaylists always stores it as an int, so the value boxes to Integer.
            final int listType = (listTypeValue instanceof Integer) ? (Integer) listTypeValue : -1;
            final String name = (String) values.get("name");
            if (listType == -1) {
                continue;
            }

            long newId = -1;

            // Type 1 rows are not inserted. Their songs go into the fixed favorite or KTV
            // playlist. Any other type 1 name keeps id -1, gets no map entry, and its songs get no
            // link rows later.
            if (listType == 1) {
                // special playlist
                if ("$miui$".equals(name)) {
                    newId = MusicStore.Playlists.ID_FAVORITE;
                } else if ("$my_ktv$".equals(name)) {
                    newId = MusicStore.Playlists.ID_KTV;
                } else {
                    MusicLog.w(TAG, "Unknow preset playlist, name=" + name);
                }
            } else {
                // SQLiteDatabase.insert returns -1 on failure, which leaves this playlist out of
                // the map.
                newId = db.insert("playlists", null, values);
            }

            if (newId != -1) {
                // The key is the old _id carried in the values, and the value is the new row id or
                // the fixed preset id.
                map.put(values.getAsLong("_id"), newId);
            }
        }
        return map;
    }

    /**
     * Returns the number of distinct global ids that were inserted. A result of 0 makes
     * restoreDBDataForV5 skip the link rows entirely.
     */
    private static int addAllAudios(Context context, SQLiteDatabase db,
            List<Pair<ContentValues, Long>> audios) {
        if (audios == null || audios.isEmpty()) {
            return 0;
        }

        // filter out duplicated global id
        Set<String> existIds = new HashSet<String>();
        for (Pair<ContentValues, Long> pair : audios) {
            final ContentValues values = pair.first;
            final String globalId = values.getAsString("global_id");
            // The first row for a global id wins. A song that appears in two playlists is inserted
            // once, but both of its pairs still get link rows, because addAllPlaylistAudioMap
            // walks every pair. Global ids that GlobalIds.isValid rejects are not inserted.
            if (existIds.contains(globalId) || !GlobalIds.isValid(globalId)) {
                continue;
            }
            long newId = db.insert("audios", null, values);

            if (newId != -1) {
                // Only a successful insert records the id, so a later duplicate can still try to
                // insert a row whose earlier insert failed.
                existIds.add(globalId);
            }
        }

        return existIds.size();
    }

    private static void addAllPlaylistAudioMap(Context context, SQLiteDatabase db,
            List<Pair<ContentValues, Long>> audios, Map<Long, Long> map) {
        // One counter runs across all playlists and is increased before use, so the first link row
        // gets 1. For example, entries for lists A, B, A get play_order 1, 2, 3. Each list keeps
        // its old relative order because the input is sorted by the old play_order.
        int order = 0;
        for (Pair<ContentValues, Long> pair : audios) {
            long playlistId = pair.second;

            // Entries with a negative old playlist id, or whose playlist has no new id, are
            // skipped without using up an order number.
            if (playlistId < 0) {
                continue;
            }

            Long newPlaylistId = map.get(playlistId);
            if (newPlaylistId == null) {
                continue;
            }

            ContentValues values = pair.first;
            ContentValues mapValues = new ContentValues();
            mapValues.put("playlist_id", newPlaylistId);
            mapValues.put("audio_global_id",
                    values.getAsString("global_id"));
            mapValues.put("show_or_delete", 0);
            order++;
            mapValues.put("play_order", order);
            db.insert("playlists_audio_map", null, mapValues);
        }
    }

    /**
     * Refreshes scanned_audios from MediaStore external audio. The clear and the inserts run in
     * one transaction, so the table is never left half filled by this step. If the query returns
     * no rows, or no cursor at all, the DELETE does not run and the old contents stay.
     */
    public static void initScannedAudiosAndUpdate(Context context, SQLiteDatabase db) {
        final long start = System.currentTimeMillis();

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.DATE_ADDED
        };
        Cursor c = SqlUtils.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                db.beginTransaction();
                try {
                    db.execSQL("DELETE FROM scanned_audios");
                    ContentValues values = new ContentValues();
                    // The cursor is moved to the first row once, and the counted loop then
                    // advances it after each insert.
                    c.moveToFirst();
                    for (int i = 0, count = c.getCount(); i < count; i++) {
                        values.clear();
                        values.put("_id", c.getString(0));
                        values.put("title", c.getString(1));
                        values.put("album", c.getString(2));
                        values.put("artist", c.getString(3));
                        values.put("_data", c.getString(4));
                        values.put("track", c.getInt(5));
                        values.put("date_added", c.getLong(6));
                        // album_id and artist_id are filled with the album and artist names. The
                        // UPDATE below gives source 1 rows in audios the same values.
                        values.put("album_id", c.getString(2));
                        values.put("artist_id", c.getString(3));

                        db.insert("scanned_audios", null, values);
                        c.moveToNext();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            c.close();
        }

        // Runs even when no scan data was copied. It sets album_id and artist_id to the names for
        // every local-source song.
        db.execSQL("UPDATE audios SET album_id=album, artist_id=artist WHERE source='1'");

        MusicLog.d(TAG, "initScannedAudiosAndUpdate cost " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Reads the audio_id of every source 1 song through the private provider and looks those ids
     * up in scanned_audios, 20 at a time. It builds one update for each matching scanned row, then
     * applies all the updates in batches of 20. Ids with no scanned row get no update.
     */
    public static void updateAudiosWithScannedAudios(final Context context) {
        MusicLog.i(TAG, "begin to update audios table with scanned_aduios table");
        long start = System.currentTimeMillis();
        final Cursor c = SqlUtils.query(context, MusicStoreBase.Audios.URI_PRIVATE,
                new String[] { "audio_id" },
                "source=?",
                new String[] { Integer.toString(1) }, null);

        if (c != null) {
            final List<Long> audioIds = Lists.newArrayList();
            c.moveToFirst();
            // After moveToFirst, this loop also works on an empty cursor, because isAfterLast is
            // already true when the cursor has no rows.
            while (!c.isAfterLast()) {
                audioIds.add(c.getLong(0));
                c.moveToNext();
            }
            c.close();
            
            if (audioIds.size() > 0) {
                MusicLog.i(TAG, "update local audios : " + audioIds.size() + " local audios will be updated.");
                final ArrayList<ContentProviderOperation> upOperations = Lists.newArrayList();

                CollectionHelper.handleBatch(audioIds, 20, new CollectionHelper.OnceHandler<Long>() {
                    @Override
                    public void handle(List<Long> pojosBatch) {
                        Cursor c = null;
                        if (pojosBatch.size() > 0) {
                            // The ids are turned into a long array so that SqlUtils.concatAsSet
                            // can build the IN clause for this batch.
                            long[] ids = new long[pojosBatch.size()];
                            for (int i = 0; i < pojosBatch.size(); i++) {
                                ids[i] = pojosBatch.get(i);
                            }
                            String[] projection = new String[] {
                                    "_id",
                                    "title",
                                    "album",
                                    "artist",
                                    "track",
                                    "album_id",
                                    "artist_id",
                                    "duration",
                                    "bitrates",
                                    "_size"
                            };
                            c = SqlUtils.query(context, MusicStoreBase.ScannedAudios.URI,
                                    projection,
                                    "_id IN " + SqlUtils.concatAsSet(ids), null, null);
                        }
                        if (c != null) {
                            ContentValues values = new ContentValues();
                            String[] selectionArgs = new String[1];
                            ContentProviderOperation.Builder upBuilder = null;
                            c.moveToFirst();
                            while (!c.isAfterLast()) {
                                // The scanned _id is matched against audio_id, and the update only
                                // touches rows with source 1.
                                selectionArgs[0] = c.getString(0);
                                values.clear();
                                values.put("title", c.getString(1));
                                values.put("album", c.getString(2));
                                values.put("artist", c.getString(3));
                                values.put("track", c.getInt(4));
                                values.put("album_id", c.getString(5));
                                values.put("artist_id", c.getString(6));
                                values.put("duration", c.getInt(7));
                                values.put("bitrates", c.getString(8));
                                values.put("_size", c.getLong(9));

                                upBuilder = ContentProviderOperation.newUpdate(
                                        MusicStoreBase.Audios.URI_PRIVATE)
                                        .withSelection("audio_id=? AND source=1",
                                                selectionArgs);
                                if (upBuilder != null) {
                                    upBuilder.withValues(values);
                                    upOperations.add(upBuilder.build());
                                }

                                c.moveToNext();
                            }
                            c.close();
                        }
                    } // end of handle
                });

                // All update operations are collected first, across every lookup batch, and are
                // applied only after all lookups have finished.
                if (upOperations.size() > 0) {
                    MusicLog.i(TAG, "update local audios operations'size = " + upOperations.size());
                    CollectionHelper.handleBatch(upOperations, 20,
                                        new CollectionHelper.OnceHandler<ContentProviderOperation>() {

                                            @Override
                                            public void handle(List<ContentProviderOperation> operations) {
                                                // applyBatch takes an ArrayList. A batch list that
                                                // is not an ArrayList is copied into a new one
                                                // before it is passed on.
                                                ArrayList<ContentProviderOperation> batch = operations instanceof ArrayList ? (ArrayList<ContentProviderOperation>) operations
                                                        : Lists.newArrayList(operations);
                                                SqlUtils.applyBatch(context, "com.miui.player.private", batch);
                                            }

                    });
                }
            }
        } else {
            MusicLog.w(TAG, "update local audios fail, cursor is null!");
        }
        MusicLog.i(TAG, "update audios table with scanned_aduios table cost "
                + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Collects the audio_id of every source 3 song, which holds the online id, and sends them 30
     * at a time to the online engine's songs URL. Each returned song becomes an update of title,
     * album, artist and their ids. The updates are applied in batches of 20 through the private
     * provider.
     */
    public static void updateOnlineAudiosInAudiosTable(final Context context) {
        MusicLog.i(TAG, "begin to update online audios in audios table");
        long start = System.currentTimeMillis();
        
        // query all online audios whose source is 3.
        Cursor c = SqlUtils.query(context, MusicStoreBase.Audios.URI_PRIVATE,
                new String[] { "audio_id" },
                "source=?",
                new String[] { Integer.toString(3) }, null);

        if (c != null) {
            final List<String> audioIds = Lists.newArrayList();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                audioIds.add(c.getString(0));
                c.moveToNext();
            }
            c.close();

            if (audioIds.size() > 0) {
                MusicLog.i(TAG, "update online audios : " + audioIds.size() + " online audios will be updated.");
                final ArrayList<ContentProviderOperation> upOperations = Lists.newArrayList();

                int step = 30;
                CollectionHelper.handleBatch(audioIds, step, new CollectionHelper.OnceHandler<String>() {
                    @Override
                    public void handle(List<String> pojosBatch) {
                        // An empty batch makes no request.
                        if (pojosBatch == null || pojosBatch.size() == 0) {
                            return;
                        }
                        final OnlineListEngine engine = EngineHelper.get(context).getOnlineListEngine();
                        Result<SongList> s = engine.requestBatch(
                                engine.getSongsUrl(), pojosBatch,
                                Parsers.stringToObj(SongList.class));

                        // server return values
                        if (s.mErrorCode == OnlineErrorCode.OK && s.mData != null
                                && s.mData.getContent() != null
                                && s.mData.getContent().size() > 0) {
                            ContentValues values = new ContentValues();
                            String[] selectionArgs = new String[1];
                            ContentProviderOperation.Builder upBuilder = null;
                            for (Song song : s.mData.getContent()) {
                                // Each returned song is matched to rows by its mId against
                                // audio_id, and only among rows with source 3.
                                selectionArgs[0] = song.mId;

                                values.clear();
                                values.put("title", song.mName);
                                values.put("album", song.mAlbumName);
                                values.put("artist", song.mArtistName);
                                values.put("album_id", song.mAlbumId);
                                values.put("artist_id",
                                        song.mArtistId);
                                // duration is reset to 0 for every online song that gets an
                                // update.
                                values.put("duration", 0);

                                upBuilder = ContentProviderOperation.newUpdate(
                                        MusicStoreBase.Audios.URI_PRIVATE)
                                        .withSelection("audio_id=? AND source=3",
                                                selectionArgs);
                                if (upBuilder != null) {
                                    upBuilder.withValues(values);
                                    upOperations.add(upBuilder.build());
                                }
                            }
                        }
                    } // end of handle
                });

                if (upOperations.size() > 0) {
                    MusicLog.i(TAG, "update online audios operations'size = " + upOperations.size());
                    CollectionHelper.handleBatch(upOperations, 20,
                            new CollectionHelper.OnceHandler<ContentProviderOperation>() {

                                @Override
                                public void handle(List<ContentProviderOperation> operations) {
                                    // Converts the batch to an ArrayList when needed, in the same
                                    // way as the scanned-audio update.
                                    ArrayList<ContentProviderOperation> batch = operations instanceof ArrayList ? (ArrayList<ContentProviderOperation>) operations
                                            : Lists.newArrayList(operations);
                                    SqlUtils.applyBatch(context, "com.miui.player.private", batch);
                                }

                    });
                }
            }
        } else {
            MusicLog.w(TAG, "update online audios fail, cursor is null!");
        }
        MusicLog.i(TAG, "update online audios in audios table cost "
                + (System.currentTimeMillis() - start) + "ms");
    }
    
    /**
     * Does nothing when the preset helper returns no songs. Otherwise it creates a playlist named
     * "$preset_music$" with type -2, adds the preset songs to it, and only then starts the loading
     * service.
     */
    public static void initPresetMusicPlaylist(Context context) {
        List<Song> presetList = PresetMusicHelper.getInstance().queryAudios(context);
        if (!presetList.isEmpty()) {
            PlaylistManager.addToPlaylist(context, PlaylistManager.newPlaylist(
                            context, "$preset_music$",
                            -2, null, null, null, false),
                            presetList, false,  null);

            // start the preset music loading service
            Intent intent = new Intent(
                    "com.miui.player.load_preset_music");
            // Setting the package limits the intent to this app, so only this app's service can
            // receive the action.
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
    }

    /**
     * Table and column names of the old layout. Only the reading methods above use them.
     */
    interface V5MusicStore {

        class Playlists {
            public static final String TABLE_NAME = "playlists";

            public static final class Columns {
                public static final String _ID = android.provider.BaseColumns._ID;

                public static final String NAME = "name";

                public static final String DATE_ADDED = "date_added";

                public static final String DATE_MODIFIED = "date_modified";

                public static final String LIST_TYPE = "list_type";

                public static final String MI_ONLINE_LIST_ID = "mi_online_list_id";
            }
        }

        class Audios {
            /**
             * Audios maps to the old playlists_audio_map table, so each row is one song entry in
             * one playlist, and the same song can appear in several rows.
             */
            public static final String TABLE_NAME = "playlists_audio_map";

            public static class Columns {
                public static final String _ID = android.provider.BaseColumns._ID;
                public static final String PLAYLIST_ID = "playlist_id";
                public static final String TITLE = "title";
                public static final String ARTIST = "artist";
                public static final String ALBUM = "album";
                public static final String AUDIO_ID = "audio_id";
                public static final String DATA = "_data";
                public static final String PROVIDER_ID = "provider_id";
                public static final String MI_ONLINE_ID = "mi_online_id";
            }
        }

    }
}
