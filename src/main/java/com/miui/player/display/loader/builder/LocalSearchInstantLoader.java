/*
 * Builds the instant local-search result by running three database sub-queries (songs, artists,
 * albums) against one keyword and merging their rows into a single list item. Builder.build wraps
 * buildQuery in a DBLoader. buildQuery creates all three sub-queries through createSubQuery, which
 * turns the incoming URI into a per-type instant URI carrying the keyword and a JSON-encoded LIKE
 * filter, then resolves that URI to another DB loader builder. The combined query runs songs,
 * artists and albums in that order and registers ScannedAudios as its observer URI.
 */
package com.miui.player.display.loader.builder;

import android.content.Context;
import android.net.Uri;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.Filter;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.display.loader.DBLoader;
import com.miui.player.display.loader.Loader;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.sql.SqlUtils;

import java.util.ArrayList;

public class LocalSearchInstantLoader {
    /**
     * Song cap, used both as the SQL limit and as the later truncation size.
     */
    private static final int SONG_MAX_NUM = 2;
    /**
     * Artist and album caps are applied only in query(), because their sub-queries carry no SQL
     * limit.
     */
    private static final int ARTIST_MAX_NUM = 3;
    private static final int ALUM_MAX_NUM = 3;
    /**
     * Builder has no fields, so one shared instance serves every caller.
     */
    public static final LoaderDef.LoaderBuilder sBuilder = new Builder();

    private static IQuery<DisplayItem> createSongQuery(String cachedKey, Uri uri) {
        return createSubQuery(cachedKey, uri, "music", "title", SONG_MAX_NUM);
    }

    private static IQuery<DisplayItem> createAlumQuery(String cachedKey, Uri uri) {
        // A limit of -1 leaves the filter without a LIMIT, because createSubQuery sets one only
        // when it is positive.
        return createSubQuery(cachedKey, uri, "album", "album", -1);
    }

    private static IQuery<DisplayItem> createArtistQuery(String cachedKey, Uri uri) {
        return createSubQuery(cachedKey, uri, "artist", "artist", -1);
    }

    private static IQuery<DisplayItem> createSubQuery(String cachedKey, Uri uri, String queryType, String columnName, int limit) {
        // Only the keyword is taken from the incoming URI; every other parameter is dropped from
        // the rebuilt URI.
        String keyword = uri.getQueryParameter("keyword");
        Uri.Builder builder = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("local_search")
                .appendPath("instant")
                .appendPath(queryType)
                .appendQueryParameter("keyword", keyword);

        Filter filter = new Filter();
        String clause = SqlUtils.createLikeClause(columnName, keyword);
        // Parentheses keep the LIKE clause grouped as one unit if the filter joins it with other
        // selections.
        filter.appendSelection("(" + clause + ")", true);
        if (limit > 0) {
            filter.setLimit(limit);
        }
        // The filter travels inside the URI as JSON under "selection", so the resolved loader gets
        // it with the URI alone.
        builder.appendQueryParameter("selection", JSON.stringify(filter));
        uri = builder.build();
        LoaderDef.LoaderBuilder dbLoaderBuilder = LoaderDef.find(uri);
        // LoaderDef.find must map this rebuilt URI to a DBLoaderBuilder, otherwise the cast throws
        // ClassCastException.
        return ((DBLoaderBuilder) dbLoaderBuilder).buildQuery(cachedKey, uri);
    }

    public static class Builder implements LoaderDef.LoaderBuilder {
        public Loader<DisplayItem> build(String cachedKey, Uri uri) {
            Context context = ApplicationHelper.instance().getContext();
            // The callback defers to buildQuery, so the sub-queries are created only when the
            // DBLoader invokes it.
            return new DBLoader(context, cachedKey, uri, new DBLoaderBuilder.IDBQueryBuilder<DisplayItem>() {
                @Override
                public IQuery<DisplayItem> buildQuery(String cachedKey, Uri uri) {
                    return Builder.this.buildQuery(cachedKey, uri);
                }
            });
        }

        public IQuery<DisplayItem> buildQuery(String cachedKey, Uri uri) {
            Context context = ApplicationHelper.instance().getContext();
            // All three sub-queries are resolved here; they hit the database only when the
            // returned query() runs.
            IQuery<DisplayItem> songQuery = createSongQuery(cachedKey, uri);
            IQuery<DisplayItem> albumQuery = createAlumQuery(cachedKey, uri);
            IQuery<DisplayItem> artistQuery = createArtistQuery(cachedKey, uri);
            return new IQuery<DisplayItem>() {
                @Override
                public DisplayItem query() {
                    DisplayItem songItem = songQuery.query();
                    DisplayItem aristItem = artistQuery.query();
                    DisplayItem albumItem = albumQuery.query();

                    /**
                     * 这里丢弃了二级的结果，只取一级的
                     */
                    ArrayList<DisplayItem> resultItems = new ArrayList<DisplayItem>();
                    // Example: 2 songs, 7 artists and 1 album give a list of 2 + 3 + 1 = 6 items,
                    // with songs first, then artists, then albums.
                    if (songItem.children != null && songItem.children.size() != 0) {
                        int songSzie = Math.min(songItem.children.size(), SONG_MAX_NUM);
                        resultItems.addAll(songItem.children.subList(0, songSzie));
                    }

                    if (aristItem.children != null && aristItem.children.size() != 0) {
                        int artistSize = Math.min(aristItem.children.size(), ARTIST_MAX_NUM);
                        resultItems.addAll(aristItem.children.subList(0, artistSize));
                    }

                    if (albumItem.children != null && albumItem.children.size() != 0) {
                        int albumSize = Math.min(albumItem.children.size(), ALUM_MAX_NUM);
                        resultItems.addAll(albumItem.children.subList(0, albumSize));
                    }

                    /**
                     * 如果三条子query都没有结果，需要返回一个viewtype为emptyview的结果
                     */
                    DisplayItem di;
                    if (resultItems.size() == 0) {
                        di = DisplayItem.createDisplayItem("emptyview");
                        di.uiType = new UIType();
                        di.uiType.type = "emptyview";
                    } else {

                        di = DisplayItem.createDisplayItem("list_dynamic");
                        di.children = resultItems;
                    }

                    // Kept children are shared objects, so their parent now points at the new
                    // container instead of the sub-query item; for the empty view the list is
                    // empty and nothing changes.
                    for (DisplayItem item : resultItems) {
                        item.parent = di;
                    }

                    return di;
                }

                @Override
                public Uri[] getObserverUris() {
                    // Results depend on the scanned-audio table even though the sub-queries use
                    // their own instant URIs.
                    return new Uri[]{MusicStoreBase.ScannedAudios.URI};
                }
            };
        }
    }
}
