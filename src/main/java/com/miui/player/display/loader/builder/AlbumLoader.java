/*
 * Turns songs and playlist rows from the local music database into album lists and builds the
 * root, item and empty-view display items for each album screen. A request URI is matched to a
 * query type, which picks a song query and adds a JSON selection filter and an optional artist.
 * The resulting songs are aggregated, sorted by an album key and merged into one Album per run of
 * consecutive songs. Each public DBLoaderBuilder wires a query parser, an album parser, a root
 * parser, an item parser and an empty parser together. Item parsers share AlbumToItem, whose
 * getUIType and getTargetUri hooks subclasses override.
 */
package com.miui.player.display.loader.builder;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.Filter;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.cache.PlaylistCountCache;
import com.miui.player.content.toolbox.AggregateManager;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Sorter;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.UIType;
import com.miui.player.util.UIHelper;
import com.miui.player.util.UriObjectMatcher;
import com.miui.player.util.volley.PlaylistIconHandler;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.LocaleSortUtils;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Pools;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.util.SortUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class AlbumLoader implements DisplayUriConstants {

    /**
     * Query kinds that URI_MATCHER returns and AlbumQuery switches on; the local search kinds
     * reuse the scanned song query and differ only in the builders that render them.
     */
    private static final int TYPE_SCANNED = 1;
    private static final int TYPE_ALL = 2;
    private static final int TYPE_FAVORITE = 3;
    private static final int TYPE_LOCAL_SEARCH = 4;
    private static final int TYPE_LOCAL_SEARCH_INSTANT = 5;

    /**
     * Maps display URI path patterns to a query kind. Three patterns lead to TYPE_SCANNED,
     * including the home screen path and the one with a "*" segment in the artist position, so
     * they all share the scanned query.
     */
    private static final UriObjectMatcher<Integer> URI_MATCHER = new UriObjectMatcher<>();
    static {
        URI_MATCHER.add(TYPE_SCANNED, "display", "scanned", "album");
        URI_MATCHER.add(TYPE_ALL, "display", "all", "album");
        URI_MATCHER.add(TYPE_FAVORITE, "display", "favorite_song", "album");
        URI_MATCHER.add(TYPE_LOCAL_SEARCH, "display", "local_search", "album");
        URI_MATCHER.add(TYPE_LOCAL_SEARCH_INSTANT, "display", "local_search", "instant", "album");
        URI_MATCHER.add(TYPE_SCANNED, "display", "home", "local", "scanned", "album");
        URI_MATCHER.add(TYPE_SCANNED, "display", "scanned", "artist", "*", "album");
    }

    /**
     * Holds only static builders and nested parsers, so it is never instantiated.
     */
    private AlbumLoader() {}

    /**
     * First stage of every song-based builder: turns a display URI into the song query whose
     * result ScannedSongToAlbum or FavoriteSongToAlbum later groups into albums.
     */
    static final class AlbumQuery implements Parser<IQuery<Result<List<Song>>>, Uri> {

        @Override
        public IQuery<Result<List<Song>>> parse(Uri in) {
            // A URI that matches no registered pattern is rejected here, before any filter work is
            // done.
            Integer operation = URI_MATCHER.get(in);
            if (operation == null) {
                throw new IllegalArgumentException("no match uri, uri=" + in);
            }

            Filter filter = new Filter();
            // The optional "selection" query parameter carries a JSON-serialized Filter; when it
            // is absent or empty the filter stays empty and the query is unrestricted.
            String selection = in.getQueryParameter("selection");
            if (!TextUtils.isEmpty(selection)) {
                filter.setFilter(JSON.parseObject(selection, Filter.class));
            }

            IQuery<Result<List<Song>>> result = null;
            switch (operation) {
                case TYPE_ALL:
                    result = SongQuery.createAllQuery(filter);
                    break;
                case TYPE_SCANNED:
                case TYPE_LOCAL_SEARCH:
                case TYPE_LOCAL_SEARCH_INSTANT:
                    // An artist restriction is applied only for the scanned and local search
                    // kinds; the all and favorite queries ignore an "artist" parameter.
                    String artist = in.getQueryParameter("artist");
                    if (!TextUtils.isEmpty(artist)) {
                        // Unknown artist names cannot match a stored value, so they are turned
                        // into an "artist is null" clause instead of an equality test.
                        if (UIHelper.isUnknowName(artist)) {
                            Filter unknowArtistFilter = new Filter();
                            unknowArtistFilter.appendSelection("artist is null", true);
                            filter.appendFilter(unknowArtistFilter, true);
                        } else {
                            Filter normalArtistFilter = new Filter();
                            // The artist is bound as a selection argument rather than concatenated
                            // into the SQL text, so quotes in the name do not break the clause.
                            normalArtistFilter.appendSelection("artist = ?", true)
                                    .appendSelectionArgs(new String[]{artist});
                            filter.appendFilter(normalArtistFilter, true);
                        }
                    }
                    result = SongQuery.createScannedQuery(filter);
                    break;
                case TYPE_FAVORITE:
                    result = SongQuery.createFavoriteQuery(filter);
                    break;
                default:
                    // Reached only for a matched kind that has no case above.
                    throw new IllegalArgumentException("no match type, type= " + operation + ", uri=" + in);
            }

            return result;
        }
    }

    /**
     * Scanned albums shown as a list with an alphabet index, using list cells and the
     * scanned-songs empty view.
     */
    public static final DBLoaderBuilder<Album> SCANNED = new DBLoaderBuilder<Album>()
            .queryBy(new AlbumQuery(), new ScannedSongToAlbum())
            .parseRootBy(new ScannedListUriToRoot())
            .parseItemBy(new ScannedListAlbumToItem("scanned"))
            .parseEmptyBy(new ScannedEmptyParser());

    /**
     * Albums of one scanned artist shown as a grid; the root takes the artist title and may add an
     * artist footer.
     */
    public static final DBLoaderBuilder<Album> SCANNED_ARTIST = new DBLoaderBuilder<Album>()
            .queryBy(new AlbumQuery(), new ScannedSongToAlbum())
            .parseRootBy(new ScannedArtistUriToRoot())
            .parseItemBy(new ScannedAlbumToItem("scanned"))
            .parseEmptyBy(new EmptyParser());

    /**
     * Builds a two-column grid root that carries exposure statistics: stat_info holds fixed labels
     * plus a "view_combination" string, and an "exposure" subscription routes to the stat call
     * URI.
     */
    static final class ScannedUriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri in) {
            Context context = ApplicationHelper.instance().getContext();

            DisplayItem item = new DisplayItem();
            item.children = new ArrayList<DisplayItem>();

            item.uiType = new UIType();
            item.uiType.type = "grid_dynamic_album_local";
            item.uiType.extra = new ArrayMap<String, String>();
            item.uiType.extra.put("column_num", "2");

            // stat
            JSONObject viewCombination = new JSONObject();
            viewCombination.put("group_name", "我的_歌曲");
            viewCombination.put("name", "我的_歌曲");
            viewCombination.put("id", item.id);
            viewCombination.put("stat_category", "运营数据");
            viewCombination.put("stat_to", MusicTrackEvent.TO_ALL);
            viewCombination.put("stat_type", 1);
            viewCombination.put("stat_version", 1);
            viewCombination.put("ref_type", "normal");
            List<Sorter.SortInfo> sortInfoList = Sorter.getLocalSortInfoList(context);
            // Looks up the saved album sort index in the locale's sort list and appends that
            // entry's text to a fixed prefix; the index must be within the list for get to
            // succeed.
            viewCombination.put("view_combination", "按专辑+" +
                    sortInfoList.get(Sorter.getSavedSortIndex(sortInfoList, Sorter.PREF_SORT_ALBUM)).text);

            item.stat_info = new JSONObject();
            item.stat_info.put("extra", viewCombination);

            // subscription
            Subscription.Target statExposureTarget = new Subscription.Target();
            statExposureTarget.item = item;
            statExposureTarget.uri = new Uri.Builder()
                    .scheme("miui-music")
                    .authority("call")
                    .appendPath("stat")
                    .appendPath("exposure").build();
            statExposureTarget.pkg = "self";
            statExposureTarget.method = "call";

            item.subscription = new Subscription();
            item.subscription.subscribe("exposure", statExposureTarget);

            return item;
        }
    }

    /**
     * Plain two-column grid root with no stats or footer, used by the favorite songs album screen.
     */
    static final class UriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri in) {
            DisplayItem item = new DisplayItem();
            item.children = new ArrayList<DisplayItem>();

            item.uiType = new UIType();
            item.uiType.type = "grid_dynamic";
            item.uiType.extra = new ArrayMap<String, String>();
            item.uiType.extra.put("column_num", "2");

            return item;
        }
    }

    /**
     * Root for one artist's scanned albums: the artist name comes from the "title" parameter and
     * the artist id from "id".
     */
    static final class ScannedArtistUriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri in) {
            String artistId = in.getQueryParameter("id");
            String artist = in.getQueryParameter("title");

            DisplayItem item = new DisplayItem();
            item.children = new ArrayList<DisplayItem>();

            item.title = artist;
            item.uiType = new UIType();
            item.uiType.type = "grid_dynamic_album_localartist";
            item.uiType.extra = new ArrayMap<String, String>();
            item.uiType.extra.put("column_num", "2");
            // The artist footer is added only when the region feature is on and an artist id was
            // given; otherwise footers stays unset.
            if (RegionUtil.isFeatureEnable() && !TextUtils.isEmpty(artistId)) {
                item.footers = new ArrayList<DisplayItem>();
                item.footers.add(DisplayItemUtils
                        .createArtistFooter(artistId, artist, true));
            }

            return item;
        }
    }

    /**
     * Same grouping as scanned songs but tags each album with type 1 instead of 0, so favorite
     * song albums can be told apart downstream.
     */
    static final class FavoriteSongToAlbum extends ScannedSongToAlbum {

        @Override
        protected int getAlbumType() {
            return 1;
        }
    }

    /**
     * Groups a flat song list into albums. Songs are first sorted so that songs of one album sit
     * next to each other, then a single pass starts a new album whenever a song does not belong
     * with the one before it.
     */
    static class ScannedSongToAlbum implements Parser<List<Album>, Result<List<Song>>> {

        @Override
        public List<Album> parse(Result<List<Song>> in) throws Throwable {
            // A failed query, null data or no songs all give an empty album list rather than an
            // error.
            if (in.mErrorCode != OnlineErrorCode.OK || in.mData == null || in.mData.isEmpty()) {
                return Collections.emptyList();
            }
            List<Song> songList = in.mData;
            List<Album> albumList = new ArrayList<>();
            List<Song> aggregatedSongs = AggregateManager.aggregate(songList);
            // The sort key is album name key, online album id, three-digit track number and song
            // name key. For album "Blue", online id "12", track 7, song "Rain" the key is
            // sortKey("Blue") + "12_007_" + sortKey("Rain"); zero padding keeps track 9 ("009")
            // before track 10 ("010").
            SortUtils.sort(aggregatedSongs, new SortUtils.SortKey<Song, String>() {
                @Override
                public String get(Song song) {
                    String albumName = song.mAlbumName;
                    // Unknown album names are keyed as null so every unknown-album song sorts into
                    // one run instead of scattering by its placeholder text.
                    if (UIHelper.isUnknowName(albumName)) {
                        albumName = null;
                    }
                    String onlineAlbumId = song.mOnlineAlbumId;
                    return new StringBuilder(LocaleSortUtils.getSortKey(albumName))
                            .append(onlineAlbumId).append("_")
                            .append(String.format(Locale.ENGLISH, "%03d", song.mAlbumNO)).append("_")
                            .append(LocaleSortUtils.getSortKey(song.mName)).toString();
                }
            }, true);

            Context context = ApplicationHelper.instance().getContext();

            // Loop state: album is the group being filled, and the previous title and online id
            // are those of that group's first song, since they change only when a new album
            // starts.
            Album album = null;
            String previousAlbumName = null;
            final PlayCountCache playcountCache = PlayCountCache.instance();
            String previousOnlineAlbumId = null;
            for (Song song : aggregatedSongs) {
                final String albumName = song.mAlbumName;
                final String artistName = song.mArtistName;
                final String albumTitle = UIHelper.getLocaleAlbumName(context, albumName);
                final String songId = song.getGlobalId();
                final String onlineAlbumId = song.getOnlineAlbumId();
                final long modified = song.mLastModified;

                // Titles are compared after locale mapping and ignoring case, so "Blue" and "blue"
                // count as the same name.
                boolean isSameAlbum = albumTitle.equalsIgnoreCase(previousAlbumName);
                boolean isSameOnlineId = !TextUtils.isEmpty(previousOnlineAlbumId)
                        && TextUtils.equals(previousOnlineAlbumId, onlineAlbumId);

                // sorted songs are merged into the previous album when both are unknown,
                // or when the names match and the online ids don't conflict
                boolean isNextUnknownAlbum = UIHelper.isUnknowName(albumName);
                boolean isPreviousUnknownAlbum = UIHelper.isUnknowName(previousAlbumName);
                // Merge when both names are unknown, or when names match and the previous online
                // id is empty or equal. Example: previous "Blue" with id "" and next "blue" with
                // id "55" merge; previous "Blue" id "55" and next "Blue" id "77" start a new
                // album.
                if (isPreviousUnknownAlbum && isNextUnknownAlbum ||
                        isSameAlbum && (isSameOnlineId || TextUtils.isEmpty(previousOnlineAlbumId))) {
                    isSameAlbum = true;
                } else {
                    isSameAlbum = false;
                }

                // The null check makes the first song always open an album, since there is no
                // previous title to compare with.
                if (previousAlbumName == null || !isSameAlbum) {
                    album = new Album();
                    album.count = 1;
                    // The album id is the locale-mapped title, while name keeps the raw name used
                    // later for the target URI; artist and online id come from the group's first
                    // song.
                    album.id = albumTitle;
                    album.name = albumName;
                    album.artist_name = artistName;
                    album.song_global_ids = new ArrayList<>();
                    album.song_global_ids.add(song.getGlobalId());
                    album.isFromDb = true;
                    album.albumType = getAlbumType();
                    album.play_count = playcountCache.get(songId);
                    album.date_updated = modified;
                    album.online_album_id = onlineAlbumId;
                    albumList.add(album);

                    previousAlbumName = albumTitle;
                    previousOnlineAlbumId = onlineAlbumId;
                    // Skips the merge step so the opening song is counted only once.
                    continue;
                }

                album.song_global_ids.add(song.getGlobalId());
                // Play counts are summed across the group's songs and date_updated keeps the
                // newest modification time.
                album.play_count += playcountCache.get(songId);
                album.date_updated = album.date_updated > modified ? album.date_updated : modified;
                album.count++;
            }

            return albumList;
        }

        /**
         * Album type stamped on every album built here; subclasses override it to mark their
         * source.
         */
        protected int getAlbumType() {
            return 0;
        }
    }

    /**
     * Grid cell variant of AlbumToItem with a large album cell, a background color from resources
     * and a click URI that keeps the request's type path.
     */
    static class ScannedAlbumToItem extends AlbumToItem {

        private ScannedAlbumToItem(String typePath) {
            super(typePath);
        }

        @Override
        protected UIType getUIType() {
            Context context = ApplicationHelper.instance().getContext();

            UIType uiType = new UIType();
            uiType.type = "cell_griditem_album_big_old";
            // The mask drops the alpha byte so the color prints as six hex digits, e.g. 0xFF336699
            // becomes "#336699".
            String defaultBgColor = String.format("#%06X", 0xFFFFFF &
                    context.getResources().getColor(R.color.display_grid_album_default_background_color));
            uiType.extra = new ArrayMap<>();
            uiType.extra.put("text_background_color", defaultBgColor);
            uiType.extra.put("show_primary_color", String.valueOf(1));
            return uiType;
        }

        @Override
        protected Uri getTargetUri(Album album) {
            final String name;
            final Uri uri;
            final String albumTitle;
            Context context = ApplicationHelper.instance().getContext();
            albumTitle = UIHelper.getLocaleAlbumName(context, album.name);
            // An empty album name is replaced by "<unknown>" so the path never gets an empty
            // segment; the title parameter still carries the locale-mapped name.
            if (TextUtils.isEmpty(album.name)) {
                name = "<unknown>";
            } else {
                name = album.name;
            }

            // The builder comes from a shared pool; the URI is built before the builder is
            // released, and the builder must not be touched after release.
            Uri.Builder builder = Pools.getUriBuilderPool().acquire();
            builder.scheme("miui-music")
                    .authority("display")
                    .appendPath(mTypePath)
                    .appendPath("album")
                    .appendPath(NetworkUtil.encode(name))
                    .appendPath("music")
                    .appendQueryParameter("anim", "overlap")
                    .appendQueryParameter("title", albumTitle)
                    .appendQueryParameter("mixed", String.valueOf(true));
            // The online album id is appended only when present, so local-only albums produce no
            // online_album_id parameter.
            if (!TextUtils.isEmpty(album.online_album_id)) {
                builder.appendQueryParameter("online_album_id", album.online_album_id);
            }
            uri = builder.build();
            Pools.getUriBuilderPool().release(builder);
            return uri;
        }
    }

    /**
     * Albums built from favorite songs: the favorite song query, the favorite album type, a plain
     * grid root and cells that show a cover and a song count.
     */
    public static final DBLoaderBuilder<Album> FAVORITE = new DBLoaderBuilder<Album>()
            .queryBy(new AlbumQuery(), new FavoriteSongToAlbum())
            .parseRootBy(new UriToRoot())
            .parseItemBy(new NewAlbumToItem("favorite_song"))
            .parseEmptyBy(new EmptyParser());

    /**
     * Adds a cover image from the album's pic_large_url and a pluralized total-songs subtitle on
     * top of the scanned grid cell.
     */
    static class NewAlbumToItem extends ScannedAlbumToItem {

        private NewAlbumToItem(String typePath) {
            super(typePath);
        }

        @Override
        public DisplayItem parse(Pair<Album, Uri> in) throws Throwable {
            Album album = in.first;
            DisplayItem item = super.parse(in);
            // img
            item.img = new DisplayItem.Image();
            item.img.url = album.pic_large_url;
            Resources res = ApplicationHelper.instance().getContext().getResources();
            // The count is passed both to pick the plural form and as the format argument.
            item.subtitle = res.getQuantityString(R.plurals.Nalbum_total_songs, album.count, album.count);
            return item;
        }
    }

    /**
     * Cell for a favorited album playlist; its typePath is empty because the overridden
     * getTargetUri does not use it.
     */
    static class FavoriteAlbumToItem extends ScannedAlbumToItem {

        private FavoriteAlbumToItem() {
            super("");
        }

        @Override
        public DisplayItem parse(Pair<Album, Uri> in) throws Throwable {
            Album album = in.first;
            DisplayItem item = super.parse(in);
            // img
            item.img = new DisplayItem.Image();
            item.img.url = album.pic_large_url;
            Resources res = ApplicationHelper.instance().getContext().getResources();
            item.subtitle = res.getQuantityString(R.plurals.Nalbum_total_songs, album.count, album.count);
            return item;
        }

        @Override
        protected Uri getTargetUri(Album album) {
            Uri.Builder builder = Pools.getUriBuilderPool().acquire();
            Uri uri = builder.scheme("miui-music").authority("display").appendPath("album")
                    .appendPath(album.id).appendQueryParameter("anim", "overlap")
                    .appendQueryParameter("check_online_service", String.valueOf(true)).build();
            Pools.getUriBuilderPool().release(builder);
            return uri;
        }
    }

    // local search
    public static final DBLoaderBuilder<Album> LOCAL_SEARCH = new DBLoaderBuilder<Album>()
            .queryBy(new AlbumQuery(), new ScannedSongToAlbum())
            .parseRootBy(new LocalSearchAlbumUriToRoot())
            .parseItemBy(new LocalSearchAlbumToItem("scanned"))
            .parseEmptyBy(new LocalSearchAlbumEmptyParser());

    /**
     * List root shared by both local search builders; it sets no column count or alphabet index.
     */
    static final class LocalSearchAlbumUriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri in) {
            DisplayItem item = new DisplayItem();
            item.children = new ArrayList<DisplayItem>();
            item.uiType = new UIType();
            item.uiType.type = "list_dynamic";
            return item;
        }
    }

    /**
     * Search result row: reuses the base album item, then swaps in the search cell type and
     * highlights the "keyword" from the request URI.
     */
    static final class LocalSearchAlbumToItem extends AlbumToItem {

        private LocalSearchAlbumToItem(String typePath) {
            super(typePath);
        }

        @Override
        public DisplayItem parse(Pair<Album, Uri> in) throws Throwable {
            DisplayItem item = super.parse(in);
            Album album = in.first;
            String keyword = in.second.getQueryParameter("keyword");

            // The base getUIType returns a UIType with no extra map, so the null branch creates
            // one; clearing covers a subclass that supplies extras.
            item.uiType.type = "cell_listitem_searchalbum";
            if (item.uiType.extra == null) {
                item.uiType.extra = new ArrayMap<String, String>();
            } else {
                item.uiType.extra.clear();
            }

            // Tells the cell that the title contains HTML tags, which addSearchHighlight inserts
            // around keyword matches.
            item.uiType.extra.put("html_tag_in_title", String.valueOf(1));
            item.uiType.extra.put("column_num", String.valueOf(2));
            item.title = DisplayItemUtils.addSearchHighlight(item.title, keyword);
            item.subtitle = DisplayItemUtils.addSearchHighlight(item.subtitle, keyword);
            return item;
        }
    }

    public static final DBLoaderBuilder<Album> LOCAL_SEARCH_INSTANT = new DBLoaderBuilder<Album>()
            .queryBy(new AlbumQuery(), new ScannedSongToAlbum())
            .parseRootBy(new LocalSearchAlbumUriToRoot())
            .parseItemBy(new LocalSearchInstantAlbumToItem("scanned"))
            .parseEmptyBy(new EmptyParser());

    /**
     * Same as LocalSearchAlbumToItem but with the instant search cell type; its builder uses the
     * generic no-album empty view.
     */
    static final class LocalSearchInstantAlbumToItem extends AlbumToItem {

        private LocalSearchInstantAlbumToItem(String typePath) {
            super(typePath);
        }

        @Override
        public DisplayItem parse(Pair<Album, Uri> in) throws Throwable {
            DisplayItem item = super.parse(in);
            Album album = in.first;
            String keyword = in.second.getQueryParameter("keyword");

            item.uiType.type = "cell_listitem_searchinstantalbum";
            if (item.uiType.extra == null) {
                item.uiType.extra = new ArrayMap<String, String>();
            } else {
                item.uiType.extra.clear();
            }

            item.uiType.extra.put("html_tag_in_title", String.valueOf(1));
            item.uiType.extra.put("column_num", String.valueOf(2));
            item.title = DisplayItemUtils.addSearchHighlight(item.title, keyword);
            item.subtitle = DisplayItemUtils.addSearchHighlight(item.subtitle, keyword);
            return item;
        }
    }

    /**
     * Favorited album playlists read from the playlist table instead of songs; a playlist count
     * observer decorates the loader and the transfer step reports how many items were loaded.
     */
    public static final DBLoaderBuilder<Album> FAVORITE_ALBUM = new DBLoaderBuilder<Album>()
            .decorateBy(new SongGroupLoader.PlaylistCountObserver())
            .queryBy(new SongGroupLoader.PlaylistQuery(PlaylistType.TYPE_ARTIST_ALBUM), new FavoriteCursorToAlbum())
            .parseItemBy(new FavoriteAlbumToItem())
            .parseRootBy(new SongGroupLoader.AlbumUriToRoot())
            .transferBy(new Parser<List<DisplayItem>, List<DisplayItem>>() {
                @Override
                public List<DisplayItem> parse(List<DisplayItem> in) {
                    String name = "收藏夹_专辑";
                    MusicTrackEvent.buildCount("native_songs", MusicTrackEvent.TO_ALL)
                            .setCategory("运营数据")
                            .put("song_count", in.size())
                            .put("name", name).apply();
                    return in;
                }
            })
            .parseEmptyBy(new EmptyParser());

    /**
     * Reads favorited album playlist rows from a cursor into Album objects, going through
     * SongGroup as an intermediate form.
     */
    static final class FavoriteCursorToAlbum implements Parser<List<Album>, Cursor> {

        @Override
        public List<Album> parse(Cursor in) {
            // A null cursor gives an empty list; the cursor is read from its current position and
            // is not closed here.
            if (in == null) {
                return Collections.emptyList();
            }

            // Column indexes are resolved once before the loop; a missing column throws
            // IllegalArgumentException instead of reading the wrong field.
            int columnId = in.getColumnIndexOrThrow("_id");
            int columnGlobalId = in.getColumnIndexOrThrow("globalId");
            int columnName = in.getColumnIndexOrThrow("name");
            int columnType = in.getColumnIndexOrThrow("list_type");
            int columnIconUrl = in.getColumnIndexOrThrow("icon_url");
            int columnUpdateTime = in.getColumnIndexOrThrow("date_modified");
            int columnAdded = in.getColumnIndexOrThrow("date_added");

            List<Album> result = new ArrayList<>();
            while (in.moveToNext()) {
                SongGroup group = new SongGroup();
                group.local_id = in.getInt(columnId);
                String globalId = in.getString(columnGlobalId);
                // An invalid global id leaves nid, and so the album id, null.
                group.nid = GlobalIds.isValid(globalId) ? GlobalIds.getId(globalId) : null;
                group.name = in.getString(columnName);
                group.list_type = in.getInt(columnType);
                group.pic_large_url = in.getString(columnIconUrl);
                group.update_time = in.getString(columnUpdateTime);
                // Song counts come from the playlist count cache keyed by the row's local id as a
                // string, not from the cursor.
                group.count = PlaylistCountCache.instance().get(String.valueOf(group.local_id));
                group.date_added = in.getLong(columnAdded);

                Album newAlbum = transToAlbum(group);
                result.add(newAlbum);
            }
            return result;
        }

        /**
         * Copies only cover, id, name and count into the Album; other Album fields keep their
         * defaults.
         */
        private Album transToAlbum(SongGroup group) {
            Context context = ApplicationHelper.instance().getContext();
            Album result = new Album();
            // A stored icon URL wins; otherwise a generated playlist icon URL is built from the
            // local id and added date at the square grid icon size.
            if (!TextUtils.isEmpty(group.pic_large_url)) {
                result.pic_large_url = group.pic_large_url;
            } else {
                Resources resource = context.getResources();
                int size = resource.getDimensionPixelSize(R.dimen.griditem_icon_album_size);
                result.pic_large_url = PlaylistIconHandler.get().getUrl(group.local_id, group.date_added, size, size);
            }
            result.id = group.nid;
            result.name = group.name;
            result.count = group.count;
            return result;
        }
    }

    /**
     * List root for scanned albums with the alphabet indexer turned on; unlike the grid roots it
     * leaves children unset.
     */
    static final class ScannedListUriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri in) throws Throwable {
            DisplayItem item = new DisplayItem();
            item.uiType = new UIType("list_dynamic_album_local");
            item.uiType.extra = new ArrayMap<String, String>();
            item.uiType.extra.put("has_alphabetindexer", "1");
            return item;
        }
    }

    /**
     * List row for scanned albums that adds a pluralized song count as third title line under the
     * locale-mapped album and artist names.
     */
    static class ScannedListAlbumToItem extends AlbumToItem {

        private ScannedListAlbumToItem(String typePath) {
            super(typePath);
        }

        @Override
        protected UIType getUIType() {
            return new UIType("cell_listitem_album");
        }

        @Override
        public DisplayItem parse(Pair<Album, Uri> in) throws Throwable {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem item = super.parse(in);
            Album album = in.first;
            item.title = UIHelper.getLocaleAlbumName(context, album.name);
            item.subtitle = UIHelper.getLocaleArtistName(context, album.artist_name);
            item.thridtitle = context.getResources()
                    .getQuantityString(R.plurals.songs_count, album.count, album.count);
            return item;
        }
    }

    /**
     * Base item parser: builds an album item with locale-mapped title and artist, the Album as
     * media data, and a "view" click that opens getTargetUri in an activity. The constructor is
     * private, but nested subclasses in this class can still call it.
     */
    static class AlbumToItem implements Parser<DisplayItem, Pair<Album, Uri>> {

        /**
         * Path segment placed after the display authority in the click URI, such as "scanned" or
         * "favorite_song".
         */
        protected final String mTypePath;

        private AlbumToItem(String typePath) {
            mTypePath = typePath;
        }

        @Override
        public DisplayItem parse(Pair<Album, Uri> in) throws Throwable {
            Album album = in.first;
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem item = new DisplayItem();
            // getUIType is a hook, so subclasses change the cell layout without overriding parse.
            item.uiType = getUIType();
            item.id = album.id;
            item.title = UIHelper.getLocaleAlbumName(context, album.name);
            item.subtitle = UIHelper.getLocaleArtistName(context, album.artist_name);
            item.data = new MediaData();
            item.data.type = "album";
            item.data.setObject(album);

            Subscription.Target target = new Subscription.Target();
            target.action = "view";
            target.pkg = "self";
            target.method = "activity";
            target.uri = getTargetUri(album);

            item.subscription = new Subscription();
            item.subscription.subscribe("click", target);
            return item;
        }

        /**
         * Default click destination: the album's song list under this item's type path, with an
         * empty name mapped to "<unknown>" and the online id appended when present.
         */
        protected Uri getTargetUri(Album album) {
            final String name;
            final Uri uri;
            final String albumTitle;
            Context context = ApplicationHelper.instance().getContext();
            albumTitle = UIHelper.getLocaleAlbumName(context, album.name);
            if (TextUtils.isEmpty(album.name)) {
                name = "<unknown>";
            } else {
                name = album.name;
            }

            Uri.Builder builder = Pools.getUriBuilderPool().acquire();
            builder.scheme("miui-music")
                    .authority("display")
                    .appendPath(mTypePath)
                    .appendPath("album")
                    .appendPath(NetworkUtil.encode(name))
                    .appendPath("music")
                    .appendQueryParameter("anim", "overlap")
                    .appendQueryParameter("title", albumTitle)
                    .appendQueryParameter("mixed", String.valueOf(true));
            if (!TextUtils.isEmpty(album.online_album_id)) {
                builder.appendQueryParameter("online_album_id", album.online_album_id);
            }
            uri = builder.build();
            Pools.getUriBuilderPool().release(builder);
            return uri;
        }

        /**
         * Default grid cell type; it sets no extra map.
         */
        protected UIType getUIType() {
            UIType uiType = new UIType();
            uiType.type = "cell_griditem_album_local";
            return uiType;
        }
    }

    /**
     * Empty view for a local search with no matching albums, showing the search-empty text and
     * image.
     */
    static final class LocalSearchAlbumEmptyParser implements Parser<DisplayItem, Result<Uri>> {

        @Override
        public DisplayItem parse(Result<Uri> in) {
            DisplayItem result = DisplayItem.createDisplayItem("emptyview");
            Context context = ApplicationHelper.instance().getContext();
            result.title = context.getString(R.string.search_empty);
            result.img = new DisplayItem.Image();
            result.img.url = UIHelper.getUriByResourceId(context.getResources(), R.drawable.search_empty).toString();
            return result;
        }
    }

    /**
     * Empty view for the scanned album list: the image goes in as a client-side parameter string
     * with a top padding instead of the img field.
     */
    static final class ScannedEmptyParser implements Parser<DisplayItem, Result<Uri>> {

        @Override
        public DisplayItem parse(Result<Uri> in) {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem result = new DisplayItem();
            result.uiType = new UIType();
            result.uiType.type = "emptyview";
            result.title = context.getString(R.string.no_scanned_songs);
            result.uiType.setClientSideLoadViewPaddingTop(
                    context.getResources().getDimensionPixelSize(R.dimen.scanned_empty_view_padding_top));
            String imageUrl = UIHelper.getUriByResourceId(context.getResources(),
                    R.drawable.no_padding_content_empty_icon).toString();
            result.uiType.setParamString("clientside_empty_view_image_url", imageUrl);

            return result;
        }
    }

    /**
     * Generic no-album empty view, shared by the artist, favorite, favorite album and instant
     * search builders.
     */
    static class EmptyParser implements Parser<DisplayItem, Result<Uri>> {

        @Override
        public DisplayItem parse(Result<Uri> in) throws Throwable {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem result = new DisplayItem();
            result.uiType = new UIType();
            result.uiType.type = "emptyview";
            result.title = context.getString(R.string.empty_page_no_album);
            result.img = new DisplayItem.Image();
            result.img.url = UIHelper.getUriByResourceId(context.getResources(), R.drawable.empty_page_no_album).toString();
            return result;
        }
    }

}
