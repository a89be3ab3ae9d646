/*
 * Builds image wall data off the main thread. It collects artwork from recently scanned local
 * songs, favorite songs, favorite albums and play history, up to 60 entries per source, and orders
 * them by last update time. It then splits them into rows for a listener. getImageDataAsync runs
 * generateDataInternal and then the factory inside a LightAsyncTask, and the rows reach the
 * listener in onPostExecute. The shared set mImageWallData drops duplicates (by ImageWallData
 * equality) and keeps insertion order. The factory removes every item it hands out, so leftovers
 * stay in the set for a later call.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.Filter;
import com.miui.player.content.MusicStore;
import com.miui.player.content.PlaylistType;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.model.ImageWallData;
import com.miui.player.display.model.LocalSongImageCreator;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ImageWallManager {
    private static final String TAG = "ImageWallManager";
    /**
     * Row limit applied to each source query.
     */
    private static final int DEFAULT_EACH_POOL_COUNT = 60;

    private AsyncTaskExecutor.LightAsyncTask mAsyncTask;

    /**
     * Shared across calls and never cleared here. Each build adds to whatever earlier calls left,
     * and the factory removes what it uses.
     */
    private final Set<ImageWallData> mImageWallData = new LinkedHashSet<>();

    /**
     * Set at the start of generateDataInternal, before any builder reads them.
     */
    private int mWidth, mHeight;

    private List<ImageWallData> mShortList;

    public interface ImageWallInitListener {
        void onResult(List<List<ImageWallData>> list);
    }

    private final ImageBuilder.ImageLoader mImageLoader = VolleyHelper.newImageLoader();

    private void generateDataInternal(int width, int height) {
        mWidth = width;
        mHeight = height;

        // The call order fixes insertion order. Because Collections.sort is stable, entries with
        // equal timestamps keep this order: scanned songs, favorite songs, albums, then history.
        createScannedImageData();
        createFavoriteSongImageData();
        createFavoriteAlbumImageData();
        createHistoryImageData();

        sortImageData(mImageWallData);
        MusicLog.i(TAG, "generateDataInternal mImageWallData.size=" + mImageWallData.size());
    }

    private void createScannedImageData() {
        QueueDetail queueDetail = QueueDetail.getLocal();
        Filter filter = new Filter()
                .setOrder("date_added DESC ")
                .setLimit(DEFAULT_EACH_POOL_COUNT)
                .appendSelection("album_id NOT NULL", false);
        addSongImageUrl((List) SongQuery.query(queueDetail, filter).mData);
    }

    private void createFavoriteAlbumImageData() {
        Context context = ApplicationHelper.instance().getContext().getApplicationContext();
        Cursor cursor = null;
        try {
            // Asks for artist-album playlists that have an icon, most recently modified first, at
            // most 60 rows.
            cursor = SqlUtils.query(context, MusicStore.Playlists.URI_PRIVATE,
                    new String[]{"icon_url", "date_modified"},
                    "icon_url NOT NULL AND list_type = ?",
                    new String[]{String.valueOf(PlaylistType.TYPE_ARTIST_ALBUM)},
                    "date_modified DESC",
                    DEFAULT_EACH_POOL_COUNT);
            if (cursor == null) {
                return;
            }

            final int addressIndex = cursor.getColumnIndexOrThrow("icon_url");
            final int lastModifiedIndex = cursor.getColumnIndexOrThrow("date_modified");
            while (cursor.moveToNext()) {
                ImageWallData data = new ImageWallData.Builder(cursor.getString(addressIndex), mImageLoader)
                        .setSize(mWidth, mHeight)
                        .setLastUpdateTime(cursor.getLong(lastModifiedIndex))
                        .build();
                mImageWallData.add(data);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void createFavoriteSongImageData() {
        Context context = ApplicationHelper.instance().getContext().getApplicationContext();
        QueueDetail queueDetail = QueueDetail.getFavorite();
        Filter filter = new Filter();
        filter.setOrder("date_added DESC").setLimit(DEFAULT_EACH_POOL_COUNT);
        addSongImageUrl((List) SongQuery.query(queueDetail, filter).mData);
    }

    private void addSongImageUrl(List<Song> songs) {
        // A null or empty list returns before a creator is taken from the pool.
        if (songs != null && songs.size() > 0) {
            MusicLog.i(TAG, "addSongImageUrl size=" + songs.size());
        } else {
            return;
        }

        LocalSongImageCreator songImageCreator = LocalSongImageCreator.Pool.acquire();
        for (Song song : songs) {
            // When a song has no album URL, one is taken from the creator instead. Songs with
            // neither are skipped.
            String albumImageUrl = TextUtils.isEmpty(song.mAlbumUrl) ?
                    songImageCreator.get(song) : song.mAlbumUrl;
            if (TextUtils.isEmpty(albumImageUrl)) {
                continue;
            }
            ImageWallData data = new ImageWallData.Builder(albumImageUrl, mImageLoader)
                    .setSize(mWidth, mHeight)
                    .setLastUpdateTime(song.mLastModified)
                    .setArtist(song.mArtistName)
                    .setAlbum(song.mAlbumName).build();
            mImageWallData.add(data);
        }
        LocalSongImageCreator.Pool.release(songImageCreator);
    }

    private void createHistoryImageData() {
        QueueDetail queueDetail = QueueDetail.getHistory();
        Filter filter = new Filter();
        filter.setOrder("date_added DESC").setLimit(DEFAULT_EACH_POOL_COUNT);
        addSongImageUrl((List) SongQuery.query(queueDetail, filter).mData);
    }

    /**
     * 以最后的更新时间排序
     *
     * @param source 原始集合
     */
    private void sortImageData(Set<ImageWallData> source) {
        // Sorts ascending, oldest first; for example times 300, 100, 200 become 100, 200, 300.
        // Clearing and refilling the LinkedHashSet then stores that order.
        ArrayList<ImageWallData> list = new ArrayList<>(source);
        Collections.sort(list, new Comparator<ImageWallData>() {
            @Override
            public int compare(ImageWallData o1, ImageWallData o2) {
                return Long.compare(o1.getLastUpdateTime(), o2.getLastUpdateTime());
            }
        });
        source.clear();
        source.addAll(list);
    }

    private ImageDataFactory mImageDataFactory = new ImageDataFactory() {

        // Each row takes six images.
        private static final int ROW_IMAGE_MIN_COUNT = 6;

        @Override
        public List<List<ImageWallData>> onProcessing(Set<ImageWallData> dataSet, int row) {
            List<ImageWallData> list = new ArrayList<>(dataSet);
            // Example with row=3, so realNeed=18. With 25 items, count is 18 and the result is
            // three disjoint rows of six. With 10 items, count is 10 and every row is a shuffled
            // copy of all ten. With 4 items, the result is an empty list.
            int realNeed = row * ROW_IMAGE_MIN_COUNT;
            int count = list.size() > realNeed ? realNeed : list.size();
            if (count < ROW_IMAGE_MIN_COUNT) {
                // 数据不全并且小于6张，没办法用，直接弃用
                return new ArrayList<>();
            }
            List<ImageWallData> sub = list.subList(0, count);
            // The taken items leave the shared set, so a later call starts from the remainder. sub
            // is a view of the copied list, not of the set, so removing them from the set is
            // unaffected.
            dataSet.removeAll(sub);
            // 如果数据不足
            if (count < realNeed) {
                return shuffleImageData(sub, row);
            }
            return divideImageData(sub, row);
        }

        private List<List<ImageWallData>> divideImageData(List<ImageWallData> source, int row) {
            List<List<ImageWallData>> dataList = new ArrayList<>();
            for (int i = 0; i < row; i++) {
                // Each row is a subList view of source; the rows are not copied.
                dataList.add(source.subList(i * ROW_IMAGE_MIN_COUNT, (i + 1) * ROW_IMAGE_MIN_COUNT));
            }
            return dataList;
        }

        private List<List<ImageWallData>> shuffleImageData(List<ImageWallData> source, int row) {
            List<List<ImageWallData>> dataList = new ArrayList<>();
            for (int i = 0; i < row; i++) {
                // Every row gets its own shuffle of all available items. Rows therefore repeat the
                // same images and hold between 6 and realNeed-1 entries, not exactly six.
                List<ImageWallData> list = new ArrayList<>(source);
                Collections.shuffle(list);
                dataList.add(list);
            }
            return dataList;
        }
    };

    private interface ImageDataFactory {
        List<List<ImageWallData>> onProcessing(Set<ImageWallData> dataSet, int row);
    }


    public void getImageDataAsync(final int row, final int width, final int height, ImageWallInitListener listener) {
        // Each call replaces mAsyncTask, so cancelTask only reaches the latest task.
        mAsyncTask = new AsyncTaskExecutor.LightAsyncTask<Void, List<List<ImageWallData>>>() {
            @Override
            protected List<List<ImageWallData>> doInBackground(Void aVoid) {
                // Runs off the main thread and mutates the shared mImageWallData there.
                generateDataInternal(width, height);
                return mImageDataFactory.onProcessing(mImageWallData, row);
            }

            @Override
            protected void onPostExecute(List<List<ImageWallData>> lists) {
                super.onPostExecute(lists);
                // The rows are still computed, and consumed from the set, when no listener is
                // given.
                if (listener != null) {
                    listener.onResult(lists);
                }
            }
        };
        mAsyncTask.execute();
    }

    public void cancelTask() {
        // Does nothing when no task was started or it is already cancelled.
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel();
        }
    }

    public List<ImageWallData> getShortList() {
        // Created empty on first use; the same list is returned on every later call.
        if (mShortList == null) {
            mShortList = new ArrayList<>();
        }
        return mShortList;
    }
}
