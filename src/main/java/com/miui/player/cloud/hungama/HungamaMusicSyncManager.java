/*
 * Keeps the user's Hungama favorites and the local music database in step, and only in
 * India-region builds. download starts one background task per content type. Each task fetches the
 * server's favorites with a blocking Volley request and passes them to MusicNewSyncDBHelper, along
 * with a DownloadPlayListSong callback that fetches the songs of a playlist or album. upload reads
 * pending changes from MusicNewSyncDBHelper and queues one add or remove request per item, and the
 * response listener marks an item synced on a true reply. A timestamp stored in shared preferences
 * limits download to once per 30 minutes unless it is forced.
 */
package com.miui.player.cloud.hungama;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.player.cloud.MusicSyncException;
import com.miui.player.content.MusicStore;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.parser.AddRemoveFavoriteParser;
import com.miui.player.parser.FavoriteAllOnlineParser;
import com.miui.player.parser.FavoriteArtistParser;
import com.miui.player.parser.OnlineAlbumPlaylistSongListParser;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.account.bindthird.hungama.model.HungamaAccountInfo;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.impl.hungama.HungamaRemoteProxy;
import com.xiaomi.music.online.impl.hungama.HungamaRequest;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.util.Utils;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;

import java.util.List;
import java.util.Map;

public class HungamaMusicSyncManager {

    private static final String TAG = "HungamaMusicSyncManager";

    /**
     * Preference key holding the System.currentTimeMillis() value of the last download that got
     * past the interval check.
     */
    private static final String PREF_LAST_SYNC_TIME = "pref_last_sync_time";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the minimum gap between two unforced downloads.
     */
    private static final long SYNC_MIN_TIME = 30 * 60 * 1000;

    /**
     * Handed to MusicNewSyncDBHelper.downloadFavoritePlayList so it can fetch a list's songs
     * through the private downloadPlaylistSong. It takes the remote id, the local playlist row id
     * and the list type, and returns the number of songs saved.
     */
    interface DownloadPlayListSong {
        int downloadPlaylistSong(Context context, final String id, final long playlistId, final int listType);
    }

    /**
     * Sync is allowed only when an account exists and is not anonymous. logFrom only tags the log
     * line.
     */
    private static boolean supportHungmamaSync(Context context, String logFrom) {
        HungamaAccountInfo accountInfo = HungamaRemoteProxy.getInstance().getHungamaAccountInfo(context);
        if (accountInfo == null || accountInfo.isAnonymous()) {
            MusicLog.i(TAG, "-----------------------"+logFrom+" , the count is anonymous--------------------");
            return false;
        }
        return true;
    }

    private static SharedPreferences getPreference(Context context) {
        return PreferenceCache.get(context);
    }

    //=======================================download===========================================================
    public static void download(Context context, boolean forceDownload) {
        // Outside India nothing is done and the stored timestamp is left unchanged.
        if (!RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
            return;
        }

        //判断是否满足间隔时间
        SharedPreferences preference = getPreference(context);
        final long now = System.currentTimeMillis();
        // On the first run the stored value defaults to 0, so now - 0 exceeds 1,800,000 and the
        // download proceeds. If the last sync was 20 minutes ago (1,200,000 ms), an unforced call
        // returns here.
        if (!forceDownload && (now - preference.getLong(PREF_LAST_SYNC_TIME, 0L) < SYNC_MIN_TIME)) {
            MusicLog.i(TAG, "Time is short after last sync.");
            return;
        }
        // The time is stamped before any task runs, so a download that later fails or is skipped
        // for an anonymous account still starts a new 30 minute wait.
        preference.edit().putLong(PREF_LAST_SYNC_TIME, now).apply();
        final Context appContext = context.getApplicationContext();
        //按以下顺序启动
        //Song->Album->Playlist->Artist
        String[] contenTypes = {"song", "album", "playlist", "artist"};
        MusicLog.i(TAG, "-----------------------download start--------------------");
        for (final String type : contenTypes) {
            // Each type gets its own task, and each task repeats the account check before any
            // network work.
            AsyncTaskExecutor.LightAsyncTask<Void, Void> resolveHtmlTask =
                    new AsyncTaskExecutor.LightAsyncTask<Void, Void>() {
                        @Override
                        protected Void doInBackground(Void voidElement) {
                            //check login and user
                            if (!supportHungmamaSync(context,"download type="+type)) {
                                return null;
                            }

                            // Throwable is caught so that a failure for one type is only logged
                            // inside that task. The tasks for the other types are separate and are
                            // not affected.
                            try {
                                if (TextUtils.equals("artist", type)) {
                                    downloadArtist(appContext);
                                } else {
                                    downloadSongAlbumPlaylist(appContext,type);
                                }
                                MusicLog.i(TAG, "---------------download success---type=" + type + "----------------");
                            } catch (Throwable ex) {
                                MusicLog.e(TAG, "-------------download exception---type=" + type + "----------------", ex);
                            } finally {
                                MusicLog.i(TAG, "-----------------download end---type=" + type + "------------------");
                            }

                            return null;
                        }

                    };
            resolveHtmlTask.execute();
        }
    }


    /**
     * Blocks the calling thread until the Volley request finishes, so it is called only from
     * download's background tasks. Each call covers a single type.
     */
    private static void downloadSongAlbumPlaylist(Context context,String type){
        //一次下载仅仅针对一种type: song / album /  playlist
        Parser<?, ?> parser = FavoriteAllOnlineParser.create();
        String url = Uri.parse(AddressConstants.MUSIC_FAVORITE_All).buildUpon()
                .appendQueryParameter("type",type)
                .appendQueryParameter("product","mimusic")
                .appendQueryParameter("images","500x500")
                .appendQueryParameter("hardware_id", Utils.getGaidEncodeBySha1(context))
                .build().toString();

        HungamaRequest<?> request = new HungamaRequest(
                context, url, true,
                parser,
                null,
                null
        );
        request.setShouldCache(false);
        FutureRequest<?> future = (FutureRequest<?>) VolleyHelper.get().add(request);
        // The casts assume the parser yields DownloadPlayList items for playlist and album and
        // Song items for song. A null result skips saving entirely.
        List<?> downloadPlaylist = (List<?>) future.waitForResultSilently();
        if (downloadPlaylist != null) {
            // playlist maps to TYPE_RECOMMEND, album to TYPE_ARTIST_ALBUM, and song to the local
            // favorite playlist. Any other type string, including artist, saves nothing here.
            switch (type) {
                case "playlist":
                    savePlaylist(context, (List<DownloadPlayList>) downloadPlaylist, PlaylistType.TYPE_RECOMMEND);
                    break;
                case "album":
                    savePlaylist(context, (List<DownloadPlayList>) downloadPlaylist, PlaylistType.TYPE_ARTIST_ALBUM);
                    break;
                case "song":
                    saveSong(context, MusicStore.Playlists.ID_FAVORITE, (List<Song>) downloadPlaylist);
                    break;
            }
        }
    }

    /**
     * Artist favorites come from their own endpoint with the path segment "get". They are stored
     * as TYPE_ARTIST lists, and like the other download requests this one blocks on its future.
     */
    private static void downloadArtist(final Context context) {

        String url;
        Parser<?, ?> parser = FavoriteArtistParser.create();
        url = Uri.parse(AddressConstants.MUSIC_FAVORITE_ARTIST).buildUpon()
                .appendPath("get").build().toString();

        HungamaRequest<?> request = new HungamaRequest(
                context, url, true,
                parser,
                null,
                null
        );
        request.setShouldCache(false);
        FutureRequest<?> future = (FutureRequest<?>) VolleyHelper.get().add(request);
        List<?> downloadPlaylist = (List<?>) future.waitForResultSilently();
        if (downloadPlaylist != null) {
            savePlaylist(context, (List<DownloadPlayList>) downloadPlaylist, PlaylistType.TYPE_ARTIST);
        }
    }

    private static int downloadPlaylistSong(Context context, String id, long playlistId,int listType) {
        String url = null;
        // Only TYPE_RECOMMEND and TYPE_ARTIST_ALBUM have a detail URL. Any other list type is
        // logged and 0 is returned without sending a request.
        switch (listType) {
            case PlaylistType.TYPE_RECOMMEND:
                url = NetworkUtil.concatQuery(AddressConstants.MUSIC_PLAYLIST_DETAILD, "content_id",id);
                break;
            case PlaylistType.TYPE_ARTIST_ALBUM:
                url = NetworkUtil.concatQuery(AddressConstants.MUSIC_ALBUM_DETAILD, "content_id",id);
                break;
            default:
                MusicLog.e(TAG,"download song UNSUPPORT list type ="+listType+" !!!!!");
                return 0;
        }

        Parser<?, ?> parser = OnlineAlbumPlaylistSongListParser.create();

        HungamaRequest<?> request = new HungamaRequest(
                context, url, true,
                parser,
                null,
                null
        );

        FutureRequest<?> future = (FutureRequest<?>) VolleyHelper.get().add(request);
        List<?> downloadSong = (List<?>) future.waitForResultSilently();
        int downloadCount  = 0;
        // A null or empty song list returns 0 without touching the database. Otherwise the songs
        // are written under the local row playlistId, and the count from saveSong is returned to
        // the DB helper.
        if (downloadSong != null && downloadSong.size() > 0) {
            downloadCount = saveSong(context, playlistId, (List<Song>) downloadSong);
        }
        return downloadCount;
    }

    /**
     *
     * @param context
     * @param playlists
     * @param type list type: 103 playlist, 104 artist, 105 album
     */
    private static int savePlaylist(Context context, List<DownloadPlayList> playlists, int type) {
        // A MusicSyncException is logged and 0 is returned. Other exceptions propagate up to the
        // catch in download's task.
        int downloadCount = 0;
        try {
            // The anonymous callback only forwards to the static downloadPlaylistSong, which
            // resolves the songs for each list the DB helper asks about.
            downloadCount = MusicNewSyncDBHelper.downloadFavoritePlayList(context, playlists, new DownloadPlayListSong() {
                @Override
                public int downloadPlaylistSong(Context context, final String id, final long playlistId, final int listType) {
                    return HungamaMusicSyncManager.downloadPlaylistSong(context, id, playlistId,listType);
                }
            }, type);

        } catch (MusicSyncException e) {
            MusicLog.e(TAG, "Download playlist ERROR!!!", e);
        }
        return downloadCount;
    }

    private static int saveSong(Context context, long playlistId, List<Song> songs) {
        int downloadCount = 0;
        // A playlistId of 0 or below means there is no local row, so nothing is written and 0 is
        // returned.
        if (playlistId > 0) {
            try {
                downloadCount = MusicNewSyncDBHelper.downloadSong(context, playlistId, songs);
            } catch (MusicSyncException e) {
                MusicLog.e(TAG, "Download song ERROR!!! playlistId=" + playlistId, e);
            }
            if (playlistId == MusicStore.Playlists.ID_FAVORITE) {
                //只通知我喜欢的歌的变化, 其他playlist不通知
                if(downloadCount > 0) {
                    MusicNewSyncDBHelper.notifyDBchange(context);
                }
            }
        }
        return downloadCount;
    }



    /**
     * Unlike download, upload has no time throttle, and each call starts exactly one background
     * task.
     */
    public static void upload(Context context) {
        if (!RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
            return;
        }
        final Context appContext = context.getApplicationContext();

        AsyncTaskExecutor.LightAsyncTask<Void, Void> resolveHtmlTask =
                new AsyncTaskExecutor.LightAsyncTask<Void, Void>() {
                    @Override
                    protected Void doInBackground(Void voidElement) {
                        //check login and user
                        if (!supportHungmamaSync(appContext,"upload")) {
                            return null;
                        }
                        // A null list means nothing is pending. Requests are only queued in the
                        // loop, which does not wait for any response.
                        List<UploadDataInfo> infos = MusicNewSyncDBHelper.getUploadInfo(appContext);
                        if (infos != null) {
                            for (UploadDataInfo info : infos) {
                                if (TextUtils.equals(info.getDataType(), "artist")) {
                                    addOrRemoveFavoriteArtist(appContext, info);
                                } else {
                                    addOrRemoveFavorite(appContext, info);
                                }
                            }
                        }
                        return null;
                    }

                };
        resolveHtmlTask.execute();
    }

    // upload action: 0 = add, 1 = remove
    private static void addOrRemoveFavoriteArtist(final Context context, final UploadDataInfo info) {
        Uri.Builder builder = Uri.parse(AddressConstants.MUSIC_FAVORITE_ARTIST).buildUpon();
        // Action 0 adds via "set" and action 1 removes via "del". Any other action returns without
        // sending a request.
        switch (info.getUploadAction()) {
            case 0:
                builder.appendPath("set");
                break;
            case 1:
                builder.appendPath("del");
                break;
            default:
                return;
        }

        // The user id and artist id go in the request's parameter map rather than the URL.
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("user_id", HungamaRemoteProxy.getInstance().getHungamaUserId(context));
        map.put("artist_id",info.getContentId());
        Parser<?, ?> parser = AddRemoveFavoriteParser.create();
        AddOrRemoveFavoriteResponseListener listener = new AddOrRemoveFavoriteResponseListener(context, info);
        HungamaRequest<?> request = new HungamaRequest(context, builder.toString(), map, true, parser, listener, listener);
        request.setShouldCache(false);
        VolleyHelper.get().add(request);
    }

    private static void addOrRemoveFavorite(final Context context, final UploadDataInfo info) {
        String baseUrl = null;
        // Actions other than 0 or 1 leave baseUrl null, and the isEmpty check below then returns
        // without a request.
        switch (info.getUploadAction()) {
            case 0:
                baseUrl = AddressConstants.MUSIC_ADD_FAVORITE;
                break;
            case 1:
                baseUrl = AddressConstants.MUSIC_REMOVE_FAVORITE;
                break;
        }
        if (TextUtils.isEmpty(baseUrl)) {
            return;
        }

        Map<String, String> map = new ArrayMap<String, String>();
        map.put("user_id", HungamaRemoteProxy.getInstance().getHungamaUserId(context));
        map.put("hardware_id", Utils.getGaidEncodeBySha1(context));
        map.put("content_id",info.getContentId());
        map.put("type",info.getDataType());
        map.put("product", "mimusic");

        Parser<?, ?> parser = AddRemoveFavoriteParser.create();
        // One listener object serves as both the success and the error callback of the request.
        AddOrRemoveFavoriteResponseListener listener = new AddOrRemoveFavoriteResponseListener(context, info);

        HungamaRequest<?> request = new HungamaRequest(context, baseUrl, map, true, parser, listener, listener);
        request.setShouldCache(false);
        VolleyHelper.get().add(request);
    }

    /**
     * Keeps the context and the upload record so the record can be marked synced after the server
     * answers.
     */
    private static class AddOrRemoveFavoriteResponseListener
            implements Response.ErrorListener, Response.Listener<Boolean> {

        private Context mContext;
        private UploadDataInfo mUploadDataInfo;

        public AddOrRemoveFavoriteResponseListener(Context context, UploadDataInfo uploadDataInfo) {
            mContext = context;
            mUploadDataInfo = uploadDataInfo;
        }


        @Override
        public void onResponse(Boolean imageList) {
            MusicLog.i(TAG, "AddOrRemoveFavoriteResponseListener  ---  " + mUploadDataInfo.toString() + "   response=" + imageList);
            //只有ADD/REMOVE成功的时候，才标记为已同步
            if (!imageList) {
                return;
            }
            // Marking happens on the Volley response callback, after the request has completed.
            MusicNewSyncDBHelper.setFavoriteSync(mContext, mUploadDataInfo);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors are only logged. The record is not marked synced.
            MusicLog.e(TAG, "volley error, error=" + error, error);
        }
    }
}
