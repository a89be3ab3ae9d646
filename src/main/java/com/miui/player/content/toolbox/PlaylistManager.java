/*
 * Manages playlist rows and their member rows through content-provider URIs. It creates, updates,
 * renames and deletes playlists, adds and removes members by global id, refreshes online playlists
 * from a remote song query, and trims unused cover files. Playlist-table writes synchronize on
 * MusicStore.Playlists.URI_PRIVATE and member writes on Members.URI_ALL, so callers going through
 * this class are serialized on those two shared monitors. Adds read the current highest
 * play_order, drop local songs whose file is already in the list, then bulk insert. Removals
 * mostly mark sync-state or show_or_delete columns instead of deleting rows, and many changes end
 * by touching date_modified and starting a Hungama sync upload.
 */
package com.miui.player.content.toolbox;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.cloud.hungama.HungamaMusicSyncManager;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicDBHelper;
import com.miui.player.content.MusicStore;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.Query;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.GlobalFavoriteHelper;
import com.miui.player.util.StorageConfig;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.ScheduleExecutor;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.util.Strings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class PlaylistManager {
	static final String TAG = "PlaylistManager";
	
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is passed to
	 * executeOnceInPeriod as the period for the cover trim.
	 */
	private static final long PLAYLIST_COVER_LIFE = 1000 * 60 * 60 * 24;
    /**
     * Used as a prefix. Appending the playlist id gives each playlist its own in-progress key, for
     * example id 42 becomes "schedule_playlist_update42".
     */
    private static final String SCHEDUAL_KEY_PLAYLIST_UPDATE = "schedule_playlist_update";
    private static final String SCHEDULE_TRIM_PLAYLIST_COVER = "trim_playlist_cover";

	/**
	 * Private constructor; every member is static and the class is only used through them.
	 */
	private PlaylistManager(){
		
	}
	
	/**
	 * Records the favourite through GlobalFavoriteHelper before creating the local row. The result
	 * is newPlaylist's row id, or 0 when creation is rejected or skipped.
	 */
	public static long addToFavoriteList(Context context, String name, int type,
			String globalId, String descript, String iconUrl,
			boolean checkDuplicate) {
		GlobalFavoriteHelper.favoritePlayList(context, name, type, globalId, iconUrl);
		return newPlaylist(context, name, type, globalId, descript, iconUrl, checkDuplicate);
	}
	
	/**
	 * The analytics event is posted before the insert, so it is sent even when the insert is later
	 * rejected or skipped as a duplicate. The delegate is called with upload and notify both on.
	 */
	public static long newPlaylist(Context context, String name, int type,
			String globalId, String descript, String iconUrl,
			boolean checkDuplicate) {
	    postFavoritePlaylist(type);
	    return newPlaylist(context, name, type, globalId, descript, iconUrl, checkDuplicate, true, true);
	}

    /**
     * Only the recommend, artist-album and artist types map to a label. Any other type leaves
     * typeValue null and no event is posted.
     */
    private static void postFavoritePlaylist(int type) {
        String typeValue = null;
        if (type == PlaylistType.TYPE_RECOMMEND) {
            typeValue = "playlist";
        } else if (type == PlaylistType.TYPE_ARTIST_ALBUM) {
            typeValue ="album";
        } else if (type == PlaylistType.TYPE_ARTIST) {
            typeValue = "artist";
        }
        if (!TextUtils.isEmpty(typeValue)) {
            MusicTrackEvent.buildCount("favorite", MusicTrackEvent.TO_FIREBASE).put("favorite_type", typeValue).apply();
        }
    }
	
	/**
	 * Only type 0 rows are accepted. An empty field is left out of the values, so passing an empty
	 * name keeps the stored name and changes only the icon. The result is true only when a row
	 * with this id and type exists and the update reports at least one changed row.
	 */
	public static boolean updatePlaylist(Context context, String name, String iconUrl, String id, int type) {
	    if (type != 0) {
	        MusicLog.w(TAG, "Playlist must be normal!");
	        return false;
	    }
	    
	    if (TextUtils.isEmpty(name) && TextUtils.isEmpty(iconUrl)) {
	        MusicLog.w(TAG, "Name and iconUri can not be all empty!");
	        return false;
	    }
	    
	    ContentValues values = new ContentValues();
	    if (!TextUtils.isEmpty(name)) {
	        values.put("name", name);
	    }
	    
	    if (!TextUtils.isEmpty(iconUrl)) {
	        values.put("icon_url", iconUrl);
	    }
	    
		// The existence check and the update share one monitor, so a delete made through this
		// class cannot land between them.
		synchronized (MusicStore.Playlists.URI_PRIVATE) {
		    int count = 0;
		    if (queryPlayListById(context, type, id)) {
		        // queryPlayListById has already confirmed that a type 0 row with this id exists,
		        // so the update targets exactly that row.
		        String where = "_id = " + id;
                count = SqlUtils.update(context, MusicStore.wrapWithNotify(MusicStore.Playlists.URI_PRIVATE, true), values, where, null);
		    }
		    // A count of 0 covers both a missing row and an update that matched nothing.
		    return count == 0? false: true;
		}
	}
	
	/**
	 * Returns the new row id, parsed from the inserted URI's last path segment. It returns 0 when
	 * the type is 1 (logged as the favourite list), when the name is empty, when the duplicate
	 * check finds an existing list, or when the insert returns null.
	 */
	public static long newPlaylist(Context context, String name, int type,
			String globalId, String descript, String iconUrl,
			boolean checkDuplicate, boolean isUpload, boolean isNotify) {
		if (type == 1) {
			MusicLog.w(TAG, "Can not create favourite list");
			return 0;
		}

		if (TextUtils.isEmpty(name)) {
			MusicLog.w(TAG, "Name can not be empty");
			return 0;
		}

        ContentValues values = new ContentValues();
	    values.put("list_type", type);
	    values.put("name", name);
	    values.put("globalId", globalId);
	    values.put("descript", descript);
	    values.put("icon_url", iconUrl);
	    // Rows of type -2 get the fixed preset id ID_PRESET_MUSIC instead of a generated one.
	    if (type == -2) {
	        values.put("_id", MusicStore.Playlists.ID_PRESET_MUSIC);
	    }

	    Uri uri = null;
		synchronized (MusicStore.Playlists.URI_PRIVATE) {
			// The duplicate check and the insert run under the same monitor, so two concurrent
			// creators using this class cannot both pass the check. With checkDuplicate false, the
			// insert is always attempted.
			if (!checkDuplicate || !hasPlaylist(context, type, name, globalId)) {
				uri = SqlUtils.insert(context, MusicStore.wrapWithNotify(MusicStore.Playlists.URI_PRIVATE, isNotify), values);
			}
		}
		
		// The upload runs whether or not a row was inserted.
		if (isUpload) {
		    HungamaMusicSyncManager.upload(context);
		}
		
		if (uri == null) {
		    return 0;
		}

		// Only type 0 creations are counted by this event.
		if(0 == type){
			MusicTrackEvent.buildCount("create_playlist", MusicTrackEvent.TO_FIREBASE).apply();
		}
		
		// For example, an inserted URI ending in "/57" yields 57.
		return Long.valueOf(uri.getLastPathSegment());
	}
	
	public static boolean hasPlaylist(Context context, int type, String name,
			String globalId) {
		// -1 is the not-found value returned by queryPlayListId.
		return queryPlayListId(context, type, name, globalId) != -1;
	}
	
	/**
	 * Online types are matched on type plus globalId, and other types on type plus name. If the
	 * key needed by the chosen branch is null, no query runs and -1 is returned. When several rows
	 * match, the id of the first row returned is used.
	 */
	public static long queryPlayListId(Context context, int type, String name, String globalId){
		long id = -1;
		 if (MusicStore.Playlists.isOnlineType(type)) {
		     if (globalId != null) {
                 Cursor c = SqlUtils.query(context, MusicStore.Playlists.URI_PRIVATE, new String[] {"_id"},
                         "list_type=? AND globalId=?",
                         new String[] {String.valueOf(type), globalId }, null);
                 if (c != null) {
                     try {
                         if (c.moveToFirst()) {
                             id = c.getLong(0);
                         }
                     } finally {
                         c.close();
                     }
                 }
             }
         } else {
             if (name != null) {
                 Cursor c = SqlUtils.query(context, MusicStore.Playlists.URI_PRIVATE, new String[] {"_id"},
                         "list_type=? AND name=?", new String[] {
                         String.valueOf(type), name }, null);
                 if (c != null) {
                     try {
                         if (c.moveToFirst()) {
                             id = c.getLong(0);
                         }
                     } finally {
                         c.close();
                     }
                 }
	
             }
         }
		 
		 return id;
	}

    /**
     * Always matches on type plus globalId, even for types that isOnlineType would reject. Returns
     * -1 for a null globalId or when no row matches.
     */
    public static long queryPlayListIdByGlobalId(Context context, int type, String globalId){
        long id = -1;
        if (globalId != null) {
            Cursor c = SqlUtils.query(context, MusicStore.Playlists.URI_PRIVATE, new String[] {"_id"},
                    "list_type=? AND globalId=?",
                    new String[] {String.valueOf(type), globalId }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        id = c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return id;
    }


	/**
	 * Checks presence through the cursor's row count. An empty id returns false without querying,
	 * and the cursor is closed in finally even on the early true return.
	 */
	public static boolean queryPlayListById(Context context, int type, String id){
		if (!TextUtils.isEmpty(id)) {
			Cursor c = SqlUtils.query(context, MusicStore.Playlists.URI_PRIVATE,
					new String[] { "_id" },
					"list_type=? AND _id=?", new String[] {
							String.valueOf(type), id }, null);

			if (c != null) {
				try {
					int number = c.getCount();
					if (number > 0) {
						return true;
					}

				} finally {
					c.close();
				}
			}
		}

		return false;
	}

	/**
	 * The where clause excludes list_type 1, so that list is never deleted or marked here. When
	 * the row is missing or its sync state is neither 0 nor 3, deleteCount stays 0, but the queue
	 * check, upload and analytics still run.
	 */
	public static int deletePlaylist(Context context, long id, int type) {
		int deleteCount = 0;
		synchronized (MusicStore.Playlists.URI_PRIVATE) {
			// For example, id 12 produces "(_id = 12)AND(list_type!=1)".
			String where = Strings.formatStd(
					"(%s = %s)AND(%s!=%d)",
					"_id", String.valueOf(id),
					"list_type", 1);

			String[] columns = new String[] { "thirdparty_sync_playlist_state" };
			Cursor cursor = SqlUtils.query(context,
					MusicStore.Playlists.URI_PRIVATE, columns, where, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int state = cursor
						.getInt(cursor
								.getColumnIndex("thirdparty_sync_playlist_state"));
				// State 0 rows are removed outright, state 3 rows are only marked as deleted for sync.
				switch (state) {
				case 0:
					deleteCount = SqlUtils.delete(context, MusicStore.Playlists.URI_PRIVATE, where, null);
					break;
				case 3:
					ContentValues values = new ContentValues();
					// Both sync-state columns are set to 1 rather than removing the row, so the
					// sync side can still see the deletion.
					values.put("mi_sync_playlist_state", 1);
					values.put("thirdparty_sync_playlist_state", 1);
					deleteCount = SqlUtils.update(context, MusicStore.Playlists.URI_PRIVATE, values, where,
							null);
					break;
				default:
					break;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		// If the playing queue is this playlist, the music service is told to reset so playback
		// does not continue from a removed list. The cast requires callers to pass an Activity as
		// the context.
		if (DisplayItemUtils.isSameQueueWithPlaying((Activity) context,
				String.valueOf(id), 0)) {
		    Intent intent = new Intent(context, ApplicationHelper.instance().getServiceClass());
            intent.setAction("com.miui.player.musicservicecommand");
		    intent.putExtra("command", "reset");
		    context.startService(intent);
		}
		
		HungamaMusicSyncManager.upload(context);
        postUnFavoritePlaylist(type);
		return deleteCount;
	}

    private static void postUnFavoritePlaylist(int type) {
        String typeValue = null;
        if (type == PlaylistType.TYPE_RECOMMEND) {
            typeValue = "unfavorite_playlist";
        } else if (type == PlaylistType.TYPE_ARTIST_ALBUM) {
            typeValue ="unfavorite_album";
        } else if (type == PlaylistType.TYPE_ARTIST) {
            typeValue = "unfavorite_artist";
        }
        if (!TextUtils.isEmpty(typeValue)) {
            MusicTrackEvent.buildCount(typeValue, MusicTrackEvent.TO_FIREBASE).apply();
        }
    }
	
	/**
	 * An invalid id is rejected before fillAndSort runs, so no song work is done for it.
	 * fillAndSort turns the songs into the global id list that is inserted.
	 */
	public static int addToPlaylist(Context context, long playlistID, List<Song> songs,
			boolean useCustomeSortOrder, QueueDetail detail) {
		if (playlistID <= 0L) {
			MusicLog.w(TAG, "Invalid playlistId");
			return 0;
		}

		return addIdsToPlaylist(context, playlistID,
				AudioTableManager.fillAndSort(songs), useCustomeSortOrder, detail);
	}
	
	/**
	 * This overload has no id check of its own; the final addIdsToPlaylist overload rejects ids of
	 * 0 or below.
	 */
	public static int addToPlaylist(Context context, long playlistID, String globalId,
            boolean useCustomeSortOrder, QueueDetail detail) {
	    return addIdsToPlaylist(context, playlistID, Collections.singletonList(globalId), useCustomeSortOrder, detail);
	}

	/**
	 * <p>
	 * The songs to be added should be identified by global id.
	 * 
	 * @param context
	 * @param playlistId
	 * @param globalIds
	 * @return
	 */
	public static int addIdsToPlaylist(Context context, long playlistId,
			List<String> globalIds, boolean useCustomeSortOrder,
			QueueDetail detail) {
	    // Defaults isShowSameSong to false.
	    return addIdsToPlaylist(context, playlistId, globalIds, useCustomeSortOrder, detail, false);
	}

	public static int addIdsToPlaylist(Context context, long playlistId,
            List<String> globalIds, boolean useCustomeSortOrder,
            QueueDetail detail, boolean isShowSameSong) {
	    // Defaults isUpload to true.
	    return addIdsToPlaylist(context, playlistId, globalIds, useCustomeSortOrder, detail, isShowSameSong, true);
	}
	
	public static int addIdsToPlaylist(Context context, long playlistId,
            List<String> globalIds, boolean useCustomeSortOrder,
            QueueDetail detail, boolean isShowSameSong, boolean isUpload) {
	    // Defaults isNotify to true.
	    return addIdsToPlaylist(context, playlistId, globalIds, useCustomeSortOrder, detail, isShowSameSong, isUpload, true);
	}

	/**
	 * Returns the number of member rows actually inserted, which can be fewer than the ids given
	 * after path filtering and the unique bulk insert.
	 */
	public static int addIdsToPlaylist(Context context, long playlistId,
			List<String> globalIds, boolean useCustomeSortOrder,
            QueueDetail detail, boolean isShowSameSong, boolean isUpload,
            boolean isNotify) {
		if (playlistId <= 0L) {
			MusicLog.w(TAG, "Invalid playlistId");
			return 0;
		}

		if (globalIds == null || globalIds.isEmpty()) {
			return 0;
		}

		int count = 0;
		int hungamaCount = 0;
		// Member URI for this playlist, wrapped with the caller's notify flag so observers can be
		// kept quiet during batch work.
		final Uri playlistUri = MusicStore.wrapWithNotify(MusicStore.Playlists.Members.getUri(String.valueOf(playlistId)), isNotify);
		// Reading the max play_order, filtering and inserting all happen under one monitor, so
		// concurrent adds through this class get play_order ranges that do not overlap.
		synchronized (MusicStore.Playlists.Members.URI_ALL) {
		    int offset = 0;
	        Cursor cursor = SqlUtils.query(context, playlistUri,
                    new String[] { Strings.formatStd(
                    "max(%s)",
                    "play_order") }, null, null, null);
	        try {
	            if (cursor != null && cursor.moveToFirst()) {
	                // New songs continue after the highest existing order. A max of 9 makes the
	                // first new song 10. With no cursor row, the offset stays 0.
	                offset = cursor.getInt(0) + 1;
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }

	        List<String> filtered = filterByUniquePath(context, playlistId, globalIds);
	        List<ContentValues> result = addNormalTrackToPlaylist(context, playlistUri, filtered, offset);
			count = result.size();
			for (ContentValues value : result) {
			    // Only rows that were actually inserted are counted, so the upload fires only when
			    // a source-5 song was really added.
			    if (GlobalIds.getSource(value.getAsString("audio_global_id")) == 5) {
			        hungamaCount++;
			    }
			}
		}
		// date_modified is touched even when nothing was inserted.
		updatePlaylistDateModified(context, playlistId, isNotify);

		if (hungamaCount > 0 && isUpload) {
		    HungamaMusicSyncManager.upload(context);
        }
		return count;
	}

	/**
	 * Removes source-1 ids whose file path (_data in the scanned-audio table) already appears
	 * among the playlist's members, so the same file is not added twice under another id. Ids from
	 * other sources always pass through, and the input order is kept.
	 */
	private static List<String> filterByUniquePath(Context context, long playlistId, List<String> globalIds) {
	    List<String> localMusicIds = new ArrayList<String>();
	    for (String globalId : globalIds) {
	        if (GlobalIds.getSource(globalId) == 1) {
	            localMusicIds.add(GlobalIds.getId(globalId));
	        }
	    }
	    
	    // Short-circuit: with no source-1 ids, the caller's own list is returned, not a copy.
	    if (localMusicIds.isEmpty()) {
	        return globalIds;
	    }
	    
	    // Works on a copy so that remove() below does not change the caller's list.
	    List<String> result = new ArrayList<String>(globalIds);
	    
	    Uri detailUri = MusicStore.Playlists.Members.getDetailUri(Long.toString(playlistId));
	    Cursor cursor = SqlUtils.query(context, detailUri, new String[] {"_data"}, null, null, null);
	    Set<String> existsPaths = new HashSet<String>();
	    if (cursor != null) {
	        try {
	            while (cursor.moveToNext()) {
	                String path = cursor.getString(0);
	                if (!TextUtils.isEmpty(path)) {
	                    existsPaths.add(path);
	                }
	            }
	        } finally {
	            cursor.close();
	        }
	    }

	    if (!localMusicIds.isEmpty()) {
	        String[] projection = new String[] {"_data", "_id"};
            String selection = "_id IN " + SqlUtils.concatStringAsSet(localMusicIds);
            cursor = SqlUtils.query(context, MusicStoreBase.ScannedAudios.URI, projection, selection, null, null);
            if(cursor != null) {
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String path = cursor.getString(0);
                        if (existsPaths.contains(path)) {
                            String id = cursor.getString(1);
                            // The global id is rebuilt from the plain id with source 1 to match
                            // the input entries. remove(Object) drops only the first equal
                            // element, so if the input listed the same id twice, one copy stays.
                            result.remove(GlobalIds.toGlobalId(id, 1));
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    StreamHelper.closeSafe(cursor);
                }
            }
	    }
	    
	    return result;
	}

    /**
     * Assigns consecutive play_order values from the offset; offset 10 with three ids gives 10, 11
     * and 12. bulkInsertUniquely is keyed on audio_global_id, and its returned values are what
     * callers count.
     */
    private static List<ContentValues> addNormalTrackToPlaylist(Context context, Uri playlistUri, List<String> audioGlobalIds, int playOrderOffset) {
        int count = audioGlobalIds.size();
        ContentValues[] result = new ContentValues[count];

        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put("audio_global_id", audioGlobalIds.get(i));
            values.put("play_order", playOrderOffset + i);
            result[i] = values; 
        }
        
        // The caller already holds this same monitor. Java monitors are reentrant, so this nested
        // lock does not block.
        synchronized (MusicStore.Playlists.Members.URI_ALL) {
            return SqlUtils.bulkInsertUniquely(context, playlistUri, 
                    result, "audio_global_id", false);
        }
    }

	/**
	 * Single-key convenience that wraps the key in a one-element list.
	 */
	public static void removeFromPlaylist(Context context, long playlistId,
			AggregateKey key, QueueDetail detail) {
		removeFromPlaylist(context, playlistId,
				Collections.singletonList(key), detail);
	}

	/**
	 * Global ids are resolved on the calling thread from the playlist's detail URI. Only the
	 * marking update is handed to AsyncTaskExecutor, so this method returns before any row
	 * changes. A null or empty list returns without any query.
	 */
	public static void removeFromPlaylist(final Context context,
			final long playlistId, final List<AggregateKey> songs,
			QueueDetail detail) {
		if (songs == null || songs.isEmpty()) {
			return;
		}

		final Uri detailUri = MusicStore.Playlists.Members.getDetailUri(String.valueOf(playlistId));
		final List<String> globalIds = AggregateManager.getGlobalIds(context, detailUri, songs);
		AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeFromPlaylistByGlobalId(context, playlistId, globalIds);
            }
        });
	}

	/**
	 * Defaults isNotify to true.
	 */
	public static void updatePlaylistDateModified(Context context, long playlistId){
	    updatePlaylistDateModified(context, playlistId, true);
	}

	/**
	 * Stored in seconds: the millisecond clock is divided by 1000 and the remainder dropped, so
	 * 5,999 ms becomes 5.
	 */
	public static void updatePlaylistDateModified(Context context, long playlistId, boolean isNotify) {
	    ContentValues values = new ContentValues();
	    values.put("date_modified", System.currentTimeMillis() / 1000);
	    SqlUtils.update(context, MusicStore.wrapWithNotify(MusicStore.Playlists.URI_PRIVATE, isNotify), values, "_id=?",
	            new String[] {String.valueOf(playlistId)});
	}

    /**
     * Defaults isNotify to true.
     */
    public static int removeAllFromPlaylistDirectly(Context context, long playlistId) {
        return removeAllFromPlaylistDirectly(context, playlistId, true);
    }

    /**
     * Unlike removeFromPlaylistByGlobalId, this deletes every member row outright, sets no sync
     * state and leaves date_modified unchanged. Returns the number of rows deleted.
     */
    public static int removeAllFromPlaylistDirectly(Context context, long playlistId, boolean isNotify) {
        Uri detailUri = MusicStore.Playlists.Members.getUri(String.valueOf(playlistId));

        synchronized (MusicStore.Playlists.Members.URI_ALL) {
            return SqlUtils.delete(context, MusicStore.wrapWithNotify(detailUri, isNotify), null, null);
        }
    }

    /**
     * Members are not deleted; both sync-state columns are set to 1 for every matching
     * audio_global_id. date_modified and the upload run only when at least one row changed. The
     * upload is triggered if any passed id has source 5, not only ids whose rows matched.
     */
    private static int removeFromPlaylistByGlobalId(Context context, long playlistId, Collection<String> globalIds) {
		if (globalIds == null || globalIds.isEmpty()) {
			return 0;
		}

		// Mark those songs as removed.
		final Uri playlistUri = MusicStore.Playlists.Members.getUri(String.valueOf(playlistId));
		int count = 0;
		synchronized (MusicStore.Playlists.Members.URI_ALL) {
            final ContentValues values = new ContentValues();
            values.put("mi_sync_track_state", 1);
            values.put("thirdparty_sync_track_state", 1);
            count = SqlUtils.update(context, playlistUri, 
                values, 
                Strings.formatStd("%s IN %s", 
                    "audio_global_id", SqlUtils.concatStringAsSet(globalIds)), null);
		}

		if (count > 0) {
		    updatePlaylistDateModified(context, playlistId);

		    boolean hasHungamaId = false;
	        for (final String globalId : globalIds) {
	            if (GlobalIds.getSource(globalId) == 5) {
	                hasHungamaId = true;
	                break;
	            }
	        }
	        if (hasHungamaId) {
	            HungamaMusicSyncManager.upload(context);
	        }
		}

		return count;
	}

	/**
	 * Returns 0, not -1 as queryPlayListId does, when the global id is empty or no row matches.
	 * The type is formatted into the SQL with %d, while the globalId is bound as an argument.
	 */
	public static long getPlaylistId(Context context, String globalId, int type) {
		if (TextUtils.isEmpty(globalId)) {
			return 0;
		}

		Cursor cursor = SqlUtils.query(context, MusicStore.Playlists.URI_PRIVATE,
				new String[] { "_id" },
				Strings.formatStd(
						"%s = ? AND %s = %d",
						"globalId", "list_type", type),
				new String[] { globalId }, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Returns -1 when no row has this id.
	 */
	public static int getPlaylistType(Context context, long id) {
        Cursor cursor = SqlUtils.query(context, MusicStore.Playlists.URI_PRIVATE,
                new String[] { "list_type" },
                "_id=?",
                new String[] { String.valueOf(id) }, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
	}

	/**
	 * Updates by id alone, without the type check or lock used by updatePlaylist. Returns the
	 * number of rows changed.
	 */
	public static int renamePlaylist(Context context, long id, String name){
		Uri uri = MusicStore.Playlists.URI_PRIVATE;
		String where = "_id = " + id;
		ContentValues values = new ContentValues(1);
		values.put("name", name);
		return SqlUtils.update(context, uri, values, where, null);
	}

	/**
	 * Collects ids of rows with list_type from 100 to 200 inclusive. deleteMembersDirectlyAtOnce
	 * treats these playlists as the online ones.
	 */
	public static List<Long> getOnlinePlaylists(Context context) {
		List<Long> onlinePlaylists = Lists.newArrayList();
		Cursor cursor = SqlUtils.query(context,
				MusicStore.Playlists.URI_PRIVATE,
				new String[] { "_id" },
				Strings.formatStd(
						"%s>=? AND %s<=?",
						"list_type",
						"list_type"),
				new String[] {
						String.valueOf(100),
						String.valueOf(200) }, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					onlinePlaylists.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		return onlinePlaylists;
	}

	/**
     * Delete records in MusicStore.Playlists.Members.URI_ALL directly, in batches.
     * 
     * @param context
     * @param globalIds
     */
    public static void deleteMembersDirectly(final Context context, List<String> globalIds) {
        // Batch size 100 keeps each IN list built per call bounded.
        CollectionHelper.handleBatch(globalIds, 100, new CollectionHelper.OnceHandler<String>() {
            @Override
            public void handle(List<String> once) {
                deleteMembersDirectlyAtOnce(context, once);
            }

        });
    }

    /**
     * Invalid global ids are dropped without notice. The rest are split into source 1 and all
     * other sources, and each group gets different treatment.
     */
    private static void deleteMembersDirectlyAtOnce(final Context context, List<String> globalIds) {
        List<String> localIds = Lists.newArrayList();
        List<String> onlineIds = Lists.newArrayList();
        for (String globalId : globalIds) {
            if (GlobalIds.isValid(globalId)) {
                if (GlobalIds.getSource(globalId) == 1) {
                    localIds.add(globalId);
                } else {
                    onlineIds.add(globalId);
                }
            }
        }

        synchronized (MusicStore.Playlists.Members.URI_ALL) {
            // Source-1 ids: their member rows in every playlist are hidden and marked for sync.
            // Then the private audio rows with those global ids and source 1 are deleted.
            if (!localIds.isEmpty()) {
                String globalIdString = SqlUtils.concatStringAsSet(localIds);

                final Uri uri = MusicStore.Playlists.Members.URI_ALL;
                final String where = "audio_global_id IN " + globalIdString;
                ContentValues values = new ContentValues();
                values.put("show_or_delete", 1);
                values.put("mi_sync_track_state", 1);
                values.put("thirdparty_sync_track_state", 1);
                SqlUtils.update(context, uri, values, where, null);

                final Uri scannedAudiosUri = MusicStoreBase.Audios.URI_PRIVATE;
                final String associateWhere = "global_id IN " + globalIdString + " AND source = 1";
                SqlUtils.delete(context, scannedAudiosUri, associateWhere, null);
            }

            // Other sources: members in lists outside the 100–200 type range are hidden and marked
            // for sync. Members inside those online lists only get show_or_delete, and their sync
            // state is left as it was.
            if (!onlineIds.isEmpty()) {
                Uri uri = MusicStore.Playlists.Members.URI_ALL;
                String idsExp = SqlUtils.concatStringAsSet(onlineIds);
                String playlistExp = SqlUtils.concatNumberAsSet(getOnlinePlaylists(context));

                ContentValues values = new ContentValues();
                values.put("show_or_delete", 1);
                values.put("mi_sync_track_state", 1);
                values.put("thirdparty_sync_track_state", 1);

                String notInWhere = Strings.formatStd("(%s IN %s) AND (%s NOT IN %s)",
                        "audio_global_id", idsExp, "playlist_id", playlistExp);
                SqlUtils.update(context, uri, values, notInWhere, null);

                // Cleared so the second update does not also write the sync-state columns.
                values.clear();
                values.put("show_or_delete", 1);
                String inWhere = Strings.formatStd("(%s IN %s) AND (%s IN %s)",
                        "audio_global_id", idsExp, "playlist_id", playlistExp);
                SqlUtils.update(context, uri, values, inWhere, null);
            }
        }
    }
    
    /**
     * Ensure the preset playlist with the given id exists in DB.
     * 
     * @param context
     * @param listType
     */
    public static void ensurePresetPlaylistExist(Context context, long listType) {
        // listType is used as the row id in getItemUri. A row is inserted only when the query
        // returns a cursor with no rows; a null cursor leads to no insert.
        synchronized (MusicStore.Playlists.URI_PRIVATE) {
            Cursor cursor = SqlUtils.query(context,
                    MusicStore.Playlists.getItemUri(String.valueOf(listType)),
                    new String[] { "_id" }, null, null, null);
            if (cursor != null) {
                try {
                    if (!cursor.moveToFirst()) {
                        ContentValues values = MusicDBHelper.getPresetPlaylistValues(listType);
                        SqlUtils.insert(context, MusicStore.Playlists.URI_PRIVATE, values);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * Update the specified online playlist in async manner, this method will return immediately.
     * If the update task for this playlist is already in progress, the call is ignored.
     * 
     * @param context
     * @param playlistId
     *          local id of the playlist
     * @return  
     *          the result of scheduling the update task
     */
    public static boolean updateOnlinePlaylistAsync(final Context context, final long playlistId) {
        // The key is per playlist, so a second call while that playlist's update is in progress is
        // ignored. The runnable only queues InnerAsyncTask, and the return value is whatever
        // ScheduleExecutor reports.
        return ScheduleExecutor.executeOnceInProgressLifeCycle(SCHEDUAL_KEY_PLAYLIST_UPDATE + playlistId, new Runnable() {
            @Override
            public void run() {
                AsyncTaskExecutor.execute(new InnerAsyncTask(context, playlistId));
            }
        });
    }
    
    /**
     * Update the specified online playlist in sync manner. The members are replaced by the
     * online copy, while members the user has marked as removed stay marked as removed.
     * 
     * @param context
     * @param playlistId
     */
    @SuppressWarnings({"resource", "unchecked"})
	public static void updateOnlinePlaylist(final Context context, long playlistId) {
        // Nothing changes if the row is missing, its global id is invalid or its type is not
        // online. Existing members are also kept when the remote query fails or returns no songs.
        QueueDetail queueDetail = getOnlineQueueDetail(context, playlistId);
        if (queueDetail == null || !MusicStore.Playlists.isOnlineType(queueDetail.type)) {
            return;
        }

        Result result = SongQuery.query(queueDetail);
        if (result.mErrorCode == OnlineErrorCode.OK && result.mData != null
                && !((List<Song>) result.mData).isEmpty()) {
            // Order matters: removed gids are read before the delete that would erase them, then
            // members are reinserted and the removed mark is reapplied. The delete and the
            // re-marking use a non-notifying URI, so observers get the single notifyChange at the
            // end.
            final Uri uri = MusicStore.Playlists.Members.getUri(String.valueOf(playlistId));
            try {
                final Uri notifyUri = MusicStore.wrapWithNotify(uri, false);
                // Preserve "to-be-deleted" status records.
                final Collection<String> removedGids = getLocalRemovedMembers(context, playlistId);
                // Delete old data.
                SqlUtils.delete(context, notifyUri, null, null);
                // Insert new data.
                addToPlaylist(context, playlistId, (List<Song>) result.mData, false, queueDetail);
                // Update "to-be-deleted" status gids.
                if (!removedGids.isEmpty()) {
                    final ContentValues values = new ContentValues();
                    values.put("show_or_delete", 1);
                    // Re-marking sets only show_or_delete, in batches of 100; the sync-state
                    // columns of the new rows are not restored.
                    CollectionHelper.handleBatch(Lists.<String> newArrayList(removedGids), 100, new CollectionHelper.OnceHandler<String>() {
                        @Override
                        public void handle(List<String> once) {
                            final String selection = "audio_global_id IN " + SqlUtils.concatStringAsSet(once);
                            SqlUtils.update(context, notifyUri, values, selection, null);
                        }
                    });
                }
            } finally {
                // In finally, so observers are told even if a step above throws.
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * Gathers audio_global_id of rows with show_or_delete 1; the set collapses duplicates.
     */
    private static Collection<String> getLocalRemovedMembers(Context context, long playlistId) {
        final Set<String> removedGlobalIds = Sets.newHashSet();

        final Uri uri = MusicStore.Playlists.Members.getUri(String.valueOf(playlistId));
        final String selection = "show_or_delete=?";
        String[] selectionArgs = new String[] { String.valueOf(1) };
        String[] projection = new String[] { "audio_global_id" };
        final Cursor cursor = SqlUtils.query(context, uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    removedGlobalIds.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }

        return removedGlobalIds;
    }

    /**
     * Returns null when the row is missing or its globalId is invalid. Otherwise the QueueDetail
     * is built from the type, the plain id taken from the global id, and the name.
     */
    private static QueueDetail getOnlineQueueDetail(Context context, long playlistId) {
        QueueDetail queueDetail = null;
        final Cursor cursor = SqlUtils.query(context, MusicStore.Playlists.getItemUri(String.valueOf(playlistId)),
                new String[] {
                        "list_type",
                        "globalId",
                        "name" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int type = cursor.getInt(0);
                    final String globalId = cursor.getString(1);
                    if (GlobalIds.isValid(globalId)) {
                        final String id = GlobalIds.getId(globalId);
                        final String title = cursor.getString(2);
                        queueDetail = new QueueDetail(type, id, title);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return queueDetail;
    }
    
    /**
     * clean up the covers of playlist which is no longer in use(removed from playlist album)
     */
	public static void trimAsync() {
	    // Scheduled at most once per day-long period. The callable starts a minimum-priority
	    // thread and returns true at once, before trimming finishes. That thread holds the
	    // URI_PRIVATE monitor while trimming, so playlist writes through this class wait for it.
	    ScheduleExecutor.executeOnceInPeriod(ApplicationHelper.instance().getContext(), SCHEDULE_TRIM_PLAYLIST_COVER, PLAYLIST_COVER_LIFE,
	            new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        Thread thread = new Thread(TAG) {
                            @Override
                            public void run() {
                                synchronized (MusicStore.Playlists.URI_PRIVATE) {
                                    long start = SystemClock.uptimeMillis();
                                    int count = trimUnusedPlaylistCover();
                                    MusicLog.i(TAG, "trim playlist cover cache cost=" + (SystemClock.uptimeMillis() - start)
                                            + ", delete count=" + count);
                                }
                            }
                        };
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                        return true;
                    }
                });
	}

    /**
     * Keeps a file only when its file URI string equals, exactly, the icon_url of some type 0
     * playlist, and deletes every other file in the playlist directory. A missing directory gives
     * 0. A failed delete is logged and not counted.
     */
    private static int trimUnusedPlaylistCover() {
        final Set<String> coverUris = new HashSet<String>();
        Cursor cursor = Query.build().setUri(MusicStore.Playlists.URI_PRIVATE)
                .setColumns(new String[] { "icon_url" }).setSelection("list_type=0").query();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    coverUris.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }

        File[] files = null;
        File playlistDir = StorageConfig.getPlaylistDirForMain(false);
        if (playlistDir != null && playlistDir.exists()) {
            files = playlistDir.listFiles();
        }
        int count = 0;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Comparison is on the full URI string, so an icon_url stored in another form,
                // such as a plain path, does not protect its file.
                if (!coverUris.contains(Uri.fromFile(files[i]).toString())){
                    if (files[i].delete()) {
                        count++;
                    } else {
                        MusicLog.i(TAG, "Delete " + files[i] + " failed.");
                    }
                }
            }
        }
        return count;
    }

    /**
     * Holds the context weakly so a pending task does not keep it alive. If the context has been
     * collected, the update is skipped.
     */
    private static class InnerAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;
        private long playlistId;

        InnerAsyncTask(Context context, long playlistId) {
            contextRef = new WeakReference<Context>(context);
            this.playlistId = playlistId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (contextRef.get() != null) {
                // Runs the synchronous update on the task's background thread.
                PlaylistManager.updateOnlinePlaylist(contextRef.get(), playlistId);
            }
            return null;
        }
    }
	
}
