/*
 * Builds the song list screens. Each builder chains five steps: a query on the incoming display
 * URI, a root parser that makes the list container, an item parser that turns each (Song, Uri)
 * pair into a row, an optional transfer over the finished row list, and an empty-view parser for
 * when nothing comes back. Root and empty parsers set their layout flags from the code, type and
 * filter that SongQuery derives from the URI. Multi-choice builders first unwrap the real data URI
 * from the "url" query parameter with getMultiChoiceDataUri, then query, build the root or pick
 * the empty text. Context and resources come from the application-wide helper, so the parsers hold
 * no state beyond their constructor flags.
 */
package com.miui.player.display.loader.builder;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.HybridUriParser;
import com.miui.player.content.MusicStore.Playlists.ListType;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Sorter;
import com.miui.player.display.model.UIType;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.RegionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static builders and nested parser classes; the private constructor below keeps it
 * from being instantiated.
 */
public final class SongLoader implements DisplayUriConstants {
    static final String TAG = "SongLoader";

    /**
     * Lists every song with no row filter, so the download button follows only the region feature
     * check. The root carries the shuffle-play flag.
     */
    public static final DBLoaderBuilder<Song> ALL = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new ShuffleUriToRoot())
            .parseItemBy(new SongToItem(0))
            .parseEmptyBy(new EmptyParser(false));

    /**
     * Same chain as ALL, plus a transfer step that reports the size of the built row list before
     * passing it on.
     */
    public static final DBLoaderBuilder<Song> FAVORITES = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new ShuffleUriToRoot())
            .parseItemBy(new SongToItem(0))
            .transferBy(new Parser<List<DisplayItem>, List<DisplayItem>>() {
                @Override
                public List<DisplayItem> parse(List<DisplayItem> origin) {
                    // Logs the row count each time the transfer runs and returns the same list
                    // object without changing it.
                    MusicTrackEvent.buildCount("native_songs", MusicTrackEvent.TO_ALL)
                            .setCategory("\u8fd0\u8425\u6570\u636e")
                            .put("song_count", origin.size())
                            .put("name", "收藏夹_歌曲")
                            .apply();
                    return origin;
                }
            })
            .parseEmptyBy(new EmptyParser(false));

    /**
     * FILTER_SCANNED makes SongToItem hide the download button on every row. SorterTransfer then
     * sorts the built rows by name in ascending order, since desc is false.
     */
    public static final DBLoaderBuilder<Song> SCANNED_SORT = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new ShuffleUriToRoot())
            .parseItemBy(new SongToItem(SongQuery.FILTER_SCANNED))
            .transferBy(new SorterTransfer(Sorter.SORT_BY_NAME, false))
            .parseEmptyBy(new EmptyParser(false));

    /**
     * Query, root and empty parsers all unwrap the data URI from the "url" parameter first. A URI
     * without that parameter fails with IllegalArgumentException before any query runs.
     */
    public static final DBLoaderBuilder<Song> MULTICHIOCE = new DBLoaderBuilder<Song>()
            .queryBy(new MultiChoiceSongQuery())
            .parseRootBy(new MultiChoiceUriToRoot())
            .parseItemBy(new MultiChoiceSongToItem(0))
            .parseEmptyBy(new EmptyParser(true));

    /**
     * Has the same chain as MULTICHIOCE but is a separate instance. isMultiChoiceDataUri compares
     * by identity, so a URI that resolves to this builder returns false there.
     */
    public static final DBLoaderBuilder<Song> SONGPICKER = new DBLoaderBuilder<Song>()
            .queryBy(new MultiChoiceSongQuery())
            .parseRootBy(new MultiChoiceUriToRoot())
            .parseItemBy(new MultiChoiceSongToItem(0))
            .parseEmptyBy(new EmptyParser(true));

    /**
     * Uses the local root and row types. Each row reads its play count from PlayCountCache. The
     * empty view comes from ScannedEmptyParser, which ignores the URI and error code.
     */
    public static final DBLoaderBuilder<Song> SCANNED = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new LocalSongUriToRoot())
            .parseItemBy(new LocalSongToItem(SongQuery.FILTER_SCANNED))
            .parseEmptyBy(new ScannedEmptyParser());

    /**
     * Created by AlbumMixedSongQuery instead of being chained here like the other builders.
     */
    public static final LoaderDef.LoaderBuilder ALBUM_MIXED_SONG = AlbumMixedSongQuery.createMixedLoader();

    /**
     * Plain root without the shuffle-play flag. NOWPLAYING and HISTORY share an identical chain.
     */
    public static final DBLoaderBuilder<Song> NOWPLAYING = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new UriToRoot())
            .parseItemBy(new SongToItem(0))
            .parseEmptyBy(new EmptyParser(false));

    public static final DBLoaderBuilder<Song> HISTORY = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new UriToRoot())
            .parseItemBy(new SongToItem(0))
            .parseEmptyBy(new EmptyParser(false));

    /**
     * The root is a songgroup list with shuffle play. The empty view adds a smaller top padding on
     * top of the usual EmptyParser output.
     */
    public static final DBLoaderBuilder<Song> PLAYLIST = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new ShufflePlaylistUriToRoot())
            .parseItemBy(new SongToItem(0))
            .parseEmptyBy(new SmallPaddingTopEmptyParser(false));

    // deal with normal local search
    public static final DBLoaderBuilder<Song> LOCAL_SEARCH_MUSIC = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new LocalSearchSongUriToRoot())
            .parseItemBy(new LocalSearchSongToItem())
            .parseEmptyBy(new LocalSearchSongEmptyParser());

    // deal with instant search
    public static final DBLoaderBuilder<Song> LOCAL_SEARCH_INSTANT_MUSIC = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new LocalSearchSongUriToRoot())
            .parseItemBy(new LocalSearchInstantSongToItem())
            .parseEmptyBy(new EmptyParser(false));


    /**
     * Uses a fixed history root that ignores the URI; rows are the standard double-line song
     * cells.
     */
    public static final DBLoaderBuilder<Song> HISTORY_MUSIC = new DBLoaderBuilder<Song>()
            .queryBy(SongQuery.get())
            .parseRootBy(new HistoryMusicUriToRoot())
            .parseItemBy(new SongToItem(0))
            .parseEmptyBy(new EmptyParser(false));

    private SongLoader() {
    }

    /**
     * Builds the empty-view item for song lists. mMultiChoice decides whether the result URI is
     * unwrapped before it is matched, so it must be true for any builder whose URI wraps the data
     * URI in "url".
     */
    static class EmptyParser implements Parser<DisplayItem, Result<Uri>> {
        boolean mMultiChoice;

        EmptyParser(boolean choice) {
            this.mMultiChoice = choice;
        }

        @Override
        public DisplayItem parse(Result<Uri> result) throws Throwable {
            Uri uri = result.mData;
            // A code of -1 means SongQuery matched no route, and that is raised as an error
            // instead of showing a generic empty page. When multi-choice is on and the "url"
            // parameter is missing, getMultiChoiceDataUri throws first.
            int code = SongQuery.getCode(mMultiChoice ? getMultiChoiceDataUri(uri) : uri);
            if (code == -1) {
                throw new IllegalArgumentException("no match uri, uri=" + uri);
            }

            Context context = ApplicationHelper.instance().getContext();

            DisplayItem item = new DisplayItem();
            item.uiType = new UIType();
            item.uiType.type = "emptyview";

            // The filter derived from the matched code picks the message. Any filter not listed
            // here, including 0 as used by ALL, falls through to the no-local-songs text.
            int filter = SongQuery.getFilter(code);
            switch (filter) {
                case SongQuery.FILTER_SCANNED:
                    item.title = context.getString(R.string.no_scanned_songs);
                    break;
                case SongQuery.FILTER_FAVORITE:
                    item.title = context.getString(R.string.no_favorites_songs);
                    break;
                case SongQuery.FILTER_ONLINE:
                    // For online lists the error code decides the text. ERROR_DATA_EMPTY gives the
                    // plural string with a fixed count of 0, used both as quantity and as format
                    // argument. Any other error gives the retry text while the network is active,
                    // and the settings text while it is not.
                    if (result.mErrorCode == MusicErrorCode.ERROR_DATA_EMPTY) {
                        int count = 0;
                        item.title = context.getResources().getQuantityString(R.plurals.Ntracks_similar_count, count,
                                count);
                    } else if (NetworkUtil.isActive(context)) {
                        item.title = context.getString(R.string.network_error_and_retry);
                    } else {
                        item.title = context.getString(R.string.network_settings_error);
                    }
                    break;
                default:
                    item.title = context.getString(R.string.no_local_songs);
                    break;
            }

            item.img = new DisplayItem.Image();
            // The image URL is the drawable's resource URI turned into a string, so the view loads
            // it the same way as a remote image URL.
            item.img.url = UIHelper.getUriByResourceId(context.getResources(), R.drawable.empty_page_no_track)
                    .toString();
            return item;
        }
    }

    /**
     * Reuses the whole EmptyParser result, including its -1 code check, and then only sets a
     * client-side top padding.
     */
    static final class SmallPaddingTopEmptyParser extends EmptyParser {

        SmallPaddingTopEmptyParser(boolean choice) {
            super(choice);
        }

        @Override
        public DisplayItem parse(Result<Uri> result) throws Throwable {
            DisplayItem item = super.parse(result);
            Resources resources = ApplicationHelper.instance().getContext().getResources();
            // getDimensionPixelOffset truncates the dimension to whole pixels instead of rounding
            // it.
            item.uiType.setClientSideLoadViewPaddingTop(resources.getDimensionPixelOffset(R.dimen.small_empty_view_padding_top));
            return item;
        }
    }

    /**
     * Ignores the input, so the same empty view appears whatever the URI or error code. The image
     * goes into a uiType parameter rather than item.img, and the padding uses
     * getDimensionPixelSize, which rounds.
     */
    static final class ScannedEmptyParser implements Parser<DisplayItem, Result<Uri>> {

        @Override
        public DisplayItem parse(Result<Uri> input) {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem displayItem = new DisplayItem();
            displayItem.uiType = new UIType();
            displayItem.uiType.type = "emptyview";
            String url = UIHelper.getUriByResourceId(context.getResources(),R.drawable.no_padding_content_empty_icon).toString();
            displayItem.uiType.setParamString("clientside_empty_view_image_url",url);
            displayItem.uiType.setClientSideLoadViewPaddingTop(context.getResources()
                    .getDimensionPixelSize(R.dimen.scanned_empty_view_padding_top));
            displayItem.title = context.getString(R.string.no_scanned_songs);
            return displayItem;
        }
    }

    /**
     * Ignores the input and always shows the search-empty text and image.
     */
    static final class LocalSearchSongEmptyParser implements Parser<DisplayItem, Result<Uri>> {

        @Override
        public DisplayItem parse(Result<Uri> input) {
            DisplayItem displayItem = DisplayItem.createDisplayItem("emptyview");
            Context context = ApplicationHelper.instance().getContext();
            displayItem.title = context.getString(R.string.search_empty);
            DisplayItem.Image image = new DisplayItem.Image();
            image.url = UIHelper.getUriByResourceId(context.getResources(), R.drawable.search_empty).toString();
            displayItem.img = image;
            return displayItem;
        }
    }

    /**
     * Builds the song list container; its extra flags depend only on the code and type SongQuery
     * gives for the URI.
     */
    static class UriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri data) throws Throwable {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem root = new DisplayItem();
            root.uiType = new UIType();
            root.uiType.type = "list_dynamic_song";
            // extra is always created here, so subclasses such as ShuffleUriToRoot and
            // MixedSongToRoot can write into it without a null check.
            root.uiType.extra = new ArrayMap<String, String>();

            int code = SongQuery.getCode(data);
            int type = SongQuery.getType(code);
            // Code 100 is treated as the favorites list. Types 8 and 2 drop the index bar, and
            // only type 0 gets sort options. For example, a type-0 URI gets has_alphabetindexer,
            // sort_name and sort_info, while a type-2 URI gets none of them.
            boolean favorite = (code == 100);
            boolean showIndexBar = type != 8 && type != 2;
            boolean showSort = type == 0;

            if (showIndexBar) {
                root.uiType.extra.put("has_alphabetindexer", "1");
            }
            // The download entry needs both the favorites code and the region feature check to be
            // true.
            if (favorite && RegionUtil.isFeatureEnable()) {
                root.uiType.extra.put("has_downloadentry", "1");
            }
            if (showSort) {
                // The sort name is the root's own reference from DisplayItemUtils.ref.
                root.uiType.extra.put("sort_name", DisplayItemUtils.ref(root));
                List<Sorter.SortInfo> infos = new ArrayList<>();
                infos.add(new Sorter.SortInfo(Sorter.SORT_BY_ADD_TIME, context.getString(R.string.sort_by_time)));
                infos.add(new Sorter.SortInfo(Sorter.SORT_BY_NAME, context.getString(R.string.sort_by_name)));
                // Two options are serialized in this order: add time first, then name.
                root.uiType.extra.put("sort_info", JSON.stringify(infos));
            }
            return root;
        }
    }

    /**
     * Adds is_shuffle_play=1 as a UI parameter on top of the flags from UriToRoot.
     */
    static class ShuffleUriToRoot extends UriToRoot {
        @Override
        public DisplayItem parse(Uri uri) throws Throwable {
            DisplayItem item = super.parse(uri);
            item.uiType.setParamInt("is_shuffle_play", 1);
            return item;
        }
    }

    /**
     * Adds the same shuffle-play parameter to the bare playlist root.
     */
    static final class ShufflePlaylistUriToRoot extends PlaylistUriToRoot {
        @Override
        public DisplayItem parse(Uri uri) throws Throwable {
            DisplayItem item = super.parse(uri);
            item.uiType.setParamInt("is_shuffle_play", 1);
            return item;
        }
    }

    /**
     * Returns a songgroup container with no extra map. Code that adds to this root must not assume
     * extra exists.
     */
    static class PlaylistUriToRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri input) throws Throwable {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem item = new DisplayItem();
            item.uiType = new UIType();
            item.uiType.type = "list_dynamic_songgroup";
            return item;
        }
    }

    /**
     * Overrides only getRootUri, so the code and type are read from the unwrapped data URI.
     */
    static final class MultiChoiceUriToRoot extends UriToCheckableRoot {
        @Override
        protected Uri getRootUri(Uri input) {
            return getMultiChoiceDataUri(input);
        }
    }

    /**
     * Builds the checkable list root. The type comes from getRootUri(data), but the "sortkey"
     * parameter is read from the original data URI, not from the unwrapped one.
     */
    static class UriToCheckableRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri data) throws Throwable {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem root = new DisplayItem();
            root.uiType = new UIType();
            root.uiType.type = "list_dynamic_song_checkable";
            int code = SongQuery.getCode(getRootUri(data));
            // extra is created only for type 0; for every other type it stays unset.
            if (SongQuery.getType(code) == 0) {
                root.uiType.extra = new ArrayMap<>();
                root.uiType.extra.put("has_alphabetindexer", "1");
                String sortKey = data.getQueryParameter("sortkey");
                // A non-empty "sortkey" parameter replaces the root's own reference as the sort
                // name. A missing or empty one falls back to DisplayItemUtils.ref.
                String sortname = TextUtils.isEmpty(sortKey) ? DisplayItemUtils.ref(root) : sortKey;
                root.uiType.extra.put("sort_name", sortname);
                List<Sorter.SortInfo> infos = new ArrayList<>();
                infos.add(new Sorter.SortInfo(Sorter.SORT_BY_ADD_TIME, context.getString(R.string.sort_by_time)));
                infos.add(new Sorter.SortInfo(Sorter.SORT_BY_NAME, context.getString(R.string.sort_by_name)));
                root.uiType.extra.put("sort_info", JSON.stringify(infos));
            }
            return root;
        }

        protected Uri getRootUri(Uri input) {
            return input;
        }
    }

    /**
     * Writes into extra directly; this works because SongToItem.parse always creates that map.
     */
    static final class AlbumSongToItem extends SongToItem {

        AlbumSongToItem(int filterBy) {
            super(filterBy);
        }

        @Override
        public DisplayItem parse(Pair<Song, Uri> input) throws Throwable {
            DisplayItem item = super.parse(input);
            item.uiType.extra.put("song_number_invisble", "1");
            return item;
        }
    }

    /**
     * Turns a Song into a standard double-line row. mFilter only affects whether the download
     * button is shown.
     */
    static class SongToItem implements Parser<DisplayItem, Pair<Song, Uri>> {

        final int mFilter;

        SongToItem(int filterBy) {
            mFilter = filterBy;
        }

        @Override
        public DisplayItem parse(Pair<Song, Uri> input) throws Throwable {
            Song song = input.first;
            DisplayItem item = new DisplayItem();
            item.id = song.getGlobalId();
            item.title = song.mName;

            Context context = ApplicationHelper.instance().getContext();
            // The subtitle joins the localized artist and album names with " | " through
            // NetworkUtil.concat.
            item.subtitle = NetworkUtil.concat(" | ",
                    UIHelper.getLocaleArtistName(context, song.mArtistName),
                    UIHelper.getLocaleAlbumName(context, song.mAlbumName));
            item.uiType = new UIType();
            item.uiType.type = "cell_listitem_song_doubleline";
            item.uiType.extra = new ArrayMap<>();

            item.uiType.extra.put("is_doubleline", "1");

            // true when the download button should be shown
            final boolean showDownload = (mFilter != SongQuery.FILTER_SCANNED) & RegionUtil.isFeatureEnable();
            // Download shows only when the filter is not FILTER_SCANNED and the region feature is
            // enabled; the flag is stored inverted as a string. For example, FILTER_SCANNED gives
            // "1", and filter 0 with the feature enabled gives "0".
            item.uiType.extra.put("is_download_hidden", String.valueOf(showDownload ? 0 : 1));

            item.data = new MediaData();
            item.data.type = "song";
            // The row keeps the Song object itself, so anything reading item.data gets the same
            // instance the query produced.
            item.data.setObject(song);
            return item;
        }
    }

    /**
     * Builds search result rows. The keyword comes from the URI paired with each song, and it
     * highlights the title, artist and album.
     */
    static class LocalSearchSongToItem implements Parser<DisplayItem, Pair<Song, Uri>> {
        @Override
        public DisplayItem parse(Pair<Song, Uri> input) throws Throwable {
            Song song = input.first;
            Uri uri = input.second;
            String query = uri.getQueryParameter("keyword");

            DisplayItem item = new DisplayItem();
            item.id = song.getGlobalId();
            item.title = DisplayItemUtils.addSearchHighlight(song.mName, query);

            Context context = ApplicationHelper.instance().getContext();
            item.subtitle = NetworkUtil.concat(" | ",
                    DisplayItemUtils.addSearchHighlight(UIHelper.getLocaleArtistName(context, song.mArtistName), query),
                    DisplayItemUtils.addSearchHighlight(UIHelper.getLocaleAlbumName(context, song.mAlbumName), query));

            item.uiType = new UIType();
            item.uiType.type = "cell_listitem_song_doubleline";
            item.uiType.extra = new ArrayMap<>();
            // In search results the song number and download button are always hidden, whatever
            // the region setting.
            item.uiType.extra.put("song_number_invisble", "1");
            item.uiType.extra.put("is_download_hidden", "1");
            item.uiType.extra.put("html_tag_in_title", "1");

            item.data = new MediaData();
            item.data.type = "song";
            item.data.setObject(song);
            return item;
        }
    }

    /**
     * Instant search rows show only the artist as subtitle, not the album, and only the title gets
     * the keyword highlight.
     */
    static class LocalSearchInstantSongToItem implements Parser<DisplayItem, Pair<Song, Uri>> {
        @Override
        public DisplayItem parse(Pair<Song, Uri> input) throws Throwable {
            Song song = input.first;
            Uri uri = input.second;
            String query = uri.getQueryParameter("keyword");

            DisplayItem item = new DisplayItem();
            item.id = song.getGlobalId();
            item.title = DisplayItemUtils.addSearchHighlight(song.mName, query);

            Context context = ApplicationHelper.instance().getContext();
            item.subtitle = UIHelper.getLocaleArtistName(context, song.mArtistName);

            item.uiType = new UIType();
            item.uiType.type = "cell_listitem_searchinstantsong";
            item.uiType.extra = new ArrayMap<>();
            item.uiType.extra.put("html_tag_in_title", "1");

            item.data = new MediaData();
            item.data.type = "song";
            item.data.setObject(song);
            return item;
        }
    }

    /**
     * Builds local song rows; unlike SongToItem, download visibility depends only on the filter
     * and skips the region check.
     */
    static final class LocalSongToItem implements Parser<DisplayItem, Pair<Song, Uri>> {

        final int mFilter;

        LocalSongToItem(int filterBy) {
            mFilter = filterBy;
        }

        @Override
        public DisplayItem parse(Pair<Song, Uri> pair) {
            Song song = pair.first;
            // Overwrites mPlayCount on the Song passed in, so the cached count travels with the
            // object stored in item.data.
            song.mPlayCount = PlayCountCache.instance().get(song.getGlobalId());
            DisplayItem item = new DisplayItem();
            item.id = song.getGlobalId();
            item.title = song.mName;

            Context context = ApplicationHelper.instance().getContext();
            item.subtitle = NetworkUtil.concat(" | ",
                    UIHelper.getLocaleArtistName(context, song.mArtistName),
                    UIHelper.getLocaleAlbumName(context, song.mAlbumName));

            item.uiType = new UIType();
            item.uiType.type = "cell_listitem_song_local";
            item.uiType.extra = new ArrayMap<>();
            item.uiType.extra.put("is_doubleline", "1");
            final boolean hideDownLoad = mFilter == SongQuery.FILTER_SCANNED;
            // FILTER_SCANNED gives "1" (hidden); any other filter gives "0".
            item.uiType.extra.put("is_download_hidden", String.valueOf(hideDownLoad ? 1 : 0));

            item.data = new MediaData();
            item.data.type = "song";
            item.data.setObject(song);
            return item;
        }
    }

    /**
     * Builds checkable rows with no extra map, so nothing can be written into extra later without
     * creating it first.
     */
    static final class MultiChoiceSongToItem implements Parser<DisplayItem, Pair<Song, Uri>> {
        final int mFilter;

        MultiChoiceSongToItem(int filterBy) {
            mFilter = filterBy;
        }

        @Override
        public DisplayItem parse(Pair<Song, Uri> input) {
            Context context = ApplicationHelper.instance().getContext();
            Song song = input.first;
            // Like LocalSongToItem, this updates the incoming Song's play count from
            // PlayCountCache before building the row.
            song.mPlayCount = PlayCountCache.instance().get(song.getGlobalId());
            DisplayItem item = new DisplayItem();
            item.id = song.getGlobalId();
            item.title = song.mName;

            item.subtitle = NetworkUtil.concat(" | ",
                    UIHelper.getLocaleArtistName(context, song.mArtistName),
                    UIHelper.getLocaleAlbumName(context, song.mAlbumName));

            item.uiType = new UIType();
            item.uiType.type = "cell_listitem_song_checkable";
            item.data = new MediaData();
            item.data.type = "song";
            item.data.setObject(song);
            return item;
        }

    }

    /**
     * Unwraps the "url" parameter and then delegates to SongQuery's parser, so multi-choice lists
     * run the same query as the list they were opened from.
     */
    static final class MultiChoiceSongQuery implements Parser<IQuery<Result<List<Song>>>, Uri> {

        @Override
        public IQuery<Result<List<Song>>> parse(Uri uri) throws Throwable {
            return SongQuery.get().parse(getMultiChoiceDataUri(uri));
        }
    }

    /**
     * Sorts the list in place through Sorter.sortSong and returns the same list object.
     */
    static final class SorterTransfer implements Parser<List<DisplayItem>, List<DisplayItem>> {
        private int mSortKey;
        private boolean mDesc;

        SorterTransfer(int key, boolean desc) {
            mSortKey = key;
            mDesc = desc;
        }

        @Override
        public List<DisplayItem> parse(List<DisplayItem> list) {
            Sorter.sortSong(list, mSortKey, mDesc);
            return list;
        }
    }

    /**
     * Ignores the URI and returns a plain dynamic list root with no extra flags.
     */
    static final class LocalSearchSongUriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri uri) {
            DisplayItem root = new DisplayItem();
            root.uiType = new UIType();
            root.uiType.type = "list_dynamic";
            return root;
        }
    }

    /**
     * Builds the local song root. Only type 8 drops the index bar here (UriToRoot also drops type
     * 2), and no sort options are added.
     */
    static final class LocalSongUriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri data) {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem displayItem = new DisplayItem();
            displayItem.uiType = new UIType();
            displayItem.uiType.type = "list_dynamic_local_song";
            displayItem.uiType.extra = new ArrayMap<>();

            int code = SongQuery.getCode(data);
            int type = SongQuery.getType(code);
            boolean showIndexBar = (type != 8);
            boolean isFavorites = (code == 100);
            if (showIndexBar) {
                displayItem.uiType.extra.put("has_alphabetindexer", "1");
            }
            if (isFavorites && RegionUtil.isFeatureEnable()) {
                displayItem.uiType.extra.put("has_downloadentry", "1");
            }

            // Attaches a SongGroup of type TYPE_LOCAL as the root's data, so actions on the whole
            // list see it as the local list.
            SongGroup songgroup = new SongGroup();
            songgroup.list_type = ListType.TYPE_LOCAL;
            MediaData mediaData = new MediaData();
            mediaData.setObject(songgroup);
            mediaData.type = "songgroup";
            displayItem.data = mediaData;
            return displayItem;
        }
    }

    /**
     * Ignores the URI. It flags the root as not supporting multi-choice, clearable, and
     * shuffle-play, and attaches a TYPE_HISTORY SongGroup as data.
     */
    static class HistoryMusicUriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri input) throws Throwable {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem displayItem = new DisplayItem();
            displayItem.uiType = new UIType();
            displayItem.uiType.type = "list_dynamic_song";
            displayItem.uiType.extra = new ArrayMap<>();
            displayItem.uiType.extra.put("not_support_multichoice","1");
            displayItem.uiType.extra.put("history_clear","1");
            displayItem.uiType.setParamInt("is_shuffle_play", 1);
            SongGroup songs = new SongGroup();
            songs.list_type = ListType.TYPE_HISTORY;
            MediaData data = new MediaData();
            data.setObject(songs);
            data.type = "songgroup";
            displayItem.data = data;
            return displayItem;
        }
    }

    /**
     * Writes into extra safely because UriToRoot always creates it; it adds the local-filter flag
     * and shuffle play.
     */
    static class MixedSongToRoot extends UriToRoot {

        @Override
        public DisplayItem parse(Uri data) throws Throwable {
            DisplayItem root = super.parse(data);
            root.uiType.extra.put("filter_local", "1");
            root.uiType.setParamInt("is_shuffle_play", 1);
            return root;
        }
    }

    /**
     * Reads the "url" query parameter and converts it into a display URI with HybridUriParser. A
     * missing or empty parameter throws IllegalArgumentException, which stops the query, root and
     * empty parsers of every multi-choice builder.
     */
    public static Uri getMultiChoiceDataUri(Uri uri) {
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url is empty, uri=" + uri);
        }
        return HybridUriParser.getDisplayUriFromUrl(url);
    }

    /**
     * Matches only when LoaderDef.find returns the MULTICHIOCE instance itself; SONGPICKER is not
     * matched even though its chain is the same.
     */
    public static boolean isMultiChoiceDataUri(Uri uri) {
        return LoaderDef.find(uri) == MULTICHIOCE;
    }
}
