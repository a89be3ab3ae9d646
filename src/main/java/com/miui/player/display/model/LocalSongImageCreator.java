package com.miui.player.display.model;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.miui.player.util.volley.LocalResourceHandler;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.Pools;
import com.xiaomi.music.util.Strings;

import java.util.Map;

/**
 * Builds the album-art url of a local song that has no album url: a "local_resource" url that
 * LocalResourceHandler resolves to the album file, the embedded art or a download. Songs of one
 * album share the url built for the first of them. Take creators from Pool and give them back
 * when done; a released creator forgets its urls.
 */
public final class LocalSongImageCreator {
    private final Map<String, String> mAlbumUrls = new ArrayMap<>();

    private LocalSongImageCreator() {
    }

    /**
     * Returns "" for a song whose album is hidden or has no name.
     */
    public String get(Song song) {
        if (song.shouldHideAlbum() || TextUtils.isEmpty(song.mAlbumName)) {
            return "";
        }

        String key = song.mAlbumName + "/" + Strings.nullToEmpty(song.mArtistName);
        String url = mAlbumUrls.get(key);
        if (url == null) {
            ResourceSearchInfo info = ResourceSearchInfo.create(ResourceSearchInfo.TYPE_ALBUM, song);
            url = Strings.nullToEmpty(LocalResourceHandler.get().getUrl(info, 0, 0));
            mAlbumUrls.put(key, url);
        }
        return url;
    }

    public static final class Pool {
        private static final Pools.Pool<LocalSongImageCreator> sPool =
                new Pools.SynchronizedPool<LocalSongImageCreator>(2) {
                    @Override
                    protected LocalSongImageCreator createObject() {
                        return new LocalSongImageCreator();
                    }

                    @Override
                    public boolean release(LocalSongImageCreator instance) {
                        instance.mAlbumUrls.clear();
                        return super.release(instance);
                    }
                };

        public static LocalSongImageCreator acquire() {
            return sPool.acquire();
        }

        public static void release(LocalSongImageCreator creator) {
            sPool.release(creator);
        }
    }
}
