/*
 * Maps display URIs to the loader builders that serve them. A static initializer fills a URI
 * matcher once, pairing each builder with the segment patterns it answers. The same builder is
 * often registered under several patterns. find() first converts any URI whose scheme is not
 * miui-music through the hybrid URL parser, then looks the result up in the matcher.
 */
package com.miui.player.display.loader.builder;

import android.net.Uri;

import com.miui.player.component.HybridUriParser;
import com.miui.player.display.loader.HungamaListingLoader;
import com.miui.player.display.loader.Loader;
import com.miui.player.display.loader.OnlineArtistLoader;
import com.miui.player.display.loader.SearchHistoryLoader;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.util.UriObjectMatcher;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;

public final class LoaderDef implements DisplayUriConstants {
    /**
     * Common entry point for all registered builders: given a referrer and the request URI, it
     * returns the loader for that screen.
     */
    public static interface LoaderBuilder {
        public abstract Loader<DisplayItem> build(String ref, Uri uri);
    }

    /****************************************************
     * Do Not Remove Me
     ****************************************************/
    public static void initStaticBlock() {
        // just for make sure run static block
        MusicLog.i(TAG, "iniStaticBlock");
    }

    private static final String TAG = "LoadedDef";
    /**
     * Declared before the static block, so the matcher exists when the block starts adding to it.
     */
    private static final UriObjectMatcher<LoaderBuilder> URI_MATCHER = new UriObjectMatcher<LoaderBuilder>();

    static {
        // The registration is wrapped in a trace section.
        MusicTrace.beginTrace(TAG, "init static block");

        URI_MATCHER.add(SongLoader.ALL, "display", "all", "music");
        URI_MATCHER.add(SongLoader.SCANNED, "display", "scanned", "music");
        // FolderLoader's click URIs put the encoded folder path where this pattern has "*".
        URI_MATCHER.add(SongLoader.SCANNED_SORT, "display", "scanned", "folder", "*", "music");
        URI_MATCHER.add(SongLoader.ALBUM_MIXED_SONG, "display", "scanned", "album", "*", "music");
        URI_MATCHER.add(SongLoader.LOCAL_SEARCH_MUSIC, "display", "local_search", "music");
        URI_MATCHER.add(SongLoader.LOCAL_SEARCH_INSTANT_MUSIC, "display", "local_search", "instant", "music");
        URI_MATCHER.add(SongLoader.SCANNED_SORT, "display", "scanned", "artist", "*", "music");
        URI_MATCHER.add(AlbumLoader.SCANNED_ARTIST, "display", "scanned", "artist", "*", "album");
        // One builder can back several URIs; the favorite-song song, artist-song and album-song
        // pages share the song builders used above.
        URI_MATCHER.add(SongLoader.ALL, "display", "favorite_song", "music");
        URI_MATCHER.add(SongLoader.ALL, "display", "favorite_song", "artist", "*", "music");
        URI_MATCHER.add(SongLoader.ALBUM_MIXED_SONG, "display", "favorite_song", "album", "*", "music");
        URI_MATCHER.add(SongLoader.FAVORITES, "display", "favorites", "music");
        URI_MATCHER.add(SongGroupLoader.FAVORITE_ARTIST, "display", "favorites", "artist");
        URI_MATCHER.add(AlbumLoader.FAVORITE_ALBUM, "display", "favorites", "album");
        URI_MATCHER.add(SongGroupLoader.FAVORITE_RECOMMEND, "display", "favorites", "recommend");
        URI_MATCHER.add(SongLoader.NOWPLAYING, "display", "nowplaying", "music");
        URI_MATCHER.add(SongLoader.HISTORY, "display", "nowplaying_history", "music");
        URI_MATCHER.add(SongLoader.MULTICHIOCE, "display", "multichoice", "music");
        URI_MATCHER.add(SongLoader.SONGPICKER, "display", "songpicker", "music", "*");
        URI_MATCHER.add(SongGroupLoader.SONG_PICK_CATEGORY, "display", "songpicker_category", "music", "*");
        // The scanned-folder page uses the filtered folder list; folderfilter uses the picker that
        // keeps unselected folders.
        URI_MATCHER.add(FolderLoader.FILTERD, "display", "scanned", "folder");
        URI_MATCHER.add(FolderLoader.PICKER, "display", "folderfilter");
        URI_MATCHER.add(ArtistLoader.SCANNED, "display", "scanned", "artist");
        URI_MATCHER.add(ArtistLoader.FAVORITE, "display", "favorite_song", "artist");
        URI_MATCHER.add(ArtistLoader.ONLINE, "display", "artists", "*", "*");
        URI_MATCHER.add(ArtistLoader.LOCAL_SEARCH_INSTANT, "display", "local_search", "instant", "artist");
        URI_MATCHER.add(AlbumLoader.SCANNED, "display", "scanned", "album");
        URI_MATCHER.add(AlbumLoader.FAVORITE, "display", "favorite_song", "album");
        URI_MATCHER.add(AlbumLoader.LOCAL_SEARCH, "display", "local_search", "album");
        URI_MATCHER.add(AlbumLoader.LOCAL_SEARCH_INSTANT, "display", "local_search", "instant", "album");
        URI_MATCHER.add(SongGroupLoader.INSTANCE, "display", "home", "local");
        URI_MATCHER.add(SongGroupLoader.PLAYLIST, "display", "playlist");
        URI_MATCHER.add(SongGroupLoader.FAVORITE_ARTIST, "display", "favorite_artist");
        URI_MATCHER.add(SearchHistoryLoader.sBuilder, "display", "search_history");
        URI_MATCHER.add(SongLoader.PLAYLIST, "display", "playlist", "*", "music");
        URI_MATCHER.add(LocalSearchInstantLoader.sBuilder, "display", "scanned", "instant");
        URI_MATCHER.add(OnlineArtistLoader.sBuilder, "display", "artist");
        // The home/local/scanned aliases reuse the same builders as the plain scanned pages.
        URI_MATCHER.add(SongLoader.SCANNED, "display", "home", "local", "scanned", "music");
        URI_MATCHER.add(ArtistLoader.SCANNED, "display", "home", "local", "scanned", "artist");
        URI_MATCHER.add(AlbumLoader.SCANNED, "display", "home", "local", "scanned", "album");
        URI_MATCHER.add(FolderLoader.FILTERD, "display", "home", "local", "scanned", "folder");
        URI_MATCHER.add(SongLoader.HISTORY_MUSIC, "display", "history", "music");
        // All search result types and instant search go to one listing builder.
        URI_MATCHER.add(HungamaListingLoader.sBuilder, "display", "search", "search", "song");
        URI_MATCHER.add(HungamaListingLoader.sBuilder, "display", "search", "search", "artist");
        URI_MATCHER.add(HungamaListingLoader.sBuilder, "display", "search", "search", "album");
        URI_MATCHER.add(HungamaListingLoader.sBuilder, "display", "search", "search", "recommend");
        URI_MATCHER.add(HungamaListingLoader.sBuilder, "display", "search", "search", "video");
        URI_MATCHER.add(HungamaListingLoader.sBuilder, "display", "search", "instant");

        MusicTrace.endTrace();
    }

    public static LoaderBuilder find(Uri uri) {
        if (!"miui-music".equals(uri.getScheme())) {
            // Other schemes are first mapped to a display URI by the hybrid parser, and the
            // converted URI is used for the lookup.
            uri = HybridUriParser.getDisplayUriFromUrl(uri.toString());
        }
        return URI_MATCHER.get(uri);
    }
}
