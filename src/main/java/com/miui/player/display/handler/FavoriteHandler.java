/*
 * Adds the songs that the URI of a "favorite" call target describes to the favorite playlist.
 * PlayableList resolves the URI and calls back with either global ids or songs. Songs are first
 * turned into sorted global ids with AudioTableManager.fillAndSort, and both paths write to
 * MusicStore.Playlists.ID_FAVORITE through PlaylistManager.
 */
package com.miui.player.display.handler;

import android.app.Activity;
import android.content.Context;

import com.miui.player.content.MusicStore;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.display.handler.EventBus.EventHandler;
import com.miui.player.display.model.Subscription;
import com.miui.player.service.QueueDetail;
import com.miui.player.service.SongFetcher;
import com.miui.player.util.PlayableList;
import com.miui.player.util.PlayableList.RequestStateListener;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

final class FavoriteHandler implements EventHandler {
    static final String TAG = "FavoriteHandler";

    @Override
    public boolean handle(Activity activity, Subscription.Target target) {
        // Holds the application context, not the activity, since the playlist write runs later
        // from a callback after handle has returned.
        final Context context = activity.getApplicationContext();

        PlayableList.createPlayableList(target.uri, false).request(activity,
                new RequestStateListener() {

                    @Override
                    public void onRequestStart() {
                        MusicLog.i(TAG, "request start");
                    }

                    @Override
                    public void onRequestGlobalIds(final List<String> globalIds,
                            final QueueDetail queue, SongFetcher fetcher) {
                        MusicLog.i(TAG, "request end with id");
                        // The ids go straight to the playlist; the write is queued on
                        // AsyncTaskExecutor rather than run inside the callback.
                        AsyncTaskExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                PlaylistManager.addIdsToPlaylist(context,
                                        MusicStore.Playlists.ID_FAVORITE, globalIds, true, queue);
                            }
                        });
                    }

                    @Override
                    public void onRequestSongs(final List<Song> songs, final QueueDetail queue,
                            SongFetcher fetcher) {
                        MusicLog.i(TAG, "request end with song");
                        AsyncTaskExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                // fillAndSort runs inside the task as well, so converting the
                                // songs to ids also stays out of the callback.
                                ArrayList<String> globalIds = AudioTableManager
                                        .fillAndSort(songs);
                                PlaylistManager.addIdsToPlaylist(context,
                                        MusicStore.Playlists.ID_FAVORITE, globalIds, true, queue);
                            }
                        });
                    }

                    @Override
                    public void onRequestError() {
                        // Errors and cancellations only log, leaving the favorite playlist
                        // unchanged.
                        MusicLog.i(TAG, "request error");
                    }

                    @Override
                    public void onRequestCancel() {
                        MusicLog.i(TAG, "request cancel");
                    }

                });
        // Returns true at once, before anything is added.
        return true;
    }
}
