/*
 * Follows the playlist that the URI of a "follow" call target describes by copying it into a new
 * local playlist. PlayableList resolves the URI and reports global ids or songs together with a
 * QueueDetail. In either case a task queued on AsyncTaskExecutor creates a playlist from the
 * queue's name and type and a global id built from queue.id, then adds the songs' ids to it. Songs
 * are first converted to ids with AudioTableManager.fillAndSort.
 */
package com.miui.player.display.handler;

import android.app.Activity;
import android.content.Context;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.GlobalIds;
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

final class FollowHandler implements EventHandler {
    static final String TAG = "FollowHandler";

    @Override
    public boolean handle(Activity activity, Subscription.Target target) {
        // Uses the application context so the queued tasks do not keep the activity.
        final Context context = ApplicationHelper.instance().getContext();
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
                        AsyncTaskExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                // The playlist is named and typed after the queue; its global id
                                // comes from GlobalIds.toGlobalId applied to queue.id.
                                long playlistId = PlaylistManager.newPlaylist(context, queue.name,
                                        queue.type, GlobalIds.toGlobalId(queue.id, 5),
                                        null, null, true);
                                // Ids are added only when creation gives a positive id; zero or a
                                // negative id leaves nothing written.
                                if (playlistId > 0) {
                                    PlaylistManager.addIdsToPlaylist(
                                            context, playlistId, globalIds, true, queue);
                                }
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
                                long playlistId = PlaylistManager.newPlaylist(context, queue.name,
                                        queue.type, GlobalIds.toGlobalId(queue.id, 5),
                                        null, null, true);
                                // fillAndSort is skipped when no playlist was created, unlike
                                // FavoriteHandler, where it always runs.
                                if (playlistId > 0) {
                                    ArrayList<String> globalIds = AudioTableManager.fillAndSort(songs);
                                    PlaylistManager.addIdsToPlaylist(
                                            context, playlistId, globalIds, true, queue);
                                }
                            }
                        });
                    }

                    @Override
                    public void onRequestError() {
                        // An error or a cancel creates no playlist.
                        MusicLog.i(TAG, "request error");
                    }

                    @Override
                    public void onRequestCancel() {
                        MusicLog.i(TAG, "request cancel");
                    }

                });
        return true;
    }
}
