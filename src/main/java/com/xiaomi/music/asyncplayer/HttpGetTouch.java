/*
 * Prefetches one track id through the local proxy server so that the proxy caches its audio. run
 * skips invalid or local ids and asks the strategy for local, then online, playables. For the
 * first cacheable playable that either already has a cache file or downloads fully, it reads the
 * whole proxied stream and discards the bytes. The volatile mAbandon flag is checked between steps
 * and inside the read loop so another thread can stop the work early. mCached, guarded by mLock,
 * tells other threads which playable is being or has been cached.
 */
package com.xiaomi.music.asyncplayer;

import android.net.Uri;

import com.miui.player.content.GlobalIds;
import com.xiaomi.music.asyncplayer.proxy_server.HttpGetProxyServer;
import com.xiaomi.music.asyncplayer.proxy_server.RequestInfo;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.util.Threads;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

final class HttpGetTouch implements Runnable {

    static final String TAG = "HttpGetTouch";

    /**
     * One executor is shared by every instance, so prefetches run one at a time in the order they
     * were submitted.
     */
    private static final ExecutorService sExecutor = Threads.newSingleThreadExecutor(TAG);

    private final Object mLock = new Object();
    private final String mId;
    private final AudioPlayer.PlayerStrategy mStrategy;
    private final HttpGetProxyServer mServer;

    /**
     * This makes start submit the task at most once per instance.
     */
    private boolean mHasStart;
    /**
     * Volatile so that abandon() called on another thread is seen by the running worker.
     */
    private volatile boolean mAbandon;
    // 当前缓存的 Playable
    private AudioPlayer.Playable mCached;

    public HttpGetTouch(String id, AudioPlayer.PlayerStrategy strategy, HttpGetProxyServer server) {
        mId = id;
        mStrategy = strategy;
        mServer = server;
    }

    public void start() {
        MusicLog.d(TAG, "start, mHashStart:" + mHasStart);
        if (!mHasStart) {
            mHasStart = true;
            sExecutor.execute(this);
        }
    }

    public void abandon() {
        MusicLog.i(TAG, "abandon, id=" + mId);
        mAbandon = true;
    }

    public boolean isAbandoned() {
        return mAbandon;
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns null before a playable is chosen, after every candidate has failed, or when the id
     * was invalid or local.
     */
    public AudioPlayer.Playable getPlayable() {
        synchronized (mLock) {
            return mCached;
        }
    }

    @Override
    public void run() {
        MusicLog.i(TAG, "run, start");

        synchronized (mLock) {
            // Cleared first so that getPlayable reports null until this run picks a playable.
            mCached = null;
        }
        // 如果id无效或者是本地资源，退出
        if (!GlobalIds.isValid(mId) || GlobalIds.getSource(mId) == 1) {
            // it's an invalid id or local song
            MusicLog.i(TAG, "invalid id or local song");
            return;
        }

        // 如果已经被放弃了，退出
        if (mAbandon) {
            MusicLog.i(TAG, "run, return because it has been abandoned");
            return;
        }

        List<AudioPlayer.Playable> result = new ArrayList<>();

        // 如果有本地数据
        if (mStrategy.getLocalPlayable(mId, result) == 0) {
            // it's a local song
            MusicLog.i(TAG, "run, return because has local playable");
            return;
        }

        // 如果已经被放弃了，退出
        if (mAbandon) {
            MusicLog.i(TAG, "run, return because it has been abandoned");
            return;
        }

        result.clear();
        // 获取在线的PlayAble
        if (mStrategy.getOnlinePlayable(mId, result) != 0) {
            // error happen
            // 出现错误，退出
            MusicLog.i(TAG, "run, return because error happened");
            return;
        }

        // 如果已经被放弃了，退出
        if (mAbandon) {
            MusicLog.i(TAG, "run, return because it has been abandoned");
            return;
        }

        MusicLog.i(TAG, "run, start download, id=" + mId);
        // 逐个尝试下载
        for (AudioPlayer.Playable playable : result) {
            if (!playable.shouldCache()) {
                continue;
            }
            // 创建一个请求info，url为“”，用于查找已有缓存
            RequestInfo info = RequestInfo.create(mId, "", playable.getExtra());
            // 如果找到cache
            if (mServer.getCacheFile(info) != null) {
                // no need to cache again
                MusicLog.i(TAG, "run, has cache already");
                synchronized (mLock) {
                    // An existing cache file counts as success, so mCached is set and no other
                    // playable is tried.
                    mCached = playable;
                }
                break;
            }

            // 获取url
            Uri uri = null;
            try {
                uri = playable.getUri();
            } catch (Exception e) {
                MusicLog.e(TAG, "run, exception when get uri, id=" + mId, e);
            }

            // 如果被抛弃了，退出
            if (mAbandon) {
                // Abandonment is checked after getUri and before any connection is opened.
                break;
            }

            if (uri == null) {
                continue;
            }

            info = RequestInfo.create(mId, uri.toString(), playable.getExtra());
            String url = mServer.wrapUrl(info);
            // A null wrapped url means the proxy gave no address for this playable, so the next
            // one is tried.
            if (url == null) {
                continue;
            }
            MusicLog.d(TAG, "run, start download, url=" + url);
            // Set before downloading so that getPlayable reports the playable in flight; it is
            // reset to null if the download fails.
            synchronized (mLock) {
                mCached = playable;
            }
            // The first successful download ends the loop, and later playables are not tried.
            if (download(url)) {
                MusicLog.i(TAG, "run, end download success");
                break;
            }
            // error, try next
            MusicLog.d(TAG, "run, end download error, url=" + url);
            synchronized (mLock) {
                mCached = null;
            }
        }
        MusicLog.i(TAG, "run, end download, id=" + mId);
    }

    // 下载，读完整个数据流
    private boolean download(String url) {
        MusicLog.i(TAG, "download, url:" + url);
        InputStream is = null;
        try {
            URL mURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
            is = conn.getInputStream();
        } catch (MalformedURLException e) {
            MusicLog.i(TAG, "download, MalformedURLException", e);
        } catch (IOException e) {
            MusicLog.i(TAG, "download, IOException", e);
        } catch (Exception e) {
            MusicLog.e(TAG, "download, Exception", e);
        }

        if (is == null) {
            MusicLog.i(TAG, "download, is is null");
            return false;
        }

        // 如果被抛弃了，退出
        if (mAbandon) {
            StreamHelper.closeSafe(is);
            // Abandonment counts as success, so run stops the loop rather than trying the next
            // playable, and mCached keeps its value.
            return true;
        }

        byte[] buffer = new byte[8 * 1024];
        try {
            while (is.read(buffer, 0, buffer.length) != -1) {
                if (mAbandon) {
                    break;
                }
            }
        } catch (IOException e) {
            MusicLog.i(TAG, "download, read err" + url, e);
            // A read error returns false, so run clears mCached and tries the next playable; the
            // stream is closed in finally either way.
            return false;
        } finally {
            StreamHelper.closeSafe(is);
        }
        return true;
    }
}
