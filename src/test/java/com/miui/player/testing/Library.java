package com.miui.player.testing;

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
        long id = PlaylistManager.newPlaylist(RuntimeEnvironment.getApplication(), name, 0, null, null, null, true);
        add(id, titles);
        return id;
    }

    /** Adds the local songs with these titles to the playlist (99: the favourites). */
    public static void add(long playlist, String... titles) {
        PlaylistManager.addToPlaylist(RuntimeEnvironment.getApplication(), playlist, songs(titles), true, QueueDetail.getAll());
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
