/*
 * Keeps local playlists and their member tracks in step with a remote music service. The local
 * store tracks this with sync-state columns: handled rows are set to state 3, and states 0 and 1
 * are treated as add and delete. On download, downloadFavoritePlayList finds or creates each
 * remote playlist through downloadPlayList. It then hands song download to a callback, which can
 * use downloadSong, and finally prunes local playlists of the given type that the remote list
 * lacks. On upload, getUploadInfo gathers playlists and favorite tracks whose state is not 3 into
 * UploadDataInfo items, and setFavoriteSync applies each finished item by marking the row 3 or
 * deleting it. Writes pass false to wrapWithNotify, and notifyDBchange sends explicit change
 * notices on the two URIs.
 */
package com.miui.player.cloud.hungama;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.miui.player.cloud.MusicSyncException;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStore;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.content.toolbox.PlaylistManager;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;

public class MusicNewSyncDBHelper {

    private static final String TAG = "MusicNewSyncDBHelper";
    /**
     * downloadFavoritePlayList counts playlists whose song download returned more than zero and
     * notifies each time the count reaches this value, then resets it. For example, with 15 such
     * playlists, notices go out after the 7th and the 14th, plus one final notice because
     * updateCount > 0.
     */
    private static final int NOTIFY_LIMIT = 7;

    /**
     * For each song, the global id is built with source 5 and the member row in playlistId is
     * looked up. A row in state 0 is marked 3. A missing song is inserted through fillAndSort and
     * addIdsToPlaylist, then marked. Every id is collected into a quoted "(...)" list for
     * deleteSong, and the result is the count of attempted updates plus the rows deleted. An empty
     * list passes null, so deleteSong clears every member not in state 0. A null cursor throws
     * before deleteSong runs, so a failing batch deletes nothing.
     */
    public static int downloadSong(Context context, long playlistId, List<Song> playListSongList)
            throws MusicSyncException {

        int updateCount = 0;
        StringBuilder listStr = null;
        int curListSize = playListSongList.size();
        MusicLog.i(TAG, "download playlistId=" + playlistId + " song count=" + curListSize);
        if (curListSize > 0) {
            listStr = new StringBuilder();
            listStr.append("(");
            for (Song song : playListSongList) {
                String where = Strings.formatStd("%s=? AND %s=? ", "global_id",
                        "playlist_id");
                String[] projection = {
                    "thirdparty_sync_track_state"
                };

                String globalId = GlobalIds.toGlobalId(song.mOnlineId, 5);

                // The id is escaped and single-quoted so deleteSong can place the list straight
                // into SQL. For example, ids a and b give "('a','b')" once the trailing comma is
                // removed after the loop.
                listStr.append("'");
                listStr.append(escapeSqlString(globalId));
                listStr.append("'");
                listStr.append(",");

                // With limit 1, only the first matching row is read, so duplicate member rows for
                // one id and playlist are not told apart.
                Cursor cursor = SqlUtils.query(context, MusicStore.Playlists.Members.URI_ALL_DETAIL,
                        projection, where,
                        new String[] {
                                globalId, String.valueOf(playlistId)
                        }, null, 1);
                if (cursor == null) { // error if cursor is null
                    throw new MusicSyncException("Query db failed, obj=" + song.mOnlineId);
                }

                try {
                    boolean needAdd = false;
                    if (cursor.moveToFirst()) {
                        int trackState = cursor.getInt(
                                cursor.getColumnIndex("thirdparty_sync_track_state"));
                        MusicLog.i(TAG, "Track exists, globalId=" + globalId
                                + ", state =" + trackState);
                        // Only state 0 leads to marking. Any other state is logged and left alone,
                        // and that song adds nothing to updateCount.
                        if (trackState == 0) {
                            needAdd = true;
                        } else {
                            MusicLog.w(TAG, "Unhandle state, state=" + trackState);
                        }
                    } else {
                        // If fillAndSort returns null or no ids, nothing is inserted and needAdd
                        // stays false. The id is still in listStr, though, so deleteSong keeps any
                        // such row.
                        List<Song> tracks = Arrays.asList(song);
                        ArrayList<String> ids = AudioTableManager.fillAndSort(tracks, false);
                        if (ids != null && ids.size() > 0) {
                            int addCount = PlaylistManager.addIdsToPlaylist(context, playlistId, ids, false, null,
                                false, false, false);
                            if (addCount > 0) {
                                MusicLog.i(TAG, "Add favorite song success");
                            } else {
                                MusicLog.e(TAG, "Add favorite song FAIL!!!");
                            }
                            // needAdd is set even when addCount is 0. The update below then runs
                            // and is counted, but it changes only rows still in state 0.
                            needAdd = true;
                        }
                    }

                    if (needAdd && globalId != null) {
                        ContentValues values = new ContentValues();
                        values.put("thirdparty_sync_track_state", 3);
                        // The state-0 condition keeps a row already moved to another state from
                        // being overwritten. This filter uses audio_global_id on URI_ALL, while
                        // the lookup used global_id on the detail URI.
                        String whereClause = Strings.formatStd("%s=? AND %s=? AND %s=?",
                                "playlist_id", "audio_global_id",
                                "thirdparty_sync_track_state");
                        String[] whereArgs = {
                                String.valueOf(playlistId), globalId,
                                String.valueOf(0)
                        };

                        // This locks on the same URI object as other writes to member rows in this
                        // class. updateCount counts attempts, since the return of SqlUtils.update
                        // is not read.
                        synchronized (MusicStore.Playlists.Members.URI_ALL) {
                            SqlUtils.update(context,
                                    MusicStore.wrapWithNotify(MusicStore.Playlists.Members.URI_ALL, false),
                                    values, whereClause, whereArgs);
                            updateCount++;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            // Drops the trailing comma from the loop. This only works because curListSize > 0
            // guarantees at least one entry.
            listStr.deleteCharAt(listStr.length() - 1);
            listStr.append(")");
        }

        // Deletion runs after every song is handled, so songs just added are already in the keep
        // list and survive.
        return updateCount + (deleteSong(context, playlistId,
                listStr == null ? null : listStr.toString()));
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String escapeSqlString(String value) {
        // Null stays null. For example, O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Deletes members of playlistId whose audio_global_id is not in songs and whose track state is
     * not 0. Rows still in state 0 survive, and those are the rows getUploadOnlineTrack reports as
     * adds. songs is spliced into the SQL text as is, so it must be the escaped, quoted list; only
     * the playlist id and 0 are bound. Returns the count from SqlUtils.delete.
     */
    private static int deleteSong(Context context, long playlistId, String songs) {
        String where;
        if (songs != null) {
            where = Strings.formatStd("%s NOT IN " + songs + " AND %s=? AND %s!=?",
                    "audio_global_id", "playlist_id",
                    "thirdparty_sync_track_state");
        } else {
            where = Strings.formatStd("%s=? AND %s!=?", "playlist_id",
                    "thirdparty_sync_track_state");
        }

        // Both where forms have exactly two placeholders, so one argument array serves either
        // branch.
        return SqlUtils.delete(context,
                                        MusicStore.wrapWithNotify(MusicStore.wrapWithExclude(
                                                MusicStore.Playlists.Members.URI_ALL, false),
                                                false), where, new String[] {
                                        String.valueOf(playlistId),
                                        String.valueOf(0)
                                });
    }

    /**
     * For each remote playlist, this gets the local id from downloadPlayList and passes it with
     * the online id and list type to func. The id may be 0 when an existing playlist is in a state
     * other than 0 or 3, and it is passed on anyway. Playlist global ids are gathered into a
     * quoted list so deletePlayList can prune the others. A MusicSyncException from either step
     * propagates and skips both pruning and the final notice.
     */
    public static int downloadFavoritePlayList(Context context,
            List<DownloadPlayList> favoritePlayList, HungamaMusicSyncManager.DownloadPlayListSong func,
            int delType)
            throws MusicSyncException {

        int updateCount = 0, curListSize = favoritePlayList.size();
        MusicLog.i(TAG, "download favorite playlist count=" + curListSize);
        StringBuilder listStr = null;
        if (curListSize > 0) {
            listStr = new StringBuilder();
            listStr.append("(");
            int index = 0;
            for (DownloadPlayList playlist : favoritePlayList) {
                long localId = downloadPlayList(context, playlist);
                int songCount = func.downloadPlaylistSong(context, playlist.getOnlineId(), localId,
                        playlist.getListType());

                listStr.append("'");
                // Escaped and quoted the same way as in downloadSong, because deletePlayList
                // splices this list into SQL unchanged.
                listStr.append(escapeSqlString(GlobalIds.toGlobalId(playlist.getOnlineId(), 5)));
                listStr.append("'");
                listStr.append(",");

                updateCount += songCount;
                // notify the music library after every NOTIFY_LIMIT playlists that got songs
                if (songCount > 0) {
                    index++;
                    if (index >= NOTIFY_LIMIT) {
                        index = 0;
                        notifyDBchange(context);
                    }
                }
            }
            listStr.deleteCharAt(listStr.length() - 1);
            listStr.append(")");
        }

        // delType is used as the list_type filter, so only playlists of that type are pruned. An
        // empty input passes null, which removes all of them except those in state 0.
        deletePlayList(context, listStr == null ? null : listStr.toString(), delType);
        if (updateCount > 0) {
            notifyDBchange(context);
        }
        // The result is always 0. updateCount only decides whether a final notice is sent.
        return 0;
    }

    /**
     * playlistList follows the same quoted "(...)" form as deleteSong and is placed into the SQL
     * unchanged. When it is null, every playlist of listType is deleted but those in state 0.
     */
    private static void deletePlayList(Context context, String playlistList, int listType) {
        String where;
        String[] whereArgs;

        // Both branches bind the same two values, the list type and state 0.
        if (playlistList != null) {
            where = Strings.formatStd(
                    "%s=? AND %s NOT IN " + playlistList + " AND %s!=?",
                    "list_type", "globalId",
                    "thirdparty_sync_playlist_state");
            whereArgs = new String[]{
                    String.valueOf(listType), String.valueOf(0)
            };
        } else {
            where = Strings.formatStd("%s=? AND %s!=?", "list_type", "thirdparty_sync_playlist_state");
            whereArgs = new String[]{
                    String.valueOf(listType), String.valueOf(0)
            };
        }

        // Synchronizes on the same URI object as the state update in downloadPlayList.
        synchronized (MusicStore.Playlists.URI_PRIVATE) {
            SqlUtils.delete(context,
                    MusicStore.wrapWithNotify(MusicStore.Playlists.URI_PRIVATE, false), where,
                    whereArgs);
        }
    }

    /**
     * Looks up the private playlist by global id. An existing row in state 0 or 3 gives its _id;
     * any other state gives 0, and no update follows. A missing row is created through newPlaylist
     * with the name, type, global id, online id and picture URL. If the id is positive, the row is
     * set to 3 only while _id, name, list_type and state 0 all still match. So a locally renamed
     * playlist, or one already in state 3, is left unchanged. A null cursor throws.
     */
    private static long downloadPlayList(Context context, DownloadPlayList playlist)
            throws MusicSyncException {
        String[] projection = {
                "_id", "thirdparty_sync_playlist_state"
        };
        String where = Strings.formatStd("%s=?", "globalId");
        String globalId = GlobalIds.toGlobalId(playlist.getOnlineId(), 5);
        Cursor cursor = SqlUtils.query(context, MusicStore.Playlists.URI_PRIVATE, projection, where,
                new String[] {
                        globalId
                }, null, 1);
        if (cursor == null) { // error if cursor is null
            throw new MusicSyncException("Open db failed, obj=" + playlist.getOnlineId());
        }

        long playlistId = 0;
        try {
            if (cursor.moveToFirst()) {
                int state = cursor.getInt(cursor.getColumnIndex(
                        "thirdparty_sync_playlist_state"));
                // For example, a row in state 1, which uploads treat as delete, yields 0, so its
                // songs are downloaded against id 0.
                if (state == 0 || state == 3) {
                    playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } else {
                playlistId = PlaylistManager.newPlaylist(context, playlist.getName(),
                        playlist.getListType(), globalId, playlist.getOnlineId(), playlist.getPicUrl(), false,
                    false, false);
            }

            if (playlistId > 0) {
                ContentValues values = new ContentValues();
                values.put("thirdparty_sync_playlist_state", 3);
                String whereClause = Strings.formatStd("%s=? AND %s=? AND %s=? AND %s=?",
                        "_id", "name", "list_type",
                        "thirdparty_sync_playlist_state");
                String[] whereArgs = {
                        String.valueOf(playlistId), playlist.getName(),
                        String.valueOf(playlist.getListType()),
                        String.valueOf(0)
                };

                synchronized (MusicStore.Playlists.URI_PRIVATE) {
                    SqlUtils.update(context,
                                                    MusicStore.wrapWithNotify(MusicStore.Playlists.URI_PRIVATE,
                                                            false), values,
                                                    whereClause, whereArgs);
                }
            }
        } finally {
            cursor.close();
        }

        return playlistId;
    }

    /**
     * Joins pending playlists with the pending tracks of the favorites playlist only. Tracks of
     * other playlists are gathered but dropped. Checked exceptions are printed and the list is
     * returned anyway. Since items are added only after both queries finish, an exception in
     * either query yields an empty list. The result is never null.
     */
    public static List<UploadDataInfo> getUploadInfo(Context context) {
        List<UploadDataInfo> lists = new ArrayList<>();
        List<UploadDataInfo> playlistUploadInfo;
        LongSparseArray<List<UploadDataInfo>> onlineTrackUploadInfo;
        try {
            playlistUploadInfo = getUploadPlaylist(context);
            onlineTrackUploadInfo = getUploadOnlineTrack(context);
            // The null check is needed because getUploadPlaylist returns null when its query
            // fails.
            if (null != playlistUploadInfo && playlistUploadInfo.size() > 0) {
                lists.addAll(playlistUploadInfo);
            }
            if (null != onlineTrackUploadInfo && onlineTrackUploadInfo.size() > 0) {
                List<UploadDataInfo> favoriteOnlineTrackUploadInfo = onlineTrackUploadInfo.get(MusicStore.Playlists.ID_FAVORITE);
                if (null != favoriteOnlineTrackUploadInfo && favoriteOnlineTrackUploadInfo.size() > 0) {
                    lists.addAll(favoriteOnlineTrackUploadInfo);
                }
            }
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * Selects private playlists whose state is not 3 and whose list_type lies strictly between 100
     * and 200, oldest date_modified first. Rows with an empty name or an invalid global id are
     * skipped, as are types other than recommend, artist and artist album. Each remaining row in
     * state 0 or 1 becomes an item carrying the local id, type string, state as action, and the id
     * taken from the global id. Returns null if the query fails.
     */
    private static List<UploadDataInfo> getUploadPlaylist(
            Context context) throws IllegalBlockSizeException, BadPaddingException, JSONException,
            IOException {
        // Upload playlist
        List<UploadDataInfo> localPlaylistSyncList = Lists.newArrayList();
        String[] projection = {
                "_id", "name", "list_type",
                "thirdparty_sync_playlist_state", "globalId"
        };
        // list types between 100 and 200
        String playlistWhere = Strings.formatStd("%s!=? AND %s>? AND %s<?",
                "thirdparty_sync_playlist_state", "list_type",
                "list_type");
        String[] whereVals = {
                String.valueOf(3),
                String.valueOf(100), String.valueOf(200),
        };
        Cursor cursor = SqlUtils.query(context, MusicStore.wrapWithExclude(MusicStore.Playlists.URI_PRIVATE, false),
                projection, playlistWhere, whereVals, "date_modified ASC");
        if (cursor == null) {
            return null;
        }

        try {
            while (cursor.moveToNext()) {
                long localId = cursor.getLong(cursor.getColumnIndex("_id"));
                int action = cursor.getInt(cursor.getColumnIndex(
                        "thirdparty_sync_playlist_state"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (TextUtils.isEmpty(name)) {
                    MusicLog.i(TAG, "Upload playlist[insert] fail for name is empty");
                    continue;
                }
                int type = cursor.getInt(cursor.getColumnIndex("list_type"));
                String playlistGlobalId = cursor.getString(cursor.getColumnIndex(
                        "globalId"));

                String playlistId = null;
                // playlistId stays null for an invalid global id, and the check below then skips
                // that row.
                if (GlobalIds.isValid(playlistGlobalId)) {
                    playlistId = GlobalIds.getId(playlistGlobalId);
                }

                String strType = null;
                switch (type) {
                    case PlaylistType.TYPE_RECOMMEND:
                        strType = UploadDataInfo.TYPE_PLAYLIST;
                        break;
                    case PlaylistType.TYPE_ARTIST:
                        strType = UploadDataInfo.TYPE_ARTIST;
                        break;
                    case PlaylistType.TYPE_ARTIST_ALBUM:
                        strType = UploadDataInfo.TYPE_ALBUM;
                        break;
                    default:
                        strType = null;
                        break;
                }

                if (playlistId == null || TextUtils.isEmpty(strType)) {
                    MusicLog.i(TAG, "Upload playlist fail for bad playlistGlobalId="
                            + playlistGlobalId + " name=" + name
                            + ", type=" + type + " strType=" + strType);
                    continue;
                }
                MusicLog.i(TAG, "Upload playlist, playlistGlobalId=" + playlistGlobalId +
                        "  name=" + name + ", type=" + type + " strType=" + strType);
                // Only 0 and 1 match UploadDataInfo's add and delete codes. Other states are
                // logged and skipped.
                if (action == 0
                        || action == 1) {
                    localPlaylistSyncList.add(new UploadDataInfo(String.valueOf(localId), strType,
                            action, playlistId));
                } else {
                    MusicLog.w(TAG, "Unhandle state, obj=" + localId);
                }
            }
        } finally {
            cursor.close();
        }

        return localPlaylistSyncList;
    }

    /**
     * Reads member rows whose state is not 3, whose list_type is 0 or 1, and whose source is 5, in
     * order of date_member_added, grouped by playlist_id. A list is created for a playlist before
     * its rows are filtered, so a key can map to an empty list; getUploadInfo checks for that.
     * Returns null on a failed query or an empty result.
     */
    private static LongSparseArray<List<UploadDataInfo>> getUploadOnlineTrack(Context context)
            throws IllegalBlockSizeException, BadPaddingException, JSONException, IOException {
        // Upload online track
        String[] projection = {
                "_id", "global_id", "playlist_id",
                "thirdparty_sync_track_state"
        };
        String trackWhere = Strings.formatStd("%s!=? AND (%s==? OR %s==?) AND %s==?",
                "thirdparty_sync_track_state", "list_type",
                "list_type", "source");

        String[] trackWhereVal = {
                String.valueOf(3),
                String.valueOf(0),
                String.valueOf(1),
                String.valueOf(5),
        };

        Cursor cursor = SqlUtils.query(context,
                MusicStore.wrapWithExclude(MusicStore.Playlists.Members.URI_ALL_DETAIL, false),
                projection, trackWhere, trackWhereVal, "date_member_added ASC");
        if (cursor == null) {
            return null;
        }

        // The cursor is closed here because the try/finally only begins after this check.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        LongSparseArray<List<UploadDataInfo>> localTrackSyncList = new LongSparseArray<>();
        try {
            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row.
            do {
                long localId = cursor.getLong(cursor.getColumnIndex("_id"));
                long playlistId = cursor.getLong(cursor.getColumnIndex("playlist_id"));

                List<UploadDataInfo> infoList = localTrackSyncList.get(playlistId);
                if (null == infoList) {
                    infoList = Lists.newArrayList();
                    localTrackSyncList.put(playlistId, infoList);
                }
                int state = cursor.getInt(cursor.getColumnIndex(
                        "thirdparty_sync_track_state"));
                if (state == 0
                        || state == 1) {
                    String globalId = cursor.getString(cursor.getColumnIndex(
                            "global_id"));

                    String serverId = null;
                    if (GlobalIds.isValid(globalId)) {
                        serverId = GlobalIds.getId(globalId);
                    }

                    if (TextUtils.isEmpty(serverId)) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so the
                        // cursor still advances past a row with no server id.
                        continue;
                    }

                    infoList.add(new UploadDataInfo(String.valueOf(localId),
                            UploadDataInfo.TYPE_SONG, state, serverId));
                } else {
                    MusicLog.w(TAG, "Unhandle state, obj=" + localId);
                }
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return localTrackSyncList;
    }

    /**
     * Applies one finished upload item. The global id is rebuilt from the content id with source
     * 5. Songs target the member row by _id, state and audio_global_id; every other type targets
     * the private playlist by _id, state and globalId. Action 0 sets state 3 only if the row is
     * still 0, and action 1 deletes it only if it is still 1. A row whose state changed since
     * collection is therefore untouched, and any other action does nothing.
     */
    static void setFavoriteSync(Context context, UploadDataInfo info) {
        String serverId = info.getContentId();

        String globalId = GlobalIds.toGlobalId(serverId, 5);
        if (TextUtils.equals(info.getDataType(), UploadDataInfo.TYPE_SONG)) {
            String where = Strings.formatStd("%s=? AND %s=? AND %s=?", "_id",
                    "thirdparty_sync_track_state", "audio_global_id");

            Uri uri = MusicStore.wrapWithNotify(
                    MusicStore.wrapWithExclude(MusicStore.Playlists.Members.URI_ALL, false), false);
            if (info.getUploadAction() == 0) {
                String[] whereArgs = {
                        String.valueOf(info.getLocalId()),
                        String.valueOf(0), globalId
                };

                ContentValues values = new ContentValues();
                values.put("thirdparty_sync_track_state", 3);
                SqlUtils.update(context, uri, values, where, whereArgs);
            } else if (info.getUploadAction() == 1) {
                String[] whereArgs = {
                        String.valueOf(info.getLocalId()),
                        String.valueOf(1), globalId
                };
                SqlUtils.delete(context, uri,
                        where, whereArgs);
            }
        } else {
            String where = Strings.formatStd("%s=? AND %s=? AND %s=?", "_id",
                    "thirdparty_sync_playlist_state", "globalId");
            if (info.getUploadAction() == 0) {
                String[] whereArgs = {
                        String.valueOf(info.getLocalId()),
                        String.valueOf(0), globalId
                };

                ContentValues values = new ContentValues();
                values.put("thirdparty_sync_playlist_state", 3);
                SqlUtils.update(context, MusicStore.wrapWithNotify(MusicStore.Playlists.URI_PRIVATE, false), values, where, whereArgs);
            } else if (info.getUploadAction() == 1) {
                String[] whereArgs = {
                        String.valueOf(info.getLocalId()),
                        String.valueOf(1), globalId
                };
                SqlUtils.delete(context,
                        MusicStore.wrapWithNotify(MusicStore.Playlists.URI_PRIVATE, false), where,
                        whereArgs);
            }
        }
    }

    /**
     * Sends change notices for playlists and members with no observer excluded.
     * downloadFavoritePlayList calls this every NOTIFY_LIMIT playlists and once at the end.
     */
    static void notifyDBchange(Context context) {
        MusicLog.i(TAG, "notifyDBchange");
        context.getContentResolver().notifyChange(
                MusicStore.Playlists.URI_PRIVATE, null);
        context.getContentResolver().notifyChange(
                MusicStore.Playlists.Members.URI_ALL, null);
    }
}
