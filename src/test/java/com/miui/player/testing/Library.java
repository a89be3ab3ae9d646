package com.miui.player.testing;

import android.content.Context;

import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.service.QueueDetail;
import com.xiaomi.music.online.model.Song;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Playlists made the way the app makes them (PlaylistManager), of songs the scan has found. */
public final class Library {
    private Library() {
    }

    /** A new playlist of the local songs with these titles, in this order; its id. */
    public static long playlist(String name, String... titles) {
        Context context = RuntimeEnvironment.getApplication();
        long id = PlaylistManager.newPlaylist(context, name, 0, null, null, null, true);
        PlaylistManager.addToPlaylist(context, id, songs(titles), true, QueueDetail.getAll());
        return id;
    }

    /** The local songs with these titles, as the library lists them. */
    public static List<Song> songs(String... titles) {
        List<Song> all = SongQuery.query(QueueDetail.getAll()).mData;
        List<Song> songs = new ArrayList<>();
        for (String title : titles) {
            for (Song song : all) {
                if (title.equals(song.mName)) {
                    songs.add(song);
                }
            }
        }
        return songs;
    }
}
