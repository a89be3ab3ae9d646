/*
 * Data cache holding a single value: the number of private playlist rows whose list_type is
 * TYPE_ARTIST, stored under one fixed key. The behaviour given to AbsDataCache by the URI, timing
 * value and broadcast action in the constructor is defined there. Access goes through a lazily
 * created, class-synchronised singleton that destroyCache tears down.
 */
package com.miui.player.content.cache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.ArrayMap;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.MusicStore;
import com.miui.player.content.PlaylistType;
import com.xiaomi.music.sql.SqlUtils;

import java.util.Map;

/**
 * 收藏的歌手列表的大小
 */
public class FavoriteArtistCountCache extends
		AbsDataCache<String, Integer>{
	private static final String ARTIST_ID_FAVOR = "ARTIST_ID_FAVOR";
	private static final Uri PLAYLIST_URI = MusicStore.Playlists.URI_PRIVATE;
	private static FavoriteArtistCountCache sCache;
	
	private FavoriteArtistCountCache() {
		super(PLAYLIST_URI, 3000L, 
				"com.miui.player.PLAYLIST_SIZE_CHANGED");
	}
	
	@Override
	protected Map<String, Integer> loadInBackground() {
		Map<String, Integer> map = new ArrayMap<>();
		
		Context context = ApplicationHelper.instance().getContext();
        String selection = "list_type=?";
        String[] selectionArgs = new String[]{String.valueOf(PlaylistType.TYPE_ARTIST)};
        Cursor primaryCursor = SqlUtils.query(context, PLAYLIST_URI, 
        		new String[]{"_id"}, selection, selectionArgs, null);
        if (primaryCursor != null) {
        	map.put(ARTIST_ID_FAVOR, primaryCursor.getCount());
        	primaryCursor.close();
        }
		
		return map;
	}
	
	public synchronized static boolean hasInit() {
		// True only once the singleton exists and its version is above 0, as reported by
		// AbsDataCache.
		return sCache != null && sCache.getVersion() > 0;
	}
	
	public synchronized static FavoriteArtistCountCache instance() {
		if (sCache == null) {
			sCache = new FavoriteArtistCountCache();
		}
		
		return sCache;
	}
	
	public synchronized static void destroyCache() {
		if (sCache != null) {
			// Destroyed and dropped, so the next instance() builds a new cache that loads again.
			sCache.destroy();
			sCache = null;
		}
	}
	
	public Integer getFavoriteArtistCount() {
		Integer size = super.get(ARTIST_ID_FAVOR);
		// Reports 0 while no value has been loaded.
		return size == null ? 0 : size;
	}
}
