/*
 * Turns launch intents, external web links and local audio files into internal "miui-music" URIs
 * that the rest of the player can route. fromIntent is the entry point: it picks a converter by
 * intent action and URI scheme, redirects one-shot or service links to home when the task is
 * relaunched from history, lets a local_song_path parameter replace the result, and finally
 * attaches a referrer via parseRef. The file-based entry points (fromPreviewFile,
 * fromPreviewMediaProvider, fromSongPath) query matching songs and hand the result to toUri, which
 * encodes a "service" URI carrying a QueueDetail and the start index. All members are static and
 * share no mutable state.
 */
package com.miui.player.component;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.Filter;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.Query;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.UriUtils;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.UriObjectParser;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.LocaleSortUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class HybridUriCompact {
    static final String TAG = "HybridUriCompact";

    public static final String AUTHORITY_BROWSER_PLAY = "play";
    public static final String AUTHORITY_BROWSER_VIEW = "view";

    public static boolean isHttpFormat(Uri uri) {
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        return ("http".equals(scheme) || "https".equals(scheme)) && (
                "app.fm.duokanbox.com".equals(authority) ||
                        "app.music.xiaomi.com".equals(authority));
    }

    public static Uri fromHttpUri(Uri uri) {
        // The first path segment becomes the authority, the rest stays the path
        String authority = uri.getEncodedPath();
        String path = null;
        if (authority == null || authority.length() <= 1) {
            authority = "home";
        } else {
            int slash = authority.indexOf('/', 1);
            if (slash >= 1) {
                path = authority.substring(slash + 1);
                authority = authority.substring(1, slash);
            } else if (slash == -1 && authority.length() > 1) {
                authority = authority.substring(1);
            }
        }

        Uri.Builder builder = new Uri.Builder()
                .scheme("miui-music")
                .authority(authority);
        if (path != null) {
            builder.encodedPath(path);
        }
        builder.encodedQuery(uri.getEncodedQuery());
        builder.encodedFragment(uri.getEncodedFragment());
        return builder.build();
    }

    public static Uri fromIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        Uri uri;
        // Only VIEW intents carry a link to convert; a VIEW intent without data is rejected
        // outright.
        if (Intent.ACTION_VIEW.equals(action)) {
            if (data == null) {
                MusicLog.e(TAG, "fromIntent invalid uri");
                return null;
            }

            String scheme = data.getScheme();
            String authority = data.getAuthority();
            if ("miui-music".equals(scheme)) {
                if (AUTHORITY_BROWSER_PLAY.equals(authority)) {
                    uri = HybridUriCompact.fromBrowserPlayUri(data, intent);
                } else if (AUTHORITY_BROWSER_VIEW.equals(authority)) {
                    uri = HybridUriCompact.fromBrowserViewUri(data, intent);
                } else {
                    uri = data;
                }
            } else if (isHttpFormat(data)) {
                uri = fromHttpUri(data);
            } else {
                uri = null;
            }
        } else if ("com.miui.player.internal.PLAYBACK_PAGE".equals(action) ||
                "com.miui.player.PLAYBACK_VIEWER".equals(action)) {
            uri = HybridUriParser.URI_PLAYBACK;
        } else if ("com.miui.player.MIUI_MUSIC_PLAYER".equals(action)) {
            uri = home(intent);
        } else {
            uri = intent.getData();
        }

        // When the activity is relaunched from the recent-tasks list, a one-shot page
        // (miback=true) or a "service" playback link is replaced by the home URI instead of being
        // opened again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 &&
                uri != null &&
                (uri.getBooleanQueryParameter("miback", false) ||
                        "service".equals(uri.getAuthority()))) {
            MusicLog.i(TAG, "redirect if from history && (one shot || service)");
            uri = HybridUriParser.URI_HOME;
        }

        // A local_song_path query parameter overrides everything resolved above, including the
        // history redirect. Opaque URIs make getQueryParameter throw
        // UnsupportedOperationException; that is logged, and the earlier result is kept.
        try {
            String path = data == null ? null : data.getQueryParameter("local_song_path");
            if (!TextUtils.isEmpty(path)) {
                uri = getUriByLocalPath(path, data.getQueryParameter("miref"));
            }
        } catch (UnsupportedOperationException e) {
            Crashlytics.logException(new Throwable("HybridUriCompact fromIntent UnsupportedOperationException !!! uri=" + data));
        }
        uri = parseRef(uri, intent);
        return uri;
    }

    /**
     * Falls back to the home URI when the path matches no scanned song, so callers always get a
     * non-null URI.
     */
    public static Uri getUriByLocalPath(String path,String ref){
        Uri uri = fromSongPath(ApplicationHelper.instance().getContext(), path, ref);
        if(uri== null){
            uri = HybridUriParser.URI_HOME;
        }
        return uri;
    }
    /**
     * The referrer comes from the first non-empty extra among "miref", "source" and
     * "intent_sender". It is appended only when the URI has no miref yet, so a referrer already
     * inside the link wins over the intent extras.
     */
    private static Uri parseRef(Uri result, Intent intent) {
        String ref = intent.getStringExtra("miref");
        if (TextUtils.isEmpty(ref)) {
            ref = intent.getStringExtra("source");
        }
        if (TextUtils.isEmpty(ref)) {
            ref = intent.getStringExtra("intent_sender");
        }
        if (TextUtils.isEmpty(ref)) {
            ref = intent.getStringExtra("miref");
        }

        if (!TextUtils.isEmpty(ref) &&
                result != null &&
                TextUtils.isEmpty(result.getQueryParameter("miref"))) {
            return result.buildUpon().appendQueryParameter("miref", ref).build();
        }

        return result;
    }

    /**
     * Plays one song whose id is the last path segment: it is wrapped as a one-element JSON array
     * in songIds, and the queue is tagged as a third-app queue whose id is the intent action. The
     * miback, autoplay and miref flags (miref also read from "ref") are carried over. Any
     * exception yields null, which fromIntent passes on.
     */
    private static Uri fromBrowserPlayUri(Uri uri, Intent i) {
        try {
            String id = uri.getLastPathSegment();
            QueueDetail detail = new QueueDetail();
            detail.id = i.getAction();
            detail.type = QueueDetail.Type.TYPE_THIRD_APP;

            Uri.Builder builder = UriUtils.createBuilderQuery(new Uri.Builder()
                    .scheme("miui-music")
                    .authority("service")
                    .appendQueryParameter("songIds", JSON.stringify(new String[] {id})))
                    .copy("miback", uri)
                    .copy("autoplay", uri)
                    .copy("miref", uri, "ref")
                    .copy("miref", uri)
                    .apply();
            return UriObjectParser.toUri(builder, detail);
        } catch (Throwable throwable) {
            MusicLog.e(TAG, "uri=" + uri, throwable);
            return null;
        }
    }

    private static Uri fromBrowserViewUri(Uri uri, Intent i) {
        try {
            List<String> segs = uri.getPathSegments();
            String what = segs.get(0);
            String id = segs.get(1);

            Uri.Builder builder = UriUtils.createBuilderQuery
                    (new Uri.Builder().scheme("miui-music"))
                    .copy("miback", uri)
                    .copy("autoplay", uri)
                    .copy("miref", uri, "ref")
                    .copy("miref", uri)
                    .apply();

            if ("album".equals(what)) {
                return builder
                        .authority("detail")
                        .appendQueryParameter("type", String.valueOf(PlaylistType.TYPE_ARTIST_ALBUM))
                        .appendPath(id)
                        .build();
            }

            if ("artist".equals(what)) {
                return builder
                        .authority("detail")
                        .appendQueryParameter("type", String.valueOf(PlaylistType.TYPE_ARTIST))
                        .appendPath(id)
                        .build();
            }

            if ("song".equals(what)) {
                return builder
                        .authority("service")
                        .appendQueryParameter("play_toast", String.valueOf(true))
                        .appendQueryParameter("enter_nowplaying", String.valueOf(true))
                        .appendQueryParameter("songIds", JSON.stringify(new String[]{String.valueOf(id)}))
                        .build();
            }
        } catch (Throwable throwable) {
            MusicLog.e(TAG, "uri=" + uri, throwable);
            return null;
        }

        return null;
    }

    /**
     * The force_home extra is forwarded as a query flag on the home URI; otherwise the shared
     * constant is returned as is.
     */
    private static Uri home(Intent i) {
        if (i.getBooleanExtra("force_home", false)) {
            return HybridUriParser.URI_HOME.buildUpon()
                    .appendQueryParameter("force_home", "true")
                    .build();
        } else {
            return HybridUriParser.URI_HOME;
        }
    }

    /**
     * Treats the URI path as a file system path and tags the resulting queue with type "file".
     */
    public static Uri fromPreviewFile(Uri uri, boolean fromQueue) {
        String path = uri.getPath();
        return fromFilePath(path, "file", fromQueue);
    }

    /**
     * With fromQueue the whole parent folder is loaded as a local-folder queue; otherwise the
     * parent is decoded and scanned audio rows whose _data lies under it are queried. A failed
     * query leaves ret null, which makes toUri return null. Both paths open playback without
     * entering now-playing or showing a toast.
     */
    private static Uri fromFilePath(String path, String type, boolean fromQueue) {
        File file = new File(path);
        String parent = file.getParent();
        Result<List<Song>> ret = null;
        if (fromQueue) {
            QueueDetail detail = new QueueDetail(QueueDetail.Type.TYPE_LOCAL_FOLDER,
                    parent, null);
            ret = SongQuery.query(detail);
        } else {
            parent = NetworkUtil.decode(parent);
            Filter filter = new Filter();
            String selection = SqlUtils.pathLikeWhere(Arrays.asList(parent), "_data", true);
            filter.setSelection(selection);

            Query query = Query.build()
                    .setColumns(SongQuery.SCANNED_AUDIO_COLUMNS)
                    .setUri(MusicStoreBase.ScannedAudios.URI)
                    .setFilter(filter);

            try {
                ret = SongQuery.SCANNED_PARSER.parse(query.query());
            } catch (Throwable throwable) {
                MusicLog.e(TAG, "", throwable);
            }
        }

        return toUri(ret, path, type, false, false);
    }

    /**
     * Matches the exact _data path with limit 1, so at most one song is returned; the link then
     * enters now-playing and shows a play toast.
     */
    public static Uri fromSongPath(Context c, String path, String type) {
        Filter filter = new Filter();
        filter.setSelection(Strings.formatStd("%s=?", "_data"));
        filter.setLimit(1);
        filter.setSelectionArgs(new String[] {path});

        QueueDetail detail = QueueDetail.getLocal();
        Result<List<Song>> ret = SongQuery.query(detail, filter);
        return toUri(ret, path, type, true, true);
    }

    /**
     * Returns null on a missing result, an error code or no data. Songs are sorted by locale sort
     * key of their names, fillAndSort supplies the id list, and the file's position is then
     * searched from the end of the list as it stands after that call. For example, if the sorted
     * list is [A, B, C] and path matches B, start is 1. A path that matches no song gives null.
     */
    private static Uri toUri(Result<List<Song>> ret, String path, String name, boolean enter_nowplaying, boolean toast) {
        if (ret == null || ret.mErrorCode != OnlineErrorCode.OK || ret.mData == null) {
            return null;
        }

        List<Song> list = ret.mData;
        Collections.sort(list, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                return LocaleSortUtils.getSortKey(lhs.mName).compareTo(LocaleSortUtils.getSortKey(rhs.mName));
            }
        });

        ArrayList<String> ids = AudioTableManager.fillAndSort(list);
        int index = -1;
        for (int i = list.size() - 1; i >= 0; --i) {
            if (TextUtils.equals(path, list.get(i).mPath)) {
                index = i;
                break;
            }
        }

        if (index < 0) {
            return null;
        }

        QueueDetail detail = new QueueDetail();
        detail.id = Intent.ACTION_VIEW;
        detail.type = QueueDetail.Type.TYPE_THIRD_APP;
        detail.name = name;
        detail.start = index;

        Uri.Builder builder = new Uri.Builder()
                .scheme("miui-music")
                .authority("service")
                .appendQueryParameter("miref", detail.name)
                .appendQueryParameter("globalIds", JSON.stringify(ids))
                .appendQueryParameter("enter_nowplaying", String.valueOf(enter_nowplaying))
                .appendQueryParameter("play_toast", String.valueOf(toast));
        return UriObjectParser.toUri(builder, detail);
    }

    /**
     * Reads only the DATA column and uses the first row's path; an empty cursor returns null. The
     * finally block closes the cursor on every exit, including the early return.
     */
    public static Uri fromPreviewMediaProvider(Context context, Uri uri, boolean fromQueue) {
        Cursor cursor = SqlUtils.query(context, uri, new String[]{MediaStore.Audio.AudioColumns.DATA},
                null, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            return fromFilePath(cursor.getString(0), "media", fromQueue);
        } finally {
            cursor.close();
        }
    }
}
