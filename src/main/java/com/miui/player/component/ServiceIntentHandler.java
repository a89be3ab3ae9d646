/*
 * Routes a play-music service intent to one of three playback paths, chosen by the URI's first
 * path segment: shuffled local songs (optionally limited to one artist), an online playlist, or
 * shuffled favorites. The intent must carry the expected action and a URI whose authority is
 * play_music; anything else is logged and ignored. The local and favorites paths query songs
 * synchronously, pass them to ServiceProxyHelper, then broadcast whether playback started and
 * whether the source was empty. The online path either plays asynchronously through PlayableList
 * request callbacks or, when either stored preference flag is set, opens the app in the foreground
 * with the same query.
 */
package com.miui.player.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.Filter;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.service.QueueDetail;
import com.miui.player.service.SongFetcher;
import com.miui.player.util.OnlineServiceHelper;
import com.miui.player.util.PlayableList;
import com.miui.player.util.ServiceProxyHelper;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.MusicLog;

import java.util.Collections;
import java.util.List;

public class ServiceIntentHandler {
    private static final String TAG = "ServiceIntentHandler";

    public static void handleServiceIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        MusicLog.i(TAG, "handleServiceIntent action=" + action + ", uri=" + data);

        // The null check must come first, because getAuthority and getPathSegments below are
        // called on the URI without further checks.
        if (data == null || !("com.miui.player.play_music".equals(action))) {
            MusicLog.e(TAG, "handleServiceIntent intent is invalid.");
            return;
        }
        String authority = data.getAuthority();
        List<String> pathSegments = data.getPathSegments();
        String secondPart = null;
        // Only the first segment selects the branch; for example, a path of /local/anything
        // selects "local". An empty path leaves secondPart null, so no branch matches and the
        // intent is silently dropped.
        if (pathSegments.size() != 0) {
            secondPart = pathSegments.get(0);
        }
        if ("play_music".equals(authority)) {
            String miStatReference = data.getQueryParameter("miref");
            // Autoplay defaults to true when the parameter is absent; only the online branch reads
            // it.
            boolean willAutoplay = data.getBooleanQueryParameter("autoplay", true);
            String artistName;
            if ("local".equals(secondPart)) {
                artistName = data.getQueryParameter("artist");
                handlePlayLocalSongCommand(artistName, miStatReference);
            } else if ("music".equals(secondPart)) {
                Context context = ApplicationHelper.instance().getContext();
                // The online service is opened before the preference checks, so it happens in both
                // the direct-play and foreground cases.
                OnlineServiceHelper.openOnlineService(context);
                boolean connectNetworkAlert = PreferenceCache.getBoolean(
                        context,
                        "enable_connect_network_alert");
                boolean userTermPending = PreferenceCache.getBoolean(
                        context,
                        "agree_music_user_term");

                // Plays directly only when both flags are false; if either flag is true, the
                // request is handed to an activity instead.
                if (!userTermPending && !connectNetworkAlert) {
                    PlayableList playableList = PlayableList
                            .createPlayableList(data, QueueDetail.getOnlyServicePlay(), true);
                    handlePlaylist(playableList, miStatReference, willAutoplay);
                } else {
                    MusicLog.i(TAG, "handleServiceIntent no permission, start foreground");
                    Intent intentNew = new Intent();
                    intentNew.setPackage(context.getPackageName());
                    intentNew.setAction(Intent.ACTION_VIEW);
                    // NEW_TASK is set because the activity is started from the helper's context
                    // rather than from an activity.
                    intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Keeps the incoming encoded query unchanged and appends
                    // enter_nowplaying=true. For example, a query of id=5 becomes
                    // id=5&enter_nowplaying=true under the app's own scheme and the service
                    // authority.
                    Uri.Builder uriBuilder = new Uri.Builder()
                            .scheme("miui-music")
                            .encodedAuthority("service")
                            .encodedQuery(data.getEncodedQuery());
                    uriBuilder.appendQueryParameter(
                            "enter_nowplaying",
                            String.valueOf(true));
                    intentNew.setData(uriBuilder.build());
                    context.startActivity(intentNew);
                }
            } else if ("favorites".equals(secondPart)) {
                handlePlayFavorites();
            }
        }
    }

    private static void handlePlayFavorites() {
        MusicLog.i(TAG, "handlePlayFavorites.");
        boolean status = true;
        // mData may be null as well as empty; both cases count as no favorites.
        List<Song> favoriteList = SongQuery.query(QueueDetail.getFavorite()).mData;

        if (favoriteList == null || favoriteList.isEmpty()) {
            MusicLog.i(TAG, "handlePlayFavorites song list is empty.");
            status = false;
        } else {
            // The list is shuffled in place before playback, so the queue starts at a random
            // favorite.
            Collections.shuffle(favoriteList);
            ServiceProxyHelper.playAllSongs(favoriteList, QueueDetail.getFavorite(), true);
        }
        Context context = ApplicationHelper.instance().getContext();
        // The response is broadcast in both outcomes, so a caller always gets an answer;
        // is_favorites_empty is always the inverse of play_music_response.
        Intent broadIntent = new Intent("com.miui.player.responseplaymusic");
        broadIntent.putExtra("play_music_response", status);
        broadIntent.putExtra("is_favorites_empty", !status);
        context.sendBroadcast(broadIntent);
    }

    private static void handlePlaylist(PlayableList playableList, final String miref,final boolean play) {
        MusicLog.i(TAG, "handlePlaylist play a list.");
        final Context context = ApplicationHelper.instance().getContext();
        // A missing or invalid list returns without broadcasting anything, unlike the local and
        // favorites paths.
        if (playableList == null || !playableList.isValid()) {
            return;
        }
        // The request completes through the listener, which delivers either global ids or full
        // songs. Both result types start playback with the autoplay flag, while cancel and error
        // produce no playback and no response.
        playableList.request(context, new PlayableList.RequestStateListener() {

            @Override
            public void onRequestStart() {
                MusicLog.i(TAG, "handlePlaylist start requesting.");
            }

            @Override
            public void onRequestGlobalIds(List<String> globalIds, QueueDetail queueDetail, SongFetcher songFetcher) {
                ServiceProxyHelper.playAll(globalIds, queueDetail, play, songFetcher, false);
                onPlaySuccess();
            }

            @Override
            public void onRequestSongs(List<Song> songs, QueueDetail queueDetail, SongFetcher songFetcher) {
                ServiceProxyHelper.playAllSongs(songs, queueDetail, play,songFetcher, false);
                onPlaySuccess();
            }

            private void onPlaySuccess() {
                MusicLog.i(TAG, "handlePlaylist onPlaySuccess.");
            }

            @Override
            public void onRequestCancel() {
            }

            @Override
            public void onRequestError( ) {
            }

        });


    }

    private static void handlePlayLocalSongCommand(String artistName, final String miref) {
        MusicLog.i(TAG, "handlePlayLocalSongCommand artistName=" + artistName);

        boolean status = true;
        boolean isLocalEmpty = false;

        Filter filter = null;

        // A null or empty artist leaves filter null, so every local song is queried.
        if (!TextUtils.isEmpty(artistName)) {
            MusicLog.i(TAG, "handlePlayLocalSongCommand play an artist's song.");
            filter = new Filter();
            // The artist is bound as a selection argument instead of being placed in the SQL text;
            // for example, artist=Foo gives "artist = ?" with the argument "Foo".
            filter.appendSelection("artist = ?", true)
                    .setSelectionArgs(new String[]{artistName});
        }
        List<Song> localList = SongQuery.query(QueueDetail.getLocal(), filter).mData;
        // Finding no match for the artist is reported the same way as having no local songs at
        // all: is_local_empty is true.
        if (localList == null || localList.size() == 0) {
            status =  false;
            isLocalEmpty = true;
        } else {
            Collections.shuffle(localList);
            ServiceProxyHelper.playAllSongs(localList, QueueDetail.getLocal(),true);
        }

        Context context = ApplicationHelper.instance().getContext();
        Intent intent = new Intent("com.miui.player.responseplaymusic");
        intent.putExtra("play_music_response", status);
        intent.putExtra("is_local_empty", isLocalEmpty);
        context.sendBroadcast(intent);
    }

}
