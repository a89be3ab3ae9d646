/*
 * Caches the song count for each playlist id, keyed by the id as a string. It reloads on changes
 * to the playlist member table and is also hooked to the playlist and scanned-audio URIs through
 * ChangeNotifier. One grouped query counts members per playlist. The all, local and history queues
 * are counted by running SongQuery and stored under synthetic ids near Long.MAX_VALUE. get()
 * reports 0 for unknown ids, and hasInit tells callers whether the singleton exists with a base
 * version above zero.
 */
package com.miui.player.content.cache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.ArrayMap;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.ChangeNotifier;
import com.miui.player.content.MusicStore;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.toolbox.TrackFilter;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.service.QueueDetail;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.Strings;

import java.util.List;
import java.util.Map;

public class PlaylistCountCache extends AbsDataCache<String, Integer> {
    private static PlaylistCountCache sCache;

    /**
     * Paired with grouping on playlist_id, so each result row is one playlist and its member
     * count.
     */
    private static final String PLAYLIST_COUNT = "COUNT(playlist_id) AS count";
    private static final String PLAYLIST_GROUPBY = "playlist_id";

    private static final Uri MEMBER_URI = MusicStore.Playlists.Members.URI_ALL;
    /**
     * The group-by clause is attached to the detail URI through MusicStore.wrapWithGroupBy.
     */
    private static final Uri MEMBER_QUERY_URI = MusicStore.wrapWithGroupBy(MusicStore.Playlists.Members.URI_ALL_DETAIL,
            PLAYLIST_GROUPBY);
    private static final Uri PLAYLIST_URI = MusicStore.Playlists.URI_PRIVATE;

    private PlaylistCountCache() {
        super(MEMBER_URI, 3000, "com.miui.player.PLAYLIST_SIZE_CHANGED");
        // The ChangeNotifier objects are not kept in fields; each is created with this cache, one
        // URI and 3000.
        new ChangeNotifier(this, PLAYLIST_URI, 3000);
        new ChangeNotifier(this, MusicStoreBase.ScannedAudios.URI, 3000);
    }

    @Override
    protected Map<String, Integer> loadInBackground() {
        Map<String, Integer> map = new ArrayMap<String, Integer>();

        Context context = ApplicationHelper.instance().getContext();
        // With arguments 0, 100 and 200 the filter reads show_or_delete = 0 OR (100 < list_type
        // AND list_type < 200), wrapped by the track blacklist.
        Cursor c = SqlUtils.query(context, MEMBER_QUERY_URI, new String[] {
                PLAYLIST_GROUPBY,
                PLAYLIST_COUNT,
        }, TrackFilter.wrapWithBlacklist(context, Strings.formatStd("%s=? OR (?<list_type and list_type<?)",
                "show_or_delete")),
                new String[] {
                        String.valueOf(0),
                        String.valueOf(100),
                        String.valueOf(200),
                }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // Column 0 is the playlist id, used as the string key, and column 1 is its
                    // count.
                    map.put(c.getString(0), c.getInt(1));
                }
            } finally {
                c.close();
            }
        }

        /*
         * Song counts of the preset queues, read through SongQuery with their QueueDetail.
         */
        List<Song> tracks = SongQuery.query(QueueDetail.getAll()).mData;
        
        // The all queue is stored under Long.MAX_VALUE, that is "9223372036854775807", local under
        // MAX_VALUE - 7 and history under MAX_VALUE - 8. A null result stores 0.
        map.put(String.valueOf(Long.MAX_VALUE), tracks == null ? 0 : tracks.size());

        tracks = SongQuery.query(QueueDetail.getLocal()).mData;
        
        map.put(String.valueOf(Long.MAX_VALUE - 7), tracks == null ? 0 : tracks.size());

        tracks = SongQuery.query(QueueDetail.getHistory()).mData;
        
        map.put(String.valueOf(Long.MAX_VALUE - 8), tracks == null ? 0 : tracks.size());
        return map;
    }

    /**
     * Checked under the class lock so it cannot race with instance() or destroyCache().
     */
    public synchronized static boolean hasInit() {
        return sCache != null && sCache.getVersion() > 0;
    }

    public synchronized static PlaylistCountCache instance() {
        if (sCache == null) {
            sCache = new PlaylistCountCache();
        }
        return sCache;
    }

    public synchronized static void destroyCache() {
        if (sCache != null) {
            sCache.destroy();
            sCache = null;
        }
    }

    @Override
    public Integer get(String playlistId) {
        Integer count = super.get(playlistId);
        // Missing ids read as 0, never null.
        return count == null ? 0 : count;
    }
}
