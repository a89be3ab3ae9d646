/*
 * Wraps a local album song query and can top it up with songs from the online version of the same
 * album. The first query on a URI with mixed=true keeps the local result and starts a background
 * task that finds the online album id, loads and sorts its songs, stores them in mOnlineCache and,
 * when some song name is missing locally, sends a local broadcast whose action is the path of
 * mObserveUri. Later queries merge those online songs after a divider. createMixedLoader plugs
 * this wrapper into a DBLoader, and close cancels the online task.
 */
package com.miui.player.display.loader.builder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.loader.DBLoader;
import com.miui.player.display.loader.Loader;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Sorter;
import com.miui.player.util.EngineHelper;
import com.xiaomi.music.MusicEngine;
import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.model.SearchResult;
import com.xiaomi.music.online.model.SearchResultList;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.Parsers;
import com.xiaomi.music.util.AsyncTaskExecutor;

import java.io.Closeable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class AlbumMixedSongQuery implements IQuery<DisplayItem>, Closeable {
    private final IQuery<DisplayItem> mLocal;

    private final String mRef;

    private final Uri mUri;

    /**
     * Built from the current uptime so each instance gets its own URI; its path becomes the
     * broadcast action sent when online songs add something.
     */
    private final Uri mObserveUri = Uri.parse(String.format(Locale.ENGLISH, "content://%s/%d",
            "local_album_online_data", SystemClock.uptimeMillis())).buildUpon()
            .appendQueryParameter("update_immediately", "true").build();

    private DisplayItem mOnlineCache;

    private AsyncTaskExecutor.LightAsyncTask<?, ?> mTask;

    private DisplayItem mLocalCache;

    /**
     * The local query chain uses the filter derived from the URI code, sorts by name, and is then
     * wrapped so the loader sees the merged result.
     */
    static LoaderDef.LoaderBuilder createMixedLoader() {
        return new LoaderDef.LoaderBuilder() {
            @Override
            public Loader<DisplayItem> build(String ref, Uri uri) {
                Context context = ApplicationHelper.instance().getContext();
                DBLoaderBuilder.IDBQueryBuilder builder = new DBLoaderBuilder.IDBQueryBuilder() {

                    @Override
                    public IQuery buildQuery(String ref, Uri uri) {
                        int filter = SongQuery.getFilter(SongQuery
                                .getCode(uri));
                        IQuery query = new DBLoaderBuilder<Song>()
                                .queryBy(SongQuery.get())
                                .parseRootBy(new SongLoader.MixedSongToRoot())
                                .parseEmptyBy(new SongLoader.EmptyParser(false))
                                .parseItemBy(new SongLoader.AlbumSongToItem(filter))
                                .transferBy(new SongLoader.SorterTransfer(Sorter.SORT_BY_NAME, false))
                                .buildQuery(ref, uri);
                        return new AlbumMixedSongQuery(query, ref, uri);
                    }

                };
                return new DBLoader(context, ref, uri, builder);
            }
        };
    }

    AlbumMixedSongQuery(IQuery<DisplayItem> local, String ref, Uri uri) {
        mLocal = local;
        mRef = ref;
        mUri = uri;
    }

    @Override
    public Uri[] getObserverUris() {
        Uri[] sourceUris = mLocal.getObserverUris();
        Uri[] uris = new Uri[sourceUris.length + 1];
        uris[0] = mObserveUri;
        System.arraycopy(sourceUris, 0, uris, 1, sourceUris.length);
        return uris;
    }

    @Override
    public DisplayItem query() {
        DisplayItem item = mLocal.query();
        // An empty or missing local result short-circuits to the empty parser, so no online
        // request starts for an album with no local songs.
        if (item == null || item.children == null || item.children.isEmpty()) {
            return Parsers.parseSilent(Result.create(MusicErrorCode.ERROR_DATA_EMPTY, mUri),
                    new SongLoader.EmptyParser(false));
        }
        sortByAlbumNO(item);

        // mTask stays set after it finishes and is cleared only by close, so the online request
        // runs at most once per open query; this call still returns the local list, and merging
        // happens on later queries once mOnlineCache is filled.
        if (mTask == null && mUri.getBooleanQueryParameter("mixed", false)) {
            mLocalCache = item;
            requestOnline();
        } else if (mOnlineCache != null) {
            return mergeDisplayItem(item, mOnlineCache);
        }

        return item;
    }

    private void requestOnline() {
        mTask = new AsyncTaskExecutor.LightAsyncTask<IQuery<DisplayItem>, DisplayItem>() {

            protected DisplayItem doInBackground(IQuery<DisplayItem> params) {
                // No online album id means no online list, so onPostExecute gets null and leaves
                // the cache unchanged.
                String albumId = queryAlbumOnlineIdInBackground();
                if (TextUtils.isEmpty(albumId)) {
                    return null;
                }

                Uri uri = new Uri.Builder().scheme("miui-music").authority("display")
                        .appendPath("album").appendPath(albumId)
                        .appendPath("music").build();

                DisplayItem task = new DBLoaderBuilder<Song>()
                        .queryBy(SongQuery.get())
                        .parseRootBy(new SongLoader.UriToRoot())
                        .parseEmptyBy(new SongLoader.EmptyParser(false))
                        .parseItemBy(new SongLoader.AlbumSongToItem(300))
                        .buildQuery(mRef, uri).query();

                if (!isCancelled()) {
                    sortByAlbumNO(task);
                }
                return task;
            }

            protected void onPostExecute(DisplayItem item) {
                // Empty online results are dropped, so mOnlineCache only ever holds a non-empty
                // list.
                super.onPostExecute(item);

                if (item == null || item.children == null || item.children.isEmpty()) {
                    return;
                } else {
                    mOnlineCache = item;
                }

                // The broadcast is only sent when the online list has at least one song name not
                // already in the local cache.
                if (hasAddition(AlbumMixedSongQuery.this.mLocalCache, item)) {
                    Context context = ApplicationHelper.instance().getContext();
                    String name = AlbumMixedSongQuery.this.mObserveUri.getPath();
                    Intent intent = new Intent(name);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        };
        mTask.execute();
    }

    /**
     * Runs on the background thread. The loop keeps the online album id of the last local child;
     * if that is empty, path segment 2 is URL-decoded as the album name and searched, taking the
     * first result whose type is album.
     */
    String queryAlbumOnlineIdInBackground() {
        String albumOnlineId = null;

        if (mLocalCache != null) {
            for (DisplayItem item : mLocalCache.children) {
                albumOnlineId = item.data.toSong().getOnlineAlbumId();
            }
        }

        if (!TextUtils.isEmpty(albumOnlineId)) {
            return albumOnlineId;
        }

        String albumName = mUri.getPathSegments().get(2);
        albumName = NetworkUtil.decode(albumName);

        Context context = ApplicationHelper.instance().getContext();
        MusicEngine engine = EngineHelper.get(context);
        OnlineListEngine onlineListEngine = engine.getOnlineListEngine();
        String url = onlineListEngine.getSearchUrl(albumName, "search", -1, -1);
        Result<SearchResultList> resultList = onlineListEngine.request(url, SearchResultList.PARSER());

        if (resultList.mErrorCode == OnlineErrorCode.OK && resultList.mData != null
                && resultList.mData.getContent() != null) {
            for (SearchResult result : resultList.mData.getContent()) {
                if ("album".equals(result.mType)) {
                    albumOnlineId = result.mAlbumId;
                    break;
                }
            }
        }

        return albumOnlineId;
    }

    /**
     * Songs are matched by name: online children whose name is not yet in the set are appended
     * after the local ones. If none were added, the set size is unchanged and the local item is
     * returned without a divider.
     */
    private DisplayItem mergeDisplayItem(DisplayItem local, DisplayItem online) {
        Set<String> keys = new HashSet<>();

        for (DisplayItem local1 : local.children) {
            keys.add(local1.data.toSong().mName);
        }

        int localSize = keys.size();
        int localCount = local.children.size();

        for (DisplayItem online1 : online.children) {
            if (keys.add(online1.data.toSong().mName)) {
                local.children.add(online1);
            }
        }

        if (localSize == keys.size()) {
            return local;
        }

        Context context = ApplicationHelper.instance().getContext();

        DisplayItem mixedDivider = DisplayItem.createDisplayItem("cell_listitem_text_mixeddivider");
        mixedDivider.title = context.getString(R.string.other_song_in_album);
        // The divider goes at index localCount, the count of local songs. For example, 10
        // local songs plus 3 new ones put the divider at index 10, giving 14 children.
        local.children.add(localCount, mixedDivider);

        // Rebuilt after insertion, since the children list changed.
        local.buildLink(false);
        return local;
    }

    private boolean hasAddition(DisplayItem local, DisplayItem online) {
        Set<String> keys = new HashSet<>();

        for (DisplayItem local1 : local.children) {
            keys.add(local1.data.toSong().mName);
        }

        for (DisplayItem online1 : online.children) {
            if (!keys.contains(online1.data.toSong().mName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void close() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Sorts in place by ascending mAlbumNO, so a track numbered 3 comes before one numbered 7;
     * null or empty lists are left as they are.
     */
    static void sortByAlbumNO(DisplayItem task) {
        if (task != null && task.children != null && !task.children.isEmpty()) {
            Collections.sort(task.children, new Comparator<DisplayItem>() {
                @Override
                public int compare(DisplayItem lhs, DisplayItem rhs) {
                    return lhs.data.toSong().mAlbumNO - rhs.data.toSong().mAlbumNO;
                }
            });
        }
    }
}
