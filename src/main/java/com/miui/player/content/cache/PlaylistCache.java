/*
 * Caches membership of a preset playlist as a map from AggregateKey to true, with one cache per
 * playlist held in a two-slot static array. Each load makes sure the preset playlist exists, reads
 * its visible, blacklist-filtered members and turns them into AggregateKeys. get() then works as a
 * membership test that returns false for missing keys. A slot is chosen from the playlist id and
 * paired with its update action in sActions.
 */
package com.miui.player.content.cache;

import android.content.Context;
import android.database.Cursor;
import android.util.ArrayMap;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.MusicStore;
import com.miui.player.content.toolbox.AggregateKey;
import com.miui.player.content.toolbox.AggregateManager;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.content.toolbox.TrackFilter;
import com.xiaomi.music.sql.SqlUtils;

import java.util.Map;

public class PlaylistCache extends AbsDataCache<AggregateKey, Boolean> {
    /**
     * Slot 0 goes with the favorite update action and slot 1 with the KTV one in sActions.
     */
    private static PlaylistCache[] sCaches = new PlaylistCache[2];
    private static String[] sActions = new String[] {
        "com.miui.player.FAVORITE_UPDATE",
        "com.miui.player.KTV_UPDATE",
    };

    private final long mPlaylistId;

    private PlaylistCache(long playlistId, long interval, String action) {
        super(MusicStore.Playlists.Members.getDetailUri(String.valueOf(playlistId)), interval, action);
        mPlaylistId = playlistId;
    }

    @Override
    protected Map<AggregateKey, Boolean> loadInBackground() {
        Map<AggregateKey, Boolean> map = new ArrayMap<AggregateKey, Boolean>();
        Context context = ApplicationHelper.instance().getContext();
        PlaylistManager.ensurePresetPlaylistExist(context, mPlaylistId);

        // Only rows with show_or_delete = 0 are taken as members. The five columns make up the
        // cursor passed to AggregateManager.getKeyArray.
        Cursor c = SqlUtils.query(context, MusicStore.Playlists.Members.getDetailUri(String.valueOf(mPlaylistId)),
                new String[] {
                        "global_id",
                        "title",
                        "artist",
                        "album",
                        "_data",
                },
                TrackFilter.wrapWithBlacklist(context, "show_or_delete=?"),
                new String[] {
                        String.valueOf(0)
                },
                null);
        if (c != null) {
            try {
                AggregateKey[] keys = AggregateManager.getKeyArray(c);

                for (AggregateKey key : keys) {
                    map.put(key, true);
                }
            } finally {
                c.close();
            }
        }
        return map;
    }

    @Override
    public Boolean get(AggregateKey key) {
        Boolean existed = super.get(key);
        // Absent keys read as false, never null.
        return existed == null ? false : existed;
    }

    /**
     * The slot index is 100 - playlistId - 1, so id 99 maps to slot 0 and id 98 to slot 1; only
     * these two ids fit the array. Each slot is built on first request with 1000 and its action.
     */
    public synchronized static PlaylistCache getCache(long playlistId) {
        int count = (int) (100 - playlistId - 1);
        if (sCaches[count] == null) {
            sCaches[count] = new PlaylistCache(playlistId, 1000, sActions[count]);
        }
        return sCaches[count];
    }

    /**
     * Uses the same index rule; the next getCache call for that id builds a new instance.
     */
    public synchronized static void destroyCache(long playlistId) {
        int count = (int) (100 - playlistId - 1);
        if (sCaches[count] != null) {
            sCaches[count].destroy();
            sCaches[count] = null;
        }
    }
}
