/*
 * Starts a download for whatever song list the URI of a "download" call target describes.
 * PlayableList resolves the URI and reports back through the listener with either global ids or
 * songs. Ids are first turned into Song rows by querying the audio table. Both paths then build
 * DownloadValue entries and hand them to MusicDownloader together with the queue.
 */
package com.miui.player.display.handler;

import android.app.Activity;

import com.miui.player.content.Filter;
import com.miui.player.display.handler.EventBus.EventHandler;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.model.Subscription;
import com.miui.player.download.MusicDownloadInfo.DownloadValue;
import com.miui.player.download.MusicDownloader;
import com.miui.player.service.QueueDetail;
import com.miui.player.service.SongFetcher;
import com.miui.player.util.PlayableList;
import com.miui.player.util.PlayableList.RequestStateListener;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.MusicLog;

import java.util.List;

final class DownloadHandler implements EventHandler {
    static final String TAG = "DownloadHandler";

    @Override
    public boolean handle(final Activity activity, Subscription.Target target) {
        // handle returns true at once; the download is queued later from a listener callback, and
        // an error or a cancel only logs.
        PlayableList.createPlayableList(target.uri, false).request(activity,
                new RequestStateListener() {

                    @Override
                    public void onRequestStart() {
                        MusicLog.i(TAG, "request start");
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onRequestGlobalIds(List<String> globalIds, QueueDetail queue,
                            SongFetcher fetcher) {
                        MusicLog.i(TAG, "request end with id");
                        Filter filter = new Filter();
                        // Looks up the ids in the local audio table; ids with no row there are
                        // left out, and if none match, nothing is downloaded.
                        filter.setSelection("global_id in " + SqlUtils.concatStringAsSet(globalIds));
                        Result result = SongQuery.query(SongQuery.URI_AUDIOS, filter);
                        if (result != null && result.mData != null && !((List<Song>) result.mData).isEmpty()) {
                            List<DownloadValue> values = DownloadValue.buildList((List<Song>) result.mData, queue);
                            MusicDownloader.requestDownloadWithQuality(activity, values, queue);
                        }
                    }

                    @Override
                    public void onRequestSongs(List<Song> songs, QueueDetail queue,
                            SongFetcher fetcher) {
                        MusicLog.i(TAG, "request end with song");
                        // Songs arrive ready, so no query is needed; the list is passed on without
                        // an emptiness check.
                        List<DownloadValue> values = DownloadValue.buildList(songs, queue);
                        MusicDownloader.requestDownloadWithQuality(activity, values, queue);
                    }

                    @Override
                    public void onRequestError() {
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
