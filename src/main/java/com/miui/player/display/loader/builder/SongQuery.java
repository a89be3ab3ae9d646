/*
 * Turns display URIs into lazily run song queries, and turns play-queue descriptions back into
 * URIs. A static matcher gives each URI pattern an int code: a filter in the hundreds plus a type
 * in the remainder. The QUERY parser splits that code and sends local filters to parseAsLocal,
 * which builds content-provider queries wrapped with a cursor parser. Online codes go to network
 * song-group queries or SimilarSongQuery instead. The parsers turn rows into Song objects,
 * aggregated or not, and getQueueDetail and getUri convert between URIs and QueueDetail. The query
 * methods tie it together by adding a JSON selection parameter and running the parsed query at
 * once.
 */
package com.miui.player.display.loader.builder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.Filter;
import com.miui.player.content.MusicStore;
import com.miui.player.content.MusicStore.Playlists;
import com.miui.player.content.MusicStore.Playlists.Members;
import com.miui.player.content.MusicStoreBase.Audios;
import com.miui.player.content.MusicStoreBase.PlayHistory;
import com.miui.player.content.MusicStoreBase.ScannedAudios;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.Query;
import com.miui.player.content.toolbox.AggregateManager;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.content.toolbox.TrackFilter;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.EngineHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.util.UriObjectMatcher;
import com.xiaomi.music.MusicEngine;
import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongList;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.parser.Parsers;
import com.xiaomi.music.sql.Cursors;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Query songs with uri.
 *
 * Current supported uris are:
 *
 * miui-music://display/home/local/scanned/music -> local scanned songs, aggregated<br />
 * miui-music://display/scanned/music -> local scanned songs, aggregated<br />
 * miui-music://display/scanned/album/{album_name}/music -> like above<br />
 * miui-music://display/scanned/artist/{artist_name}/music -> like above<br />
 * miui-music://display/scanned/folder/{folder_path}/music -> like above<br />
 * miui-music://display/scanned/instant<br />
 * miui-music://display/local_search/music<br />
 * miui-music://display/local_search/instant/music<br />
 *
 * miui-music://display/all/music -> local scanned songs and songs from playlists, aggregated<br />
 *
 * miui-music://display/favorite_song/music -> favorite songs<br />
 * miui-music://display/favorite_song/album/{album_name}/music -> like above<br />
 * miui-music://display/favorite_song/artist/{artist_name}/music -> like above<br />
 * miui-music://display/favorites/music -> like above<br />
 *
 * miui-music://display/nowplaying/music -> current playing queue<br />
 * miui-music://display/nowplaying_history/music<br />
 * miui-music://display/audios/music -> all songs in audio provider<br />
 * miui-music://display/history/music -> recently played<br />
 *
 * miui-music://display/similar/music -> similar songs<br />
 * miui-music://display/billboard/{billboard_id}/music -> online songs<br />
 * miui-music://display/recommend/{recommend_id}/music -> online songs<br />
 * miui-music://display/special/{special_id}/music -> online songs<br />
 * miui-music://display/fm/music?url={url} -> online songs<br />
 * miui-music://display/fm_artists/music?url={url} -> online songs<br />
 * miui-music://display/search/search/song<br />
 * miui-music://display/search/instant<br />
 *
 *
 * miui-music://display/playlist/{playlist_id}/music<br />
 * miui-music://display/artist/{artist_id}/music<br />
 * miui-music://display/artist/{artist_id}/song<br />
 * miui-music://display/album/{album_id}/music<br />
 */
public final class SongQuery implements DisplayUriConstants {
    /**
     * Log tag used when getQueueDetail warns about a URI that matches no pattern.
     */
    static final String TAG = "SongQuery";

    /**
     * Query parameter that holds a Filter serialized as JSON. query(Uri, Filter) writes it, and
     * parseAsLocal reads it back as the base selection that path-derived conditions are appended
     * to.
     */
    public static final String PARAM_SELECTION = "selection";
    /**
     * Matches code 9 (FILTER_ALL + TYPE_NOWPLAYING), so it resolves to the queue snapshot built by
     * createNowplayingQuery.
     */
    public static final Uri URI_NOWPLAYING = new Uri.Builder().scheme("miui-music").authority("display").appendPath("nowplaying").appendPath("music").build();
    /**
     * The path is nowplaying_history, which matches code 10 (TYPE_HISTORY), so it returns the
     * play-history rows in reversed order.
     */
    public static final Uri URI_HISTORY = new Uri.Builder().scheme("miui-music").authority("display").appendPath("nowplaying_history").appendPath("music").build();
    /**
     * Matches code 400 (FILTER_AUDIOS, type 0), which parseAsLocal sends through createQuery to
     * createAudiosQuery with only the selection parameter as its condition.
     */
    public static final Uri URI_AUDIOS = new Uri.Builder().scheme("miui-music").authority("display").appendPath("audios").appendPath("music").build();

    /**
     * Projection for the audio provider, play history and playlist member queries. AudiosParser
     * looks up its columns by name with getColumnIndexOrThrow, so dropping one it reads makes
     * parsing throw. createHistoryQuery rewrites "date_added", "global_id" and "_id" in a copy by
     * position, so these three names must stay in this array.
     */
    public static final String[] AUDIO_COLUMNS = new String[] {
            "_id",
            "audio_id",
            "title",
            "artist_id",
            "artist",
            "album_id",
            "album",
            "track",
            "_data",
            "date_added",
            "bitrates",
            "_size",
            "duration",
            "online_id",
            "online_artist_id",
            "online_album_id",
            "source",
            "global_id",
            "hide_album",
            "hide_lyric",
            "online_source" };

    /**
     * Projection for the scanned-audio table. ScannedAudiosParser reads every column here except
     * "bitrates", and a missing one makes getColumnIndexOrThrow throw.
     */
    public static final String[] SCANNED_AUDIO_COLUMNS = new String[] {
            "_id",
            "_data",
            "title",
            "album",
            "artist",
            "track",
            "album_id",
            "artist_id",
            "date_added",
            "duration",
            "_size",
            "bitrates",
            "online_id",
            "online_artist_id",
            "online_album_id",
            "recognize_state",
            "hide_album",
            "hide_lyric",
            "online_source"};

    /**
     * Returns a new array, so createHistoryQuery can put qualified "table.column AS column"
     * expressions into it while AUDIO_COLUMNS stays unchanged for every other query.
     */
    static final String[] getAudioColumnsCopy() {
        String[] copy = new String[AUDIO_COLUMNS.length];
        System.arraycopy(AUDIO_COLUMNS, 0, copy, 0, AUDIO_COLUMNS.length);
        return copy;
    }

    /**
     * Filters are multiples of RADIX, so they fill the hundreds of a match code. FILTER_ALL is 0,
     * so any code below 100, such as 4 for playlists, has filter 0.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_FAVORITE = 200;
    public static final int FILTER_SCANNED = 100;
    public static final int FILTER_AUDIOS = 400;
    public static final int FILTER_ONLINE = 300;

    /**
     * Types stay below RADIX, so they can be added to a filter and recovered with the remainder.
     * TYPE_INVALID has the same value as the -1 that getCode returns for an unmatched URI, and
     * QUERY compares against it.
     */
    public static final int TYPE_FM = 11;
    public static final int TYPE_FM_ARTIST = 12;
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ARTIST = 1;
    public static final int TYPE_ALBUM = 2;
    public static final int TYPE_FOLDER = 3;
    public static final int TYPE_PLAYLIST = 4;
    public static final int TYPE_BILLBOARD = 5;
    public static final int TYPE_RECOMMEND = 6;
    public static final int TYPE_SPECIAL = 7;
    public static final int TYPE_SIMILAR = 8;
    public static final int TYPE_NOWPLAYING = 9;
    public static final int TYPE_HISTORY = 10;
    public static final int TYPE_SEARCH = 13;
    public static final int TYPE_SEARCH_INSTANT = 14;
    public static final int TYPE_HISTORY_MUSIC = 15;
    @Deprecated
    public static final int TYPE_INDIVIDUATION_RECOMMEND = 16;

    // A match code is made of a filter (hundreds) plus a type (remainder)
    private static final int RADIX = 100;

    /**
     * Maps path patterns to match codes. Each "*" sits where the name or id segment goes, and
     * parseAsLocal, getQueueDetail and QUERY later read that segment by index 1 or 2.
     */
    private static final UriObjectMatcher<Integer> URI_MATCHER = new UriObjectMatcher<Integer>();
    static {
        URI_MATCHER.add(FILTER_SCANNED, "display", "scanned", "music");
        URI_MATCHER.add(FILTER_SCANNED + TYPE_ARTIST, "display", "scanned", "artist", "*", "music");
        URI_MATCHER.add(FILTER_SCANNED + TYPE_ALBUM, "display", "scanned", "album", "*", "music");
        URI_MATCHER.add(FILTER_SCANNED + TYPE_FOLDER, "display", "scanned", "folder", "*", "music");
        URI_MATCHER.add(FILTER_SCANNED + TYPE_SEARCH_INSTANT, "display", "scanned", "instant");

        URI_MATCHER.add(FILTER_SCANNED + TYPE_SEARCH, "display", "local_search", "music");
        URI_MATCHER.add(FILTER_SCANNED + TYPE_SEARCH_INSTANT, "display", "local_search", "instant", "music");

        // TYPE_NONE + FILTER_SCANNED is 100, the same code as scanned/music. The home entry point
        // therefore builds the same aggregated scanned query and the same TYPE_LOCAL queue detail.
        URI_MATCHER.add(TYPE_NONE + FILTER_SCANNED, "display", "home", "local", "scanned", "music");
        URI_MATCHER.add(FILTER_ALL, "display", "all", "music");
        URI_MATCHER.add(FILTER_ALL + TYPE_NOWPLAYING, "display", "nowplaying", "music");
        URI_MATCHER.add(FILTER_ALL + TYPE_HISTORY, "display", "nowplaying_history", "music");

        URI_MATCHER.add(FILTER_FAVORITE, "display", "favorite_song", "music");
        URI_MATCHER.add(FILTER_FAVORITE + TYPE_ARTIST, "display", "favorite_song", "artist", "*", "music");
        URI_MATCHER.add(FILTER_FAVORITE + TYPE_ALBUM, "display", "favorite_song", "album", "*", "music");
        URI_MATCHER.add(FILTER_FAVORITE, "display", "favorites", "music"); // alias

        // For online codes, path segment 0 is the group type name ("artist", "album", "billboard",
        // ...) and segment 1 is the id. QUERY passes both to createSongGroup.
        URI_MATCHER.add(FILTER_ONLINE + TYPE_ARTIST, "display", "artist", "*", "music");
        URI_MATCHER.add(FILTER_ONLINE + TYPE_ARTIST, "display", "artist", "*", "song");
        URI_MATCHER.add(FILTER_ONLINE + TYPE_ALBUM, "display", "album", "*", "music");
        URI_MATCHER.add(FILTER_ONLINE + TYPE_BILLBOARD, "display", "billboard", "*", "music");
        URI_MATCHER.add(FILTER_ONLINE + TYPE_RECOMMEND, "display", "recommend", "*", "music");
        URI_MATCHER.add(FILTER_ONLINE + TYPE_SPECIAL, "display", "special", "*", "music");
        URI_MATCHER.add(FILTER_ONLINE + TYPE_FM, "display", "fm", "music");
        URI_MATCHER.add(FILTER_ONLINE + TYPE_FM_ARTIST, "display", "fm_artists", "music");

        URI_MATCHER.add(FILTER_ONLINE + TYPE_SEARCH, "display", "search", "search", "song");
        URI_MATCHER.add(FILTER_ONLINE + TYPE_SEARCH_INSTANT, "display", "search", "instant");

        // A playlist is code 4 (FILTER_ALL + TYPE_PLAYLIST), so it is answered locally from
        // playlist members, with segment 1 as the playlist id.
        URI_MATCHER.add(FILTER_ALL + TYPE_PLAYLIST, "display", "playlist", "*", "music");

        URI_MATCHER.add(FILTER_ONLINE + TYPE_SIMILAR, "display", "similar", "music");

        // Code 15 reads the same play-history rows as nowplaying_history, but createHistoryQuery
        // returns them newest first instead of reversed.
        URI_MATCHER.add(FILTER_ALL + TYPE_HISTORY_MUSIC, "display", "history", "music");

        URI_MATCHER.add(FILTER_AUDIOS, "display", "audios", "music");
    }

    /**
     * Integer division drops the type: 203 gives 200 and 9 gives 0. The -1 guard is needed because
     * -1 / 100 * 100 is 0 in Java, which would pass an unmatched code off as FILTER_ALL.
     */
    public static int getFilter(int code) {
        return code == -1 ? -1 : code / RADIX * RADIX;
    }

    /**
     * The remainder gives the type: 203 gives 3 (TYPE_FOLDER) and 114 gives 14
     * (TYPE_SEARCH_INSTANT). An invalid -1 stays -1.
     */
    public static int getType(int code) {
        return code == -1 ? -1 : code % RADIX;
    }

    /**
     * Returns -1 when the matcher finds no pattern for the URI, the same value as TYPE_INVALID.
     */
    public static int getCode(Uri uri) {
        Integer code = URI_MATCHER.get(uri);
        return code != null ? code.intValue() : -1;
    }

    /**
     * Starts from the JSON Filter in the selection parameter, appends conditions taken from the
     * path, then picks a query builder by type and filter. Types without a branch here return
     * null, and callers such as query(Uri, Filter) treat that as an invalid URI.
     */
    private static IQuery<Result<List<Song>>> parseAsLocal(int type, int filter, Uri uri) {
        Filter selection = new Filter();
        String selectionStr = uri.getQueryParameter(SongQuery.PARAM_SELECTION);
        // When the parameter is absent or empty, the selection stays a new, empty Filter, and only
        // path conditions (or none) apply.
        if (!TextUtils.isEmpty(selectionStr)) {
            selection.setFilter(JSON.parseObject(selectionStr, Filter.class));
        }
        IQuery<Result<List<Song>>> ret = null;
        switch (type) {
            case SongQuery.TYPE_ARTIST:
                // In .../artist/{name}/music the encoded artist name is path segment 2.
                // getArtistFilter decodes it before building the condition.
                selection.appendFilter(SongQuery.getArtistFilter(uri.getPathSegments().get(2)), true);
                // The matcher only registers artist paths under FILTER_SCANNED and
                // FILTER_FAVORITE, so this becomes an aggregated scanned query or a favorite
                // playlist query.
                ret = SongQuery.createQuery(filter, selection);
                break;
            case SongQuery.TYPE_ALBUM:
                // The album name is segment 2. The optional "artist" and "online_album_id" query
                // parameters narrow it further, and getUri adds online_album_id for
                // TYPE_LOCAL_GROUP_BY_ALBUM details.
                String album = uri.getPathSegments().get(2);
                String artist = uri.getQueryParameter("artist");
                String onlieAlbumId = uri.getQueryParameter("online_album_id");
                if (!TextUtils.isEmpty(onlieAlbumId)) {
                    selection.appendFilter(SongQuery.getOnlineAlbumIdFilter(onlieAlbumId), false);
                }
                // The album condition and the optional artist condition go into their own Filter,
                // so they are appended to the selection as one group next to the online album id
                // condition.
                Filter albumAndArtist = new Filter();
                albumAndArtist.appendFilter(SongQuery.getAlbumFilter(album), true);
                if (!TextUtils.isEmpty(artist)) {
                    albumAndArtist.appendFilter(SongQuery.getArtistFilter(artist), true);
                }
                selection.appendFilter(albumAndArtist, false);
                ret = SongQuery.createQuery(filter, selection);
                break;
            case SongQuery.TYPE_FOLDER:
                // Only scanned/folder is registered, so the scanned table is queried directly
                // whatever the filter is. The path is decoded inside getFolderFilter.
                String path = uri.getPathSegments().get(2);
                selection.appendFilter(SongQuery.getFolderFilter(path), true);
                ret = SongQuery.createScannedQuery(selection);
                break;
            case SongQuery.TYPE_PLAYLIST:
                // For playlist/{id}/music the id is segment 1. The base selection from the
                // parameter still narrows the member rows.
                String playlistId = uri.getPathSegments().get(1);
                ret = SongQuery.createPlaylistQuery(selection, playlistId);
                break;
            case SongQuery.TYPE_NOWPLAYING:
                ret = SongQuery.createNowplayingQuery();
                break;
            case SongQuery.TYPE_HISTORY:
                ret = SongQuery.createNowPlayingHistoryQuery();
                break;
            case SongQuery.TYPE_HISTORY_MUSIC:
                ret = SongQuery.createHistoryQuery();
                break;
            // These codes add no path condition, so search results depend entirely on the
            // selection parameter. all/music (0), scanned/music (100) and audios/music (400) also
            // come here and differ only by filter.
            case SongQuery.TYPE_NONE:
            case SongQuery.TYPE_SEARCH:
            case SongQuery.TYPE_SEARCH_INSTANT:
                ret = SongQuery.createQuery(filter, selection);
                break;
            default:
                ret = null;
        }
        return ret;
    }

    /**
     * Returns a network query that does nothing until query() is called, and it gets the engine
     * from the application context on each call. An explicit requestUrl wins over uriType and
     * uriId. The empty observer array means no content change ever triggers a reload.
     */
    private static IQuery<Result<List<Song>>> createSongGroup(final String uriType, final String uriId, final String requestUrl) {
        return new IQuery<Result<List<Song>>>() {
            @Override
            public Result<List<Song>> query() {
                Context context = ApplicationHelper.instance().getContext();
                MusicEngine engines = EngineHelper.get(context);
                OnlineListEngine engine = engines.getOnlineListEngine();
                String url = null;
                if (!TextUtils.isEmpty(requestUrl)) {
                    // A request URL without "://" is logged with a stack trace, and the call
                    // returns ERROR_UNKNOWN without any network request.
                    if (requestUrl.contains("://")) {
                        url = requestUrl;
                    } else {
                        RuntimeException e = new RuntimeException("SongQuery createSongGroup query requestUrl doesn't contains '://'. requestUrl:  " + requestUrl);
                        MusicLog.e("IQuery", "ERROR!!!", e);
                        return Result.create(MusicErrorCode.ERROR_UNKNOWN);
                    }
                } else {
                    // Picks a URL builder by the type segment. "billboard", "recommend" and any
                    // other type fall through to the generic song-group URL. The same extra
                    // arguments go to every builder.
                    if ("artist".equals(uriType)) {
                        url = engine.getSongListUrlByArtist(uriId, 1, -1);
                    } else if ("special".equals(uriType)) {
                        url = engine.getSongListUrlBySpeical(uriId, 1, -1);
                    } else if ("album".equals(uriType)) {
                        url = engine.getSongListUrlBySongGroupWithEid(uriId, 1, -1, "");
                    } else {
                        url = engine.getSongListUrlBySongGroup(uriId, 1, -1);
                    }
                }
                // An OK result with a body yields its content list; any other error code is passed
                // through with no data.
                Result<SongList> songList = engine.requestBatch(url);
                Result<List<Song>> ret;
                if (songList.mErrorCode == OnlineErrorCode.OK && songList.mData != null) {
                    List<Song> data = songList.mData.getContent();
                    // A null content list still yields an OK result, with null data.
                    if (data != null) {
                        // uriType is path segment 0, for example "fm" or "fm_artists". Only types
                        // that map to the FM playlist types get shuffled.
                        int type = PlaylistType.Helper.fromString(uriType);
                        // fm lists are played in random order
                        if (type == PlaylistType.TYPE_FM || type == PlaylistType.TYPE_FM_ARTIST) {
                            // Shuffles a new list holding the same songs, so the list inside the
                            // response is not reordered.
                            List<Song> shuffle = new ArrayList<Song>();
                            shuffle.addAll(data);
                            Collections.shuffle(shuffle);
                            data = shuffle;
                        }
                    }
                    ret = Result.create(songList.mErrorCode, data);
                } else {
                    ret = Result.create(songList.mErrorCode);
                }
                return ret;
            }

            @Override
            public Uri[] getObserverUris() {
                return new Uri[] { };
            }
        };
    }

    /**
     * Reads the queue of global ids from the service when the IQuery is built, not when it runs,
     * so each execution uses that snapshot. The rows are fetched with an IN clause on global_id,
     * then mapped by global_id onto the queue array.
     */
    private static IQuery<Result<List<Song>>> createNowplayingQuery() {
        final String[] queue = ServiceProxyHelper.getQueue();
        String queueString = null;
        // With no queue the set literal is "()", so the IN clause matches no rows. The plain
        // parser then returns OK with an empty list.
        if (queue == null) {
            queueString = "()";
        } else {
            // Turns the queue ids into a parenthesized set used as the right-hand side of
            // "global_id IN".
            queueString = SqlUtils.concatStringAsSet(Arrays.asList(queue));
        }
        final IQuery<Cursor> query = Query.build().setUri(Audios.URI_PRIVATE).setColumns(AUDIO_COLUMNS)
                .setSelection("global_id" + " IN " + queueString);
        if (queue == null) {
            return IQuery.Transform.byParser(query, AUDIOS_PARSER);
        } else {
            return IQuery.Transform.byParser(new IQuery<Cursor>() {
                @Override
                public Cursor query() {
                    // Runs the provider query at call time and wraps the cursor using the captured
                    // queue and the "global_id" column. The same queue array is reused on every
                    // execution.
                    return Cursors.newRowMappedCursor(query.query(), "global_id", queue);
                }

                @Override
                public Uri[] getObserverUris() {
                    return query.getObserverUris();
                }
            }, AUDIOS_PARSER);
        }
    }

    /**
     * Reversed history, used for nowplaying_history/music (code 10).
     */
    private static IQuery<Result<List<Song>>> createNowPlayingHistoryQuery() {
        return createHistoryQuery(TYPE_HISTORY);
    }

    /**
     * History newest first, used for history/music (code 15) and by outside callers.
     */
    public static IQuery<Result<List<Song>>> createHistoryQuery() {
        return createHistoryQuery(TYPE_HISTORY_MUSIC);
    }

    /**
     * Reads play_history joined with audios through the detail URI, newest play first, limited to
     * 200 rows. The columns are qualified because both tables carry date_added, global_id and _id.
     * Taking date_added from play_history means Song.mLastModified holds the play time.
     */
    private static IQuery<Result<List<Song>>> createHistoryQuery(final int uriType) {
        final String[] columns = getAudioColumnsCopy();
        // Arrays.asList is a view over columns, so each indexOf finds the slot it then overwrites.
        // A name missing from AUDIO_COLUMNS would give -1 and an ArrayIndexOutOfBoundsException.
        List<String> list = Arrays.asList(columns);
        columns[list.indexOf("date_added")] = "play_history.date_added AS date_added";
        columns[list.indexOf("global_id")] = "audios.global_id AS global_id";
        columns[list.indexOf("_id")] = "audios._id AS _id";
        final IQuery<Cursor> query = Query.build().setUri(PlayHistory.URI_AUDIO_DETAIL)
                .setColumns(columns)
                .setSelection("audios.global_id=play_history.global_id")
                .setOrder("play_history.date_added DESC")
                .setLimit(200);

        return IQuery.Transform.byParser(new IQuery<Cursor>() {
            @Override
            public Cursor query() {
                // TYPE_HISTORY reverses the cursor: of the 200 most recent plays, the oldest comes
                // first. TYPE_HISTORY_MUSIC keeps newest first.
                if (uriType == TYPE_HISTORY) {
                    return Cursors.getReversalCursor(query.query());
                } else {
                    return query.query();
                }

            }

            @Override
            public Uri[] getObserverUris() {
                // Observes both the history table and audios, so a new play or a changed song
                // reloads the list.
                return new Uri[] { PlayHistory.URI, Audios.URI_PRIVATE };
            }
        }, AUDIOS_PARSER);
    }

    /**
     * Queries the audio provider with only the given selection and parses with aggregation. The
     * wrapper just forwards the query and its observer URIs.
     */
    private static IQuery<Result<List<Song>>> createAudiosQuery(Filter selection) {
        final IQuery<Cursor> query = Query.build().setUri(Audios.URI_PRIVATE)
                .setColumns(AUDIO_COLUMNS).setFilter(selection);
        return IQuery.Transform.byParser(new IQuery<Cursor>() {
            @Override
            public Cursor query() {
                return query.query();
            }

            @Override
            public Uri[] getObserverUris() {
                return query.getObserverUris();
            }
        }, AUDIOS_PARSER);
    }

    /**
     * Picks a local builder by filter. FILTER_ONLINE or any other value returns null, so callers
     * get no query for it.
     */
    private static IQuery<Result<List<Song>>> createQuery(int filter, Filter selection) {
        IQuery<Result<List<Song>>> ret = null;
        switch (filter) {
            case FILTER_AUDIOS:
                ret = createAudiosQuery(selection);
                break;
            case FILTER_SCANNED:
                ret = createScannedQuery(selection);
                break;
            case FILTER_FAVORITE:
                ret = createFavoriteQuery(selection);
                break;
            case FILTER_ALL:
                ret = createAllQuery(selection);
                break;
        }
        return ret;
    }

    /**
     * Merges playlist-member songs and scanned songs, both unaggregated, then aggregates the
     * combined list once so duplicates across the two sources can be merged. Member songs come
     * before scanned ones. Results with an error, null data or no songs are skipped, and if
     * neither source adds a song the result is ERROR_DATA_EMPTY.
     */
    static IQuery<Result<List<Song>>> createAllQuery(Filter selection) {
        List<IQuery<Result<List<Song>>>> list = new ArrayList<IQuery<Result<List<Song>>>>();
        list.add(createOnlineQuery(selection, false));
        list.add(createScannedQuery(selection, false));
        IQuery<Result<List<Song>>> all = IQuery.Transform.compose(list,
                new IQuery.Transform.Connector<Result<List<Song>>>() {
                    @Override
                    public Result<List<Song>> connect(
                            List<Result<List<Song>>> list) {
                        List<Song> connected = null;
                        for (Result<List<Song>> item : list) {
                            if (item.mErrorCode == OnlineErrorCode.OK && item.mData != null && !item.mData.isEmpty()) {
                                if (connected == null) {
                                    connected = new ArrayList<Song>();
                                }
                                connected.addAll(item.mData);
                            }
                        }
                        if (connected != null) {
                            return Result.create(OnlineErrorCode.OK,
                                    AggregateManager.aggregate(connected));
                        } else {
                            return Result.create(MusicErrorCode.ERROR_DATA_EMPTY);
                        }
                    }
                });
        return all;
    }

    /**
     * Default overload: scanned songs aggregated by SCANNED_PARSER.
     */
    static IQuery<Result<List<Song>>> createScannedQuery(final Filter selection ) {
        return createScannedQuery(selection, true);
    }
    /**
     * The listener runs before each execution. It copies the selection so the blacklist condition
     * goes onto the copy and never piles up in the caller's Filter across repeated runs. The
     * blacklist is read again each time from the application context.
     */
    static IQuery<Result<List<Song>>> createScannedQuery(final Filter selection, boolean aggregated) {

        IQuery<Cursor> query = Query.build().setColumns(SCANNED_AUDIO_COLUMNS)
                .setUri(ScannedAudios.URI).setListener(new Query.Listener() {
                    @Override
                    public void onBeforeQuery(Query query) {
                        query.setFilter(selection.copy());
                        query.appendSelection(TrackFilter.wrapWithBlacklist(ApplicationHelper.instance().getContext()), true);
                    }
                });
        return IQuery.Transform.byParser(query, aggregated ? SCANNED_PARSER : SCANNED_PARSER_WITHOUT_AGGREGATE);
    }

    /**
     * Works in two steps when executed. First it collects distinct global ids of playlist members
     * matching the five conditions below. Then it queries audios whose global_id is in that set,
     * together with the caller's selection. The parser choice follows the aggregated flag.
     */
    private static IQuery<Result<List<Song>>> createOnlineQuery(Filter selection, boolean aggregated) {

        IQuery<Cursor> query = new IQuery<Cursor>() {
            @Override
            public Cursor query() {
                String audioIds = null;
                Cursor query = Query.build()
                        .setUri(
                                MusicStore.wrapWithDistinct(
                                        Members.URI_ALL_DETAIL,
                                        "global_id"))
                        .setSelection(
                                Strings.formatStd("%s=? AND %s=? AND %s!=? AND %s!=? AND %s!=?",
                                        "source",
                                        "show_or_delete",
                                        "mi_sync_playlist_state",
                                        "list_type",
                                        "playlist_id"))
                        .setSelectionArgs(
                                new String[] { String.valueOf(5),
                                        String.valueOf(0),
                                        String.valueOf(1),
                                        String.valueOf(PlaylistType.TYPE_FM),
                                        String.valueOf(MusicStore.Playlists.ID_DOWNLOAD) })
                        .setColumns(
                                new String[] { "global_id" }).query();
                // A null member cursor makes the whole query return null, which the parser reports
                // as ERROR_DATA_EMPTY.
                if (query == null) {
                    return null;
                }
                // Builds the set from column 0 (the only projected column, global_id) of every
                // row. The cursor is closed in finally even if building the set throws.
                try {
                    audioIds = SqlUtils.concatCursorAsSet(query, 0);
                } finally {
                    query.close();
                }
                // The second query goes through the private audio URI, and the collected id set
                // becomes an IN condition appended to the caller's selection.
                Cursor ret = Query
                        .build()
                        .setUri(Audios.URI_PRIVATE)
                        .setExtraUri(
                                new Uri[] { Members.URI_ALL_DETAIL })
                        .setColumns(AUDIO_COLUMNS)
                        .setFilter(selection)
                        .appendSelection("global_id" + " IN " + audioIds,
                                true).query();
                return ret;
            }

            @Override
            public Uri[] getObserverUris() {
                // Observes audios and all playlist members, so changes to either source reload the
                // list.
                return new Uri[] { Audios.URI_PRIVATE, Playlists.Members.URI_ALL };
            }
        };
        return IQuery.Transform.byParser(query, aggregated ? AUDIOS_PARSER : AUDIOS_PARSER_WITHOUT_AGGREGATE);
    }

    /**
     * Creates the preset favorite playlist if it is missing when the query is built, before any
     * execution, then reads it like any other playlist.
     */
    static IQuery<Result<List<Song>>> createFavoriteQuery(final Filter selection) {
        Context context = ApplicationHelper.instance().getContext();
        PlaylistManager.ensurePresetPlaylistExist(context, MusicStore.Playlists.ID_FAVORITE);
        return createPlaylistQuery(selection, String.valueOf(MusicStore.Playlists.ID_FAVORITE));
    }

    /**
     * Reads member rows of one playlist in play_order. A row passes if show_or_delete equals 0, or
     * if list_type lies strictly between 100 and 200, and the blacklist wrapper is applied too.
     * For example list_type 150 passes even when show_or_delete is 1, while 100 and 200 themselves
     * do not.
     */
    private static IQuery<Result<List<Song>>> createPlaylistQuery(final Filter selection, final String playlistId) {
        String selections = Strings.formatStd("%s=? OR (?<%s and %s<?)",
                "show_or_delete", "list_type", "list_type");
        String wrapSelection = TrackFilter.wrapWithBlacklist(ApplicationHelper.instance().getContext(),selections);
        IQuery<Cursor> query = Query.build().setColumns(AUDIO_COLUMNS)
                .setUri(Members.getDetailUri(playlistId))
                .setFilter(selection)
                .appendSelection(wrapSelection,
                        true)
                .appendSelectionArgs(new String[] { String.valueOf(0), String.valueOf(100), String.valueOf(200) })
                .setOrder("play_order");
        return IQuery.Transform.byParser(query, AUDIOS_PARSER);
    }

    /**
     * Decodes the URL-encoded name. An unknown name matches a null, empty or "<unknown>" artist.
     * Any other name is matched with LIKE, so "%" or "_" in a name act as SQL wildcards.
     */
    static Filter getArtistFilter(String artist) {
        Filter afilter = new Filter();
        artist = NetworkUtil.decode(artist);
        if (UIHelper.isUnknowName(artist)) {
            afilter.setSelection(Strings.formatStd("(%s is null OR %s=? OR %s=?)", "artist", "artist", "artist"));
            afilter.setSelectionArgs(new String[] { "", "<unknown>" });
        } else {
            afilter.setSelection(Strings.formatStd("%s LIKE ?", "artist"));
            afilter.setSelectionArgs(new String[] { artist });
        }
        return afilter;
    }

    /**
     * Same unknown-name handling as getArtistFilter, but a known album is matched by exact
     * equality, not LIKE.
     */
    static Filter getAlbumFilter(String album) {
        Filter afilter = new Filter();
        album = NetworkUtil.decode(album);
        if (UIHelper.isUnknowName(album)) {
            afilter.setSelection(Strings.formatStd("(%s is null OR %s=? OR %s=?)", "album", "album", "album"));
            afilter.setSelectionArgs(new String[] { "", "<unknown>" });
        } else {
            afilter.setSelection(Strings.formatStd("%s = ?", "album"));
            afilter.setSelectionArgs(new String[] { album });
        }
        return afilter;
    }

    /**
     * Matches the online album id exactly as given, with no decoding, unlike the name and path
     * filters.
     */
    static Filter getOnlineAlbumIdFilter(String onlieAlbumId) {
        Filter filter = new Filter();
        filter.setSelection("online_album_id = ?").setSelectionArgs(new String[] { onlieAlbumId });
        return filter;
    }

    /**
     * Decodes the folder path from the URI segment and builds a LIKE condition on the "_data" file
     * path column.
     */
    static Filter getFolderFilter(String path) {
        path = NetworkUtil.decode(path);
        Filter filter = new Filter();
        filter.setSelection(SqlUtils.pathLikeWhere(Arrays.asList(new String[] { path }), "_data", true));
        return filter;
    }

    /**
     * Maps scanned-table rows to Song objects. Column indexes are resolved once, before the loop.
     * A null cursor gives ERROR_DATA_EMPTY, while an empty cursor gives OK with an empty list.
     */
    public static class ScannedAudiosParser implements Parser<Result<List<Song>>, Cursor> {

        /**
         * When true, the finished list goes through AggregateManager.aggregate before it is
         * returned.
         */
        private final boolean mNeedAggregate;

        public ScannedAudiosParser(boolean needAggregate) {
            mNeedAggregate = needAggregate;
        }

        @Override
        public Result<List<Song>> parse(Cursor input) throws Throwable {
            if (input == null) {
                return Result.create(MusicErrorCode.ERROR_DATA_EMPTY);
            }
            List<Song> ret = new ArrayList<Song>();
            int serialColumnId = input.getColumnIndexOrThrow("_id");
            int nameColumnId = input.getColumnIndexOrThrow("title");
            int artistColumnId = input.getColumnIndexOrThrow("artist_id");
            int artistNameColumnId = input.getColumnIndexOrThrow("artist");
            int albumColumnId = input.getColumnIndexOrThrow("album_id");
            int albumNameColumnId = input.getColumnIndexOrThrow("album");
            int pathColumnId = input.getColumnIndexOrThrow("_data");
            int dateColumnId = input.getColumnIndexOrThrow("date_added");
            int albumNOColumnId = input.getColumnIndexOrThrow("track");
            int sizeColumnId = input.getColumnIndexOrThrow("_size");
            int durationColumnId = input.getColumnIndexOrThrow("duration");
            int onlineIdColumnId = input.getColumnIndexOrThrow("online_id");
            int onlineArtistColumnId = input.getColumnIndexOrThrow("online_artist_id");
            int onlineAlbumColumnID = input.getColumnIndexOrThrow("online_album_id");
            int recognizeStateColumnID = input.getColumnIndexOrThrow("recognize_state");
            int hideAlbumId = input.getColumnIndexOrThrow("hide_album");
            int hideLyric = input.getColumnIndexOrThrow("hide_lyric");
            int onlineSource = input.getColumnIndexOrThrow("online_source");
            while (input.moveToNext()) {
                Song song = new Song();
                ret.add(song);

                // mId comes from the scanned row's own _id, and mSource is always 1 for these
                // rows, instead of being read from a column.
                song.mId = input.getString(serialColumnId);
                song.mSource = 1;
                song.mName = input.getString(nameColumnId);
                song.mArtistId = input.getString(artistColumnId);
                song.mArtistName = input.getString(artistNameColumnId);
                song.mAlbumId = input.getString(albumColumnId);
                song.mAlbumName = input.getString(albumNameColumnId);
                song.mPath = input.getString(pathColumnId);
                song.mLastModified = input.getLong(dateColumnId);
                song.mAlbumNO = input.getInt(albumNOColumnId);
                song.mDuration = input.getInt(durationColumnId);
                song.mSize = input.getInt(sizeColumnId);
                song.mOnlineId = input.getString(onlineIdColumnId);
                song.mOnlineArtistId = input.getString(onlineArtistColumnId);
                song.mOnlineAlbumId = input.getString(onlineAlbumColumnID);
                song.mRecognizeState = input.getInt(recognizeStateColumnID);
                song.mHideAlbum = input.getInt(hideAlbumId);
                song.mHideLyric = input.getInt(hideLyric);
                song.mOnlineSource = input.getInt(onlineSource);
            }

            // Aggregation, when enabled, runs once over the complete list after every row has been
            // read.
            return Result.create(OnlineErrorCode.OK,
                    mNeedAggregate ? AggregateManager.aggregate(ret) : ret);
        }
    }

    /**
     * Maps audio-provider rows to Song objects, much like ScannedAudiosParser. mId comes from
     * "audio_id", mSource comes from the "source" column, and there is no recognize state.
     */
    private static class AudiosParser implements
            Parser<Result<List<Song>>, Cursor> {

        private final boolean mNeedAggregate;

        public AudiosParser(boolean needAggregate) {
            mNeedAggregate = needAggregate;
        }

        @Override
        public Result<List<Song>> parse(Cursor input) throws Throwable {
            if (input == null) {
                return Result.create(MusicErrorCode.ERROR_DATA_EMPTY);
            }
            List<Song> ret = new ArrayList<Song>();
            int idColumnIndex = input.getColumnIndexOrThrow("audio_id");
            int nameColumnIndex = input.getColumnIndexOrThrow("title");
            int artistColumnIndex = input.getColumnIndexOrThrow("artist_id");
            int artistNameColumnIndex = input.getColumnIndexOrThrow("artist");
            int albumColumnIndex = input.getColumnIndexOrThrow("album_id");
            int albumNameColumnIndex = input.getColumnIndexOrThrow("album");
            int pathColumnIndex = input.getColumnIndexOrThrow("_data");
            int dateColumnIndex = input.getColumnIndexOrThrow("date_added");
            int sourceColumnIndex = input.getColumnIndexOrThrow("source");
            int albumNOColumnId = input.getColumnIndexOrThrow("track");
            int sizeColumnIndex = input.getColumnIndexOrThrow("_size");
            int durationColumnIndex = input.getColumnIndexOrThrow("duration");
            int onlineIdColumnIndex = input.getColumnIndexOrThrow("online_id");
            int onlineArtistColumnIndex = input.getColumnIndexOrThrow("online_artist_id");
            int onlineAlbumColumnIndex = input.getColumnIndexOrThrow("online_album_id");
            int hideAlbumIndex = input.getColumnIndexOrThrow("hide_album");
            int hideLyricIndex = input.getColumnIndexOrThrow("hide_lyric");
            int onlineSourceIndex = input.getColumnIndexOrThrow("online_source");
            while (input.moveToNext()) {
                Song song = new Song();
                ret.add(song);
                // The id is audio_id, so the "audios._id AS _id" rename in createHistoryQuery does
                // not affect Song ids.
                song.mId = input.getString(idColumnIndex);
                song.mSource = input.getInt(sourceColumnIndex);
                song.mName = input.getString(nameColumnIndex);
                song.mArtistId = input.getString(artistColumnIndex);
                song.mArtistName = input.getString(artistNameColumnIndex);
                song.mAlbumId = input.getString(albumColumnIndex);
                song.mAlbumName = input.getString(albumNameColumnIndex);
                song.mPath = input.getString(pathColumnIndex);
                song.mLastModified = input.getLong(dateColumnIndex);
                song.mAlbumNO = input.getInt(albumNOColumnId);
                song.mDuration = input.getInt(durationColumnIndex);
                song.mSize = input.getInt(sizeColumnIndex);
                song.mOnlineId = input.getString(onlineIdColumnIndex);
                song.mOnlineArtistId = input.getString(onlineArtistColumnIndex);
                song.mOnlineAlbumId = input.getString(onlineAlbumColumnIndex);
                song.mHideAlbum = input.getInt(hideAlbumIndex);
                song.mHideLyric = input.getInt(hideLyricIndex);
                song.mOnlineSource = input.getInt(onlineSourceIndex);
            }
            return Result.create(OnlineErrorCode.OK, mNeedAggregate ? AggregateManager.aggregate(ret) : ret);
        }
    }

    /**
     * Shared parser instances. Their only state is the final aggregate flag, so the queries can
     * reuse them.
     */
    private static final AudiosParser AUDIOS_PARSER = new AudiosParser(true);

    private static final AudiosParser AUDIOS_PARSER_WITHOUT_AGGREGATE = new AudiosParser(false);

    public static final ScannedAudiosParser SCANNED_PARSER = new ScannedAudiosParser(true);

    private static final ScannedAudiosParser SCANNED_PARSER_WITHOUT_AGGREGATE = new ScannedAudiosParser(false);

    /**
     * Resolves a URI to an IQuery without running it. An unmatched URI throws
     * IllegalArgumentException. Local filters go to parseAsLocal. Online similar URIs go to
     * SimilarSongQuery with the whole URI, FM URIs to createSongGroup with the "url" parameter,
     * and other online URIs to createSongGroup with segments 0 and 1.
     */
    private static final Parser<IQuery<Result<List<Song>>>, Uri> QUERY = new Parser<IQuery<Result<List<Song>>>, Uri>() {

        @Override
        public IQuery<Result<List<Song>>> parse(Uri input) {
            int code = getCode(input);
            if (code == SongQuery.TYPE_INVALID) {
                throw new IllegalArgumentException("no match uri, uri=" + input);
            }
            int filter = getFilter(code);
            int type = getType(code);
            switch (filter) {
                case SongQuery.FILTER_SCANNED:
                case SongQuery.FILTER_ALL:
                case SongQuery.FILTER_FAVORITE:
                case SongQuery.FILTER_AUDIOS:
                    return parseAsLocal(type, filter, input);
                case SongQuery.FILTER_ONLINE:
                    IQuery<Result<List<Song>>> ret = null;
                    if (type == SongQuery.TYPE_SIMILAR) {
                        ret = new SimilarSongQuery(input);
                    } else if (type == SongQuery.TYPE_FM || type == SongQuery.TYPE_FM_ARTIST) {
                        ret = createSongGroup(input.getPathSegments().get(0), null, input.getQueryParameter("url"));
                    } else {
                        ret = createSongGroup(input.getPathSegments().get(0), input.getPathSegments().get(1), null);
                    }
                    return ret;
                default:
                    // All registered filters (0, 100, 200, 300, 400) are handled above, so this
                    // only fires if a pattern with another filter is added to URI_MATCHER.
                    throw new IllegalArgumentException("no match type, type= " + type + ", uri=" + input);
            }
        }
    };

    /**
     * Exposes the shared URI parser, which query(Uri, Filter) uses through Parsers.parseSilent.
     */
    public static Parser<IQuery<Result<List<Song>>>, Uri> get() {
        return QUERY;
    }

    /**
     * Rebuilds the URI from the queue detail and runs it with no extra selection.
     */
    public static Result<List<Song>> query(QueueDetail detail) {
        return query(detail, null);
    }


    /**
     * Converts the detail with getUri, then runs it with the optional filter.
     */
    public static Result<List<Song>> query(QueueDetail detail, Filter filter) {
        return query(getUri(detail), filter);
    }

    /**
     * Runs the query on the calling thread, which for online URIs means a network request. A
     * non-null filter is added as a JSON selection parameter. Uri.getQueryParameter returns the
     * first value, so a selection already in the URI wins over this one.
     */
    public static Result<List<Song>> query(Uri uri, Filter filter) {
        if (filter != null) {
            uri = uri.buildUpon().appendQueryParameter(SongQuery.PARAM_SELECTION,
                    JSON.stringify(filter)).build();
        }
        IQuery<Result<List<Song>>> query = Parsers.parseSilent(uri, SongQuery.get());
        // A null from parseSilent, for an unmatched URI or a type parseAsLocal leaves unhandled,
        // is turned into IllegalArgumentException.
        if (query == null) {
            throw new IllegalArgumentException("uri is invalid, uri=" + uri);
        }
        return query.query();
    }

    /**
     * Builds a QueueDetail from a URI's match code, filling type, name, id or request_url as each
     * code needs. An unmatched URI logs a warning and returns the default detail. Matched codes
     * without a case, such as 400 for audios, return a new detail with only its default fields.
     */
    public static QueueDetail getQueueDetail(Uri uri) {
        QueueDetail detail = null;
        int code = getCode(uri);
        if (code == -1) {
            MusicLog.w(TAG, "bad uri, uri=" + uri);
            return QueueDetail.getDefault();
        }
        detail = new QueueDetail();
        switch (code) {
            case FILTER_SCANNED:
                detail.type = QueueDetail.Type.TYPE_LOCAL;
                break;
            case FILTER_SCANNED + TYPE_ARTIST:
                detail.type = QueueDetail.Type.TYPE_LOCAL_GROUP_BY_ARTIST;
                detail.name = NetworkUtil.decode(uri.getPathSegments().get(2));
                break;
            case FILTER_SCANNED + TYPE_ALBUM:
                detail.type = QueueDetail.Type.TYPE_LOCAL_GROUP_BY_ALBUM;
                detail.name = NetworkUtil.decode(uri.getPathSegments().get(2));
                break;
            case FILTER_SCANNED + TYPE_FOLDER:
                detail.type = QueueDetail.Type.TYPE_LOCAL_FOLDER;
                // The id keeps the full decoded folder path. The name is the file name of that
                // path minus its final character, so "/sdcard/Music/" gives the name of
                // "/sdcard/Music". An empty path would make substring throw.
                String name = NetworkUtil.decode(uri.getPathSegments().get(2));
                detail.id = name;
                detail.name = FileNameUtils.getName(detail.id.substring(0, detail.id.length() - 1));
                break;
            case FILTER_SCANNED + TYPE_SEARCH:
                detail.type = QueueDetail.Type.TYPE_LOCAL_SEARCH_SONG;
                break;
            case FILTER_SCANNED + TYPE_SEARCH_INSTANT:
                detail.type = QueueDetail.Type.TYPE_LOCAL_SEARCH_INSTANT_SONG;
                break;
            case FILTER_ALL:
                detail.type = QueueDetail.Type.TYPE_ALL;
                break;
            case FILTER_ONLINE + TYPE_FM:
                detail.type = QueueDetail.Type.TYPE_FM;
                detail.request_url = uri.getQueryParameter("url");
                break;
            case FILTER_ONLINE + TYPE_FM_ARTIST:
                detail.type = QueueDetail.Type.TYPE_FM_ARTIST;
                detail.request_url = uri.getQueryParameter("url");
                break;
            // Favorites use the literal type 1 with the favorite playlist id, and getUri's case 1
            // turns that pair back into favorite_song/music.
            case FILTER_FAVORITE:
                detail.type = 1;
                detail.id = String.valueOf(MusicStore.Playlists.ID_FAVORITE);
                break;
            case FILTER_FAVORITE + TYPE_ARTIST:
                detail.type = QueueDetail.Type.TYPE_FAVORITE_GROUP_BY_ARTIST;
                detail.name = NetworkUtil.decode(uri.getPathSegments().get(2));
                detail.id = String.valueOf(MusicStore.Playlists.ID_FAVORITE);
                break;
            case FILTER_FAVORITE + TYPE_ALBUM:
                detail.type = QueueDetail.Type.TYPE_FAVORITE_GROUP_BY_ALBUM;
                detail.name = NetworkUtil.decode(uri.getPathSegments().get(2));
                detail.id = String.valueOf(MusicStore.Playlists.ID_FAVORITE);
                break;
            case FILTER_ALL + TYPE_NOWPLAYING:
                detail.type = QueueDetail.Type.TYPE_NOWPLAYING;
                break;
            case FILTER_ALL + TYPE_HISTORY:
                detail.type = QueueDetail.Type.TYPE_PLAY_HISTORY;
                break;
            // Playlists use the literal type 0 with the id from segment 1, and getUri's case 0
            // rebuilds playlist/{id}/music.
            case FILTER_ALL + TYPE_PLAYLIST:
                detail.type = 0;
                detail.id = uri.getPathSegments().get(1);
                break;
            case FILTER_ONLINE + TYPE_ARTIST:
                detail.type = QueueDetail.Type.TYPE_ARTIST;
                detail.id = uri.getPathSegments().get(1);
                break;
            case FILTER_ONLINE + TYPE_ALBUM:
                detail.type = QueueDetail.Type.TYPE_ARTIST_ALBUM;
                detail.id = uri.getPathSegments().get(1);
                break;
            case FILTER_ONLINE + TYPE_BILLBOARD:
                detail.type = QueueDetail.Type.TYPE_BILLBOARD;
                detail.id = uri.getPathSegments().get(1);
                break;
            case FILTER_ONLINE + TYPE_RECOMMEND:
                detail.type = QueueDetail.Type.TYPE_RECOMMEND;
                detail.id = uri.getPathSegments().get(1);
                break;
            case FILTER_ONLINE + TYPE_SPECIAL:
                detail.type = QueueDetail.Type.TYPE_SPECIAL;
                detail.id = uri.getPathSegments().get(1);
                break;
            case FILTER_ONLINE + TYPE_SIMILAR:
                detail.type = QueueDetail.Type.TYPE_ONLINE_SUGGEST;
                // The similar URI carries the seed song as JSON in its "song" parameter. The name
                // is set only when that parses into a Song.
                Song song = JSON.parseObject(uri.getQueryParameter("song"), Song.class);
                if (song != null) {
                    detail.name = song.mName;
                }
                break;
            case FILTER_ONLINE + TYPE_SEARCH:
                detail.type = QueueDetail.Type.TYPE_ONLINE_SEARCH;
                break;
            case FILTER_ONLINE + TYPE_SEARCH_INSTANT:
                detail.type = QueueDetail.Type.TYPE_ONLINE_SEARCH_INSTANT;
                break;
            // history/music and nowplaying_history/music both become TYPE_PLAY_HISTORY, and getUri
            // turns that type into nowplaying_history/music.
            case FILTER_ALL + TYPE_HISTORY_MUSIC:
                detail.type = QueueDetail.Type.TYPE_PLAY_HISTORY;
                break;
            default:
                break;
        }
        return detail;
    }

    /**
     * Builds a display URI from a queue detail, mostly the reverse of getQueueDetail. Ids and
     * names are URL-encoded into path segments, which the parsers decode again. Any type without a
     * case falls back to scanned/music.
     */
    public static Uri getUri(QueueDetail detail) {
        Uri.Builder builder = new Uri.Builder().scheme("miui-music").authority("display");
        // An empty name is replaced with "<unknown>", so name-based paths never get an empty
        // segment.
        String name = TextUtils.isEmpty(detail.name) ? "<unknown>" : detail.name;

        switch (detail.type) {
            case QueueDetail.Type.TYPE_ALL:
                builder.appendPath("all").appendPath("music");
                break;
            case QueueDetail.Type.TYPE_RECOMMEND:
                builder.appendPath("recommend").appendPath(NetworkUtil.encode(detail.id)).appendPath("music");
                break;
            case QueueDetail.Type.TYPE_LOCAL:
                builder.appendPath("scanned").appendPath("music");
                break;
            case 0:
                builder.appendPath("playlist").appendPath(detail.id).appendPath("music");
                break;
            case QueueDetail.Type.TYPE_ONLINE_SUGGEST:
                builder.appendPath("similar").appendPath(NetworkUtil.encode(detail.name)).appendPath("music");
                break;
            case QueueDetail.Type.TYPE_BILLBOARD:
                builder.appendPath("billboard").appendPath(NetworkUtil.encode(detail.id)).appendPath("music");
                break;
            case QueueDetail.Type.TYPE_FM:
                builder.appendPath("fm").appendPath("music").appendQueryParameter("url", detail.request_url);
                break;
            case QueueDetail.Type.TYPE_ALL_GROUP_BY_ALBUM:
                builder.appendPath("all").appendPath("album").appendPath(NetworkUtil.encode(name))
                        .appendPath("music");
                break;
            case QueueDetail.Type.TYPE_ALL_GROUP_BY_ARTIST:
                builder.appendPath("all").appendPath("artist").appendPath(NetworkUtil.encode(name))
                        .appendPath("music");
                break;
            case QueueDetail.Type.TYPE_LOCAL_GROUP_BY_ALBUM:
                // For a local album group, detail.id holds the online album id. It goes into the
                // query parameter that parseAsLocal turns into an online_album_id condition.
                String online_album_id = detail.id;
                builder.appendPath("scanned").appendPath("album").appendPath(NetworkUtil.encode(name))
                        .appendPath("music");
                if (!TextUtils.isEmpty(online_album_id)) {
                    builder.appendQueryParameter("online_album_id", online_album_id);
                }
                break;
            case QueueDetail.Type.TYPE_LOCAL_GROUP_BY_ARTIST:
                builder.appendPath("scanned").appendPath("artist").appendPath(NetworkUtil.encode(name))
                        .appendPath("music");
                break;
            case QueueDetail.Type.TYPE_LOCAL_FOLDER:
                builder.appendPath("scanned").appendPath("folder").appendPath(NetworkUtil.encode(detail.id))
                        .appendPath("music");
                break;
            case QueueDetail.Type.TYPE_ARTIST_ALBUM:
                builder.appendPath("album").appendPath(NetworkUtil.encode(detail.id)).appendPath("music");
                break;
            case QueueDetail.Type.TYPE_ARTIST:
                builder.appendPath("artist").appendPath(NetworkUtil.encode(detail.id)).appendPath("music");
                break;

            case QueueDetail.Type.TYPE_SPECIAL:
                builder.appendPath("special").appendPath(NetworkUtil.encode(detail.id)).appendPath("music");
                break;
            case QueueDetail.Type.TYPE_FAVORITE_GROUP_BY_ALBUM:
                builder.appendPath("favorite_song").appendPath("album").appendPath(NetworkUtil.encode(name))
                        .appendPath("music");
                break;
            case QueueDetail.Type.TYPE_FAVORITE_GROUP_BY_ARTIST:
                builder.appendPath("favorite_song").appendPath("artist").appendPath(NetworkUtil.encode(name))
                        .appendPath("music");
                break;
            case 1:
                // Type 1 with the favorite playlist id goes back to favorite_song/music. Any other
                // id, or a non-numeric one that Numbers.toInt turns into -1, gives a playlist
                // path.
                if (Numbers.toInt(detail.id, -1) == MusicStore.Playlists.ID_FAVORITE) {
                    builder.appendPath("favorite_song").appendPath("music");
                } else {
                    builder.appendPath("playlist").appendPath(detail.id).appendPath("music");
                }
                break;
            case QueueDetail.Type.TYPE_NOWPLAYING:
                builder.appendPath("nowplaying").appendPath("music");
                break;
            case QueueDetail.Type.TYPE_PLAY_HISTORY:
                builder.appendPath("nowplaying_history").appendPath("music");
                break;
            case QueueDetail.Type.TYPE_FM_ARTIST:
                builder.appendPath("fm_artists").appendPath("music").appendQueryParameter("url", detail.request_url);
                break;
            default:
                // Unknown or unset types fall back to the scanned song list, the same result as
                // TYPE_LOCAL.
                builder.appendPath("scanned").appendPath("music");
                break;
        }
        return builder.build();
    }
}
