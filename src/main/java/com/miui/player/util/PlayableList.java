/*
 * Turns a play request, described by a QueueDetail or by the songs, songIds or globalIds query
 * parameters of a Uri, into a list of global ids or songs delivered to a RequestStateListener.
 * Static factories pick a private subclass. Each subclass's request first calls the base request,
 * which refuses once cancel has been called and otherwise fires onRequestStart; it then loads
 * data, mostly on a background task. Results come back through notifyResult, which turns a
 * cancelled list into onRequestCancel and a null or empty result into onRequestError. Only the
 * online variant hands a SongFetcher on for further pages.
 */
package com.miui.player.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.Filter;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.Sources;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.service.QueueDetail;
import com.miui.player.service.SongFetcher;
import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongList;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parsers;
import com.xiaomi.music.parser.UriObjectParser;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.LocaleSortUtils;
import com.xiaomi.music.util.MusicLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Both constructors are private, so instances come only from the static factories below; the
 * subclasses share the queue description and the one-way cancel flag read by their background
 * callbacks.
 */
public class PlayableList {
    static final String TAG = "PlayableList";

    /**
     * Null when the list was created from a Uri with no parsable queue; isValid reports exactly
     * that case.
     */
    protected final QueueDetail mQueueDetail;

    /**
     * When true, OnlinePlayableList fetches billboard lists in pages of 30; ShufflePlayableList
     * sets it, but its own request never reads it.
     */
    protected final boolean mEnablePage;

    /**
     * Set once by cancel and never cleared. It is checked before a request starts and again when
     * results arrive, so a result that lands after cancel becomes onRequestCancel.
     */
    private boolean mCancelled = false;

    private PlayableList(QueueDetail queueDetail, boolean enablePage) {
        mQueueDetail = queueDetail;
        mEnablePage = enablePage;
    }

    private PlayableList(QueueDetail queueDetail) {
        this(queueDetail, false);
    }

    public static PlayableList createShuffleList() {
        return new ShufflePlayableList();
    }

    /**
     * A null queue returns null. The seven online queue types get an OnlinePlayableList, and every
     * other type falls back to a local SongQuery through QueueDetailPlayableList.
     */
    public static PlayableList createPlayableList(QueueDetail queueDetail, boolean enablePage) {
        if (queueDetail == null) {
            MusicLog.e(TAG, "createPlayableList " + " the pass-in QueueDetail is null");
            return null;
        }
        PlayableList deferList = createOnlinePlayableList(queueDetail, enablePage);
        if (deferList != null) {
            return deferList;
        }

        return new QueueDetailPlayableList(queueDetail);
    }

    /**
     * Parses the queue description from the Uri itself; the Uri's query parameters still take
     * precedence over it in the overload below.
     */
    public static PlayableList createPlayableList(Uri uri, boolean enablePage) {
        QueueDetail queueDetail = UriObjectParser.parse(uri, QueueDetail.class);
        return createPlayableList(uri, queueDetail, enablePage);
    }

    /**
     * Checks the parameters in a fixed order: a non-empty songs JSON array wins, then songIds,
     * then globalIds, and only then the queue type. For example, a Uri carrying both songIds and
     * globalIds yields a SongIdsPlayableList, and the globalIds are ignored. A null queueDetail
     * skips the online check.
     */
    public static PlayableList createPlayableList(Uri uri, QueueDetail queueDetail,
            boolean enablePage) {
        PlayableList deferList;
        final String songs = uri.getQueryParameter("songs");
        List<Song> songList = !TextUtils.isEmpty(songs) ? JSON.parseArray(songs, Song.class) : null;
        if (songList != null && !songList.isEmpty()) {
            return new SongsPlayableList(queueDetail, songList);
        }

        final String songIdsString = uri.getQueryParameter("songIds");
        final List<String> songIds = JSON.parseArray(songIdsString, String.class);
        if (songIds != null && !songIds.isEmpty()) {
            return new SongIdsPlayableList(queueDetail, songIds);
        }

        final String globalIdsString = uri.getQueryParameter("globalIds");
        final List<String> globalIds = JSON.parseArray(globalIdsString, String.class);
        if (globalIds != null && !globalIds.isEmpty()) {
            return new GlobalIdsPlayableList(queueDetail, globalIds);
        }

        if (queueDetail != null && (deferList = createOnlinePlayableList(queueDetail, enablePage)) != null) {
            return deferList;
        }

        return new QueueDetailPlayableList(queueDetail);
    }

    /**
     * Returns true only on the first call, so a caller can tell whether this call performed the
     * cancellation. Work already running is not stopped; its result is turned into onRequestCancel
     * by notifyResult.
     */
    public boolean cancel() {
        if (mCancelled) {
            return false;
        }
        mCancelled = true;
        return true;
    }

    public boolean isValid() {
        return mQueueDetail != null;
    }

    /**
     * Every subclass calls this first and stops when it returns false, so a cancelled list never
     * starts work or calls onRequestStart.
     */
    public boolean request(Context context, RequestStateListener listener) {
        if (mCancelled) {
            return false;
        }

        if (listener != null) {
            listener.onRequestStart();
        }
        return true;
    }

    public QueueDetail getQueueDetail() {
        return mQueueDetail;
    }

    /**
     * Called when background work completes. The order of checks matters: a missing listener drops
     * the result silently, cancellation is reported before any emptiness check, and only a
     * non-empty list reaches onRequestGlobalIds.
     */
    protected void notifyResult(List<String> globalIds, QueueDetail queueDetail,
            RequestStateListener listener, SongFetcher songFetcher) {
        if (listener == null) {
            return;
        }

        if (mCancelled) {
            listener.onRequestCancel();
            return;
        }

        if (globalIds == null || globalIds.isEmpty()) {
            listener.onRequestError();
            return;
        }

        // queue types 108 and 101 are delivered in shuffled order
        if (QueueDetail.Type.TYPE_FM_ARTIST == queueDetail.type ||
                QueueDetail.Type.TYPE_FM == queueDetail.type) {
            // Shuffles the given list in place, so the listener receives the same list object
            // reordered.
            Collections.shuffle(globalIds);
        }

        listener.onRequestGlobalIds(globalIds, queueDetail, songFetcher);
    }

    /**
     * Follows the same order of checks as the id variant but never shuffles; a SongList with null
     * content or size 0 counts as an error.
     */
    protected void notifyResult(SongList songList, QueueDetail queueDetail,
                                RequestStateListener listener,SongFetcher songFetcher) {
        if (listener == null) {
            return;
        }

        if (mCancelled) {
            listener.onRequestCancel();
            return;
        }

        if (songList == null || songList.getContent() == null || songList.size() == 0) {
            listener.onRequestError();
            return;
        }
        listener.onRequestSongs(songList.getContent(), queueDetail, songFetcher);
    }

    /**
     * For one request, onRequestStart comes synchronously from request. After it comes at most one
     * of cancel, error, global ids or songs. The online list's URL failure is the exception: it
     * reports onRequestError directly.
     */
    public static interface RequestStateListener {
        void onRequestStart();

        void onRequestCancel();

        void onRequestError();

        void onRequestGlobalIds(List<String> globalIds, QueueDetail queueInfo,
                SongFetcher songFetcher);

        void onRequestSongs(List<Song> songs, QueueDetail queueInfo,
                SongFetcher songFetcher);
    }

    /**
     * Supplies empty bodies for every callback except onRequestGlobalIds, which a concrete
     * listener still has to implement.
     */
    public static abstract class DefaultRequestStateListener
            implements
                RequestStateListener {

        @Override
        public void onRequestError() {
        }

        @Override
        public void onRequestCancel() {
        }

        @Override
        public void onRequestSongs(List<Song> songs, QueueDetail queueInfo,
                SongFetcher songFetcher) {
        }

        @Override
        public void onRequestStart() {
        }
    }

    /**
     * Replaces an inline songs array with the equivalent globalIds parameter and drops songIds, so
     * a later createPlayableList on the result takes the globalIds path. The Uri is returned
     * unchanged when songs is absent, empty, or parses to no items.
     */
    public static Uri recudeUri(Uri uri) {
        final String songs = uri.getQueryParameter("songs");
        if (TextUtils.isEmpty(songs)) {
            return uri;
        }

        List<Song> songList = JSON.parseArray(songs, Song.class);
        if (songList == null || songList.isEmpty()) {
            return uri;
        }
        ArrayList<String> globalIds = AudioTableManager.fillAndSort(songList);
        uri = UriUtils.removeQueryParameter(uri, "songs");
        uri = UriUtils.removeQueryParameter(uri, "songIds");
        uri = UriUtils.setQueryParameter(uri, "globalIds", JSON.stringify(globalIds));
        return uri;
    }

    /**
     * Only the seven listed types are fetched online. Every other type, like a null queue, returns
     * null so callers fall back to a local query.
     */
    public static OnlinePlayableList createOnlinePlayableList(QueueDetail queueDetail, boolean enablePage) {
        if (queueDetail == null) {
            return null;
        }
        if  (queueDetail.type != QueueDetail.Type.TYPE_BILLBOARD &&
                queueDetail.type != QueueDetail.Type.TYPE_RECOMMEND &&
                queueDetail.type != QueueDetail.Type.TYPE_SPECIAL &&
                queueDetail.type != QueueDetail.Type.TYPE_ARTIST &&
                queueDetail.type != QueueDetail.Type.TYPE_ARTIST_ALBUM &&
                queueDetail.type != QueueDetail.Type.TYPE_FM_ARTIST &&
                queueDetail.type != QueueDetail.Type.TYPE_FM) {
            return null;
        }
        return new OnlinePlayableList(queueDetail, enablePage);
    }

    private static final class ShufflePlayableList extends PlayableList {
        /**
         * Uses QueueDetail.getAll only when a network is active and not metered; with no network
         * or a metered one it uses getLocal. start is then overwritten with -1 on the returned
         * queue.
         */
        private static QueueDetail getDefaultShuffeQueue(){
            Context context = ApplicationHelper.instance().getContext();
            QueueDetail queueDetail;
            if (NetworkUtil.isActive(context) && !NetworkUtil.isActiveNetworkMetered(context)) {
                queueDetail = QueueDetail.getAll();
            } else {
                queueDetail = QueueDetail.getLocal();
            }
            queueDetail.start = -1;
            return queueDetail;
        }
        /**
         * The queue is chosen once at construction, so a later network change does not alter which
         * songs this list queries.
         */
        public ShufflePlayableList() {
            super(getDefaultShuffeQueue(), true);
        }

        @Override
        public boolean request(Context context, RequestStateListener listener) {
            if (!super.request(context, listener)) {
                return false;
            }
            requestShuffle(listener);
            return true;
        }

        /**
         * Queries the songs off the main thread and orders them by the locale sort key of each
         * name. A failed or empty query is replaced by ERROR_DATA_EMPTY, which leaves the ids null
         * and so ends in onRequestError.
         */
        private void requestShuffle(final RequestStateListener listener) {
            new AsyncTaskExecutor.LightAsyncTask<QueueDetail, Result<List<Song>>>() {
                @Override
                protected Result<List<Song>> doInBackground(QueueDetail queueDetail) {
                    Result<List<Song>> result;
                    result = SongQuery.query(queueDetail);
                    if (result.mErrorCode != OnlineErrorCode.OK || result.mData == null ||
                            result.mData.isEmpty()) {
                        return Result.create(MusicErrorCode.ERROR_DATA_EMPTY);
                    }
                    Collections.sort(result.mData, new Comparator<Song>() {
                        @Override
                        public int compare(Song lhs, Song rhs) {
                            String lhn = LocaleSortUtils.getSortKey(lhs.mName);
                            String rhn = LocaleSortUtils.getSortKey(rhs.mName);
                            return lhn.compareTo(rhn);
                        }
                    });
                    return result;
                }

                @Override
                protected void onPostExecute(Result<List<Song>> result) {
                    ArrayList<String> globalIds = null;
                    // Only an OK result is converted to ids; the error result carries no data to
                    // convert.
                    if (result.mErrorCode == OnlineErrorCode.OK) {
                        globalIds = AudioTableManager.fillAndSort(result.mData);
                    }
                    // getQueueDetail returns the same queue object that was passed to execute.
                    notifyResult(globalIds, getQueueDetail(), listener, null);
                }
            }.execute(getQueueDetail());
        }
    }

    /**
     * Serves as the fallback for queues not fetched online: it runs SongQuery on the queue and
     * reports the resulting songs as global ids.
     */
    private static final class QueueDetailPlayableList extends PlayableList {
        private QueueDetailPlayableList(QueueDetail queueInfo) {
            super(queueInfo);
        }

        @Override
        public boolean request(Context context, RequestStateListener listener) {
            if (!super.request(context, listener)) {
                return false;
            }

            requestByQueueDetail(context, mQueueDetail, listener);
            return true;
        }

        private void requestByQueueDetail(final Context context, final QueueDetail queueDetail,
                final RequestStateListener listener) {
            new AsyncTaskExecutor.LightAsyncTask<QueueDetail, Result<List<Song>>>() {
                @Override
                protected Result<List<Song>> doInBackground(QueueDetail queueDetail) {
                    return SongQuery.query(queueDetail);
                }

                @Override
                protected void onPostExecute(Result<List<Song>> result) {
                    ArrayList<String> globalIds = null;

                    // Unlike the shuffle path, this does not check the error code: any non-null
                    // data is converted, while null data leaves the ids null, which notifyResult
                    // reports as onRequestError.
                    if (result.mData != null) {
                        globalIds = AudioTableManager.fillAndSort(result.mData);
                    }

                    notifyResult(globalIds, getQueueDetail(), listener, null);
                }
            }.execute(queueDetail);
        }
    }

    private static final class OnlinePlayableList extends PlayableList {
        private OnlinePlayableList(QueueDetail queueInfo, boolean enablePage) {
            super(queueInfo, enablePage);
        }

        @Override
        public boolean request(Context context, RequestStateListener listener) {
            if (!super.request(context, listener)) {
                return false;
            }

            final String url;
            final SongFetcher songFetcher;
            final OnlineListEngine onlineListEngine = EngineHelper.get(context)
                    .getOnlineListEngine();
            int pageSize = -1;
            boolean loop = true;
            if (mQueueDetail.type == QueueDetail.Type.TYPE_BILLBOARD
                    || mQueueDetail.type == QueueDetail.Type.TYPE_ARTIST_ALBUM) {
                // Billboard and artist-album lists are the only ones whose URL includes the
                // queue's eid.
                url = onlineListEngine.getSongListUrlBySongGroupWithEid(mQueueDetail.id, -1,
                        -1,  mQueueDetail.eid);
                if (mEnablePage
                        && mQueueDetail.type == QueueDetail.Type.TYPE_BILLBOARD) {
                    pageSize = 30;
                }
            } else if (mQueueDetail.type == QueueDetail.Type.TYPE_RECOMMEND) {
                url = onlineListEngine.getSongListUrlBySongGroup(mQueueDetail.id, -1, -1);
            } else if (mQueueDetail.type == QueueDetail.Type.TYPE_SPECIAL) {
                url = onlineListEngine.getSongListUrlBySpeical(mQueueDetail.id, -1, -1);
                loop = false;
            } else if (mQueueDetail.type == QueueDetail.Type.TYPE_ARTIST) {
                url = onlineListEngine.getSongListUrlByArtist(mQueueDetail.id, 1, -1);
            }else if (mQueueDetail.type == QueueDetail.Type.TYPE_FM_ARTIST ||
                    mQueueDetail.type == QueueDetail.Type.TYPE_FM
                    && TextUtils.equals(mQueueDetail.sourceGroup, "era_radio")) {
                // By Java operator precedence, this branch matches any TYPE_FM_ARTIST queue
                // whatever its sourceGroup, but matches a TYPE_FM queue only when sourceGroup is
                // era_radio.
                url = onlineListEngine.getFmSongListUrl(mQueueDetail.id);
            } else if (mQueueDetail.type == QueueDetail.Type.TYPE_FM
                    && TextUtils.equals(mQueueDetail.sourceGroup, "mood_radio")) {
                url = onlineListEngine.getMoodRadioSongListUrl(mQueueDetail.id);
            } else if (mQueueDetail.type == QueueDetail.Type.TYPE_FM
                    && TextUtils.equals(mQueueDetail.sourceGroup, "artist_radio")) {
                url = onlineListEngine.getArtistRadioListUrl(mQueueDetail.id);
            } else {
                // A TYPE_FM queue with any other sourceGroup gets no URL and fails just below.
                url = null;
            }

            // A missing URL reports onRequestError right after onRequestStart and returns false.
            // The other subclasses return true once their work has started.
            if (TextUtils.isEmpty(url)) {
                MusicLog.e(TAG, "request " + " fail to construct url");
                if (listener != null) {
                    listener.onRequestError();
                }
                return false;
            }
            songFetcher = SongFetcher.createSongFetcher(url, pageSize, loop);
            requestSong(songFetcher, listener);
            return true;
        }

        /**
         * Fetches one page with requestMore in the background and converts it to global ids. When
         * the queue carries an eid, setIdToEidMap also records the fetched songs on the shared
         * mQueueDetail, from the background thread, before the result is posted.
         */
        private void requestSong(final SongFetcher songFetcher,
                final RequestStateListener listener) {
            new AsyncTaskExecutor.LightAsyncTask<SongFetcher, List<String>>() {
                @Override
                protected List<String> doInBackground(SongFetcher songFetcher) {
                    Result<SongList> result = songFetcher.requestMore();
                    List<String> globalIds = null;
                    if (result.mData == null || result.mData.size() == 0) {
                        return globalIds;
                    }
                    globalIds = AudioTableManager
                            .fillAndSort(result.mData.getContent());
                    if(!TextUtils.isEmpty(mQueueDetail.eid)) {
                        mQueueDetail.setIdToEidMap(result.mData.getContent());
                    }
                    return globalIds;
                }

                @Override
                protected void onPostExecute(List<String> globalIds) {
                    // The fetcher is passed on only when this page produced ids and it has not
                    // finished, so the listener can request further pages; in every other case the
                    // listener gets null.
                    SongFetcher needSongFetcher =
                            (globalIds == null || globalIds.isEmpty() || songFetcher
                                    .hasFinished()) ? null : songFetcher;
                    notifyResult(globalIds, getQueueDetail(), listener, needSongFetcher);
                }
            }.execute(songFetcher);
        }
    }

    /**
     * Reports the given ids after dropping those that cannot be resolved. Ids found in the audio
     * table are kept as they are; the rest are looked up online and then locally, and any still
     * unresolved are removed while the original order is kept.
     */
    private static final class GlobalIdsPlayableList extends PlayableList {
        private List<String> mGlobalIds;

        GlobalIdsPlayableList(QueueDetail queueDetail, List<String> globalIds) {
            super(queueDetail);
            mGlobalIds = globalIds;
        }

        @Override
        public boolean request(Context context, RequestStateListener listener) {
            if (!super.request(context, listener)) {
                return false;
            }

            requestByGlobalIds(context, listener);
            return true;
        }

        private void requestByGlobalIds(final Context context, final RequestStateListener listener) {

            AsyncTaskExecutor.execute(
                    new RequestByGlobalIdsAsyncTask(context, this, mGlobalIds, listener));
        }

        /**
         * Holds the context only weakly: if it is collected first, the task yields null and an
         * error is reported. It holds the list, which nobody else keeps, until it reports.
         */
        private static class RequestByGlobalIdsAsyncTask
                extends
                AsyncTask<Void, Void, List<String>> {

            private WeakReference<Context> contextRef;

            private List<String> globalIds;

            private PlayableList playableList;

            private RequestStateListener listener;

            RequestByGlobalIdsAsyncTask(Context context, PlayableList playableList, List<String> globalIds, RequestStateListener listener) {
                this.contextRef = new WeakReference<Context>(context);
                this.playableList = playableList;
                this.globalIds = globalIds;
                this.listener = listener;
            }

            @Override
            protected List<String> doInBackground(Void... params) {
                if (contextRef.get() == null) {
                    return null;
                }

                // Starts from every requested id and removes those present in the database,
                // leaving the ids still to resolve. Duplicates collapse in this set, but they stay
                // in the returned list.
                Set<String> filterGlobalIds = Sets.newHashSet(globalIds);
                // filter the globalIds from db
                final Cursor cursor = SqlUtils.query(
                        contextRef.get(),
                        MusicStoreBase.Audios.URI_PRIVATE, new String[] {
                                "global_id"
                        },
                        "global_id" + " in "
                                + SqlUtils.concatStringAsSet(globalIds), null, null);
                // A failed query yields null, and so onRequestError, rather than treating every id
                // as unresolved.
                if (cursor == null) {
                    MusicLog.e(TAG, "query db by globalIds error");
                    return null;
                }
                try {
                    while (cursor.moveToNext()) {
                        filterGlobalIds.remove(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
                // When every id is already in the database, the caller's list is returned
                // unchanged.
                if (filterGlobalIds.isEmpty()) {
                    return globalIds;
                }

                // filter online
                handleOnline(filterGlobalIds);
                // filter local
                if (filterGlobalIds.isEmpty()) {
                    return globalIds;
                }
                handleLocal(filterGlobalIds);
                if (filterGlobalIds.isEmpty()) {
                    return globalIds;
                }
                // Example: for input a, b, c, where a is in the database, b is resolved online and
                // c nowhere, the set ends as {c} and the result is a, b.
                List<String> result = Lists.newArrayList(globalIds);
                result.removeAll(filterGlobalIds);
                return result;
            }

            /**
             * Removes from the set every id the online batch request returns. Only valid ids whose
             * source is online are sent, reduced to their bare id by GlobalIds.getId, and the
             * response songs are turned back into global ids by fillAndSort for the removal. A
             * collected context, no online ids or an empty response leave the set untouched.
             */
            void handleOnline(Set<String> globalIds) {
                if (contextRef.get() == null) {
                    return;
                }

                List<String> ids = Lists.newArrayList();
                for (String id : globalIds) {
                    if (!GlobalIds.isValid(id)) {
                        continue;
                    }
                    int source = GlobalIds.getSource(id);
                    if (Sources.isOnline(source)) {
                        ids.add(GlobalIds.getId(id));
                    }
                }
                if (ids.isEmpty()) {
                    return;
                }
                MusicLog.d(TAG, "handle the globalIds not in db, count=" + ids.size());
                OnlineListEngine engine = EngineHelper.get(contextRef.get())
                        .getOnlineListEngine();
                Result<SongList> r = engine.requestBatch(engine.getSongsUrl(), ids,
                        Parsers.stringToObj(SongList.class));
                if (r == null || r.mData == null || r.mData.getContent() == null) {
                    return;
                }

                List<String> values = AudioTableManager.fillAndSort(r.mData.getContent());
                globalIds.removeAll(values);
            }

            /**
             * Sends only valid ids whose source is 1, querying local songs by _id. Each returned
             * song, after AudioTableManager.fill, removes its global id from the set; a failed
             * query leaves the set as it was.
             */
            void handleLocal(Set<String> globalIds) {
                List<String> ids = Lists.newArrayList();
                for (String id : globalIds) {
                    if (!GlobalIds.isValid(id)) {
                        continue;
                    }
                    int source = GlobalIds.getSource(id);
                    if (source == 1) {
                        ids.add(GlobalIds.getId(id));
                    }
                }
                if (ids.isEmpty()) {
                    return;
                }

                Filter filter = new Filter();
                // Batch query local songs by id
                filter.setSelection("_id" + " IN " + SqlUtils.concatStringAsSet(ids));
                Result<List<Song>> r = SongQuery.query(QueueDetail.getLocal(), filter);
                if (r.mErrorCode != OnlineErrorCode.OK || r.mData == null) {
                    return;
                }

                AudioTableManager.fill(r.mData);
                for (Song song : r.mData) {
                    globalIds.remove(song.getGlobalId());
                }
            }

            /**
             * Reports through the owning list so that its cancellation flag is honoured.
             */
            @Override
            protected void onPostExecute(List<String> globalIds) {
                super.onPostExecute(globalIds);
                playableList.notifyResult(globalIds, playableList.getQueueDetail(), listener, null);
            }
        }
    }

    /**
     * Treats every entry as an online song id and sends the whole list in one batch request. Ids
     * the server does not return are simply absent from the reported global ids.
     */
    private static final class SongIdsPlayableList extends PlayableList {
        private List<String> mSongIds;

        SongIdsPlayableList(QueueDetail queueDetail, List<String> songIds) {
            super(queueDetail);
            mSongIds = songIds;
        }

        @Override
        public boolean request(Context context, RequestStateListener listener) {
            if (!super.request(context, listener)) {
                return false;
            }

            requestBySongIds(context, listener);
            return true;
        }

        private void requestBySongIds(final Context context, final RequestStateListener listener) {

            AsyncTaskExecutor.execute(
                    new RequestBySongIdsAsyncTask(context, this, mSongIds, listener));
        }

        /**
         * Holds the context weakly, like the global-id task: if the context has been collected,
         * the task returns null and an error is reported.
         */
        private static class RequestBySongIdsAsyncTask
                extends
                AsyncTask<Void, Void, List<String>> {

            private WeakReference<Context> contextRef;

            private List<String> songIds;

            private PlayableList playableList;

            private RequestStateListener listener;

            /**
             * The globalIds parameter carries the song ids and is stored as songIds.
             */
            RequestBySongIdsAsyncTask(Context context, PlayableList playableList, List<String> globalIds, RequestStateListener listener) {
                this.contextRef = new WeakReference<Context>(context);
                this.playableList = playableList;
                this.songIds = globalIds;
                this.listener = listener;
            }

            @Override
            protected List<String> doInBackground(Void... params) {
                if (contextRef.get() == null) {
                    return null;
                }

                OnlineListEngine engine = EngineHelper.get(contextRef.get())
                        .getOnlineListEngine();
                Result<SongList> r = engine.requestBatch(engine.getSongsUrl(), songIds,
                        Parsers.stringToObj(SongList.class));
                // A null response, null data or null content each give null, which becomes
                // onRequestError.
                if (r == null || r.mData == null) {
                    return null;
                }

                List<Song> songList = r.mData.getContent();
                if (songList != null) {
                    return AudioTableManager.fillAndSort(songList);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<String> globalIds) {
                super.onPostExecute(globalIds);
                playableList.notifyResult(globalIds, playableList.getQueueDetail(), listener, null);
            }
        }
    }

    /**
     * Already holds full Song objects, so request delivers them synchronously with no background
     * task and no SongFetcher. The factory builds this class only for a non-empty songs array.
     */
    private static final class SongsPlayableList extends PlayableList {
        private List<Song> mSongs;

        SongsPlayableList(QueueDetail queueDetail, List<Song> songs) {
            super(queueDetail);
            mSongs = songs;
        }

        @Override
        public boolean request(Context context, RequestStateListener listener) {
            if (!super.request(context, listener)) {
                return false;
            }

            if (listener != null) {
                // This bypasses notifyResult, so the songs are never shuffled, whatever the queue
                // type.
                listener.onRequestSongs(mSongs, getQueueDetail(), null);
            }
            return true;
        }
    }
}
