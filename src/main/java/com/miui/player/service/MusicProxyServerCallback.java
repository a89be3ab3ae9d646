/*
 * Makes per-request file decisions for the proxy server: the cache file name for a streamed song,
 * an optional second path to copy the stream into for download-while-playing, and a media scan
 * once a transfer completes. getCopyPath runs a chain of checks (preference, source, link lookup,
 * metadata) and returns null at the first failure, which means no copy is made. Track events are
 * applied as they arrive.
 */
package com.miui.player.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.player.content.GlobalIds;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.scanner.FileScanHelper;
import com.miui.player.util.EngineHelper;
import com.miui.player.util.StorageConfig;
import com.xiaomi.music.asyncplayer.AudioPlayer;
import com.xiaomi.music.asyncplayer.proxy_server.ProxyServerCallback;
import com.xiaomi.music.asyncplayer.proxy_server.RequestInfo;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.model.SongLink;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Numbers;

import java.io.File;
import java.util.List;

final class MusicProxyServerCallback implements ProxyServerCallback {

    static final String TAG = "MusicProxyServerCallback";
    private final Context mContext;
    private final AudioPlayer.PlayerStrategy mStrategy;

    public MusicProxyServerCallback(Context context, AudioPlayer.PlayerStrategy strategy) {
        mContext = context;
        mStrategy = strategy;
    }

    @Override
    public String getCacheName(RequestInfo requestInfo) {
        String suffix = "mp3";
        if (!TextUtils.isEmpty(requestInfo.mUrl)) {
            Uri uri = Uri.parse(requestInfo.mUrl);
            String path = uri.getPath();
            int pos = path != null ? path.lastIndexOf(".") : -1;
            if (pos > 0 && ++pos < path.length()) {
                suffix = path.substring(pos);
            }
        }

        String fileName;
        // The extra is part of the name, so the same id with different extra values gets separate
        // cache files. A null extra gives the id followed by "_".
        String bitRateKey = requestInfo.mExtra != null ? requestInfo.mExtra : "";
        fileName = NetworkUtil.encode(requestInfo.mId + "_" + bitRateKey) + "." + suffix;
        return fileName;
    }

    @Override
    public String getCopyPath(RequestInfo requestInfo) {
        if (!PreferenceCache.getBoolean(mContext, "download_while_playing")) {
            return null;
        }

        int source = GlobalIds.getSource(requestInfo.mId);
        // Only ids whose source is 3 are copied; every other source returns null.
        if (source != 3) {
            return null;
        }

        boolean permission = false;
        if (requestInfo.mExtra != null) {
            AggregatePlayStrategy.PlayExtra extra = AggregatePlayStrategy.PlayExtra.decode(requestInfo.mExtra);
            // The extra is decoded as a PlayExtra first. If that yields null, it is parsed as a
            // plain number, with 128 as the default.
            int bitRate = extra != null ? extra.mBitrate : Numbers.toInt(requestInfo.mExtra, 128);
            String id = GlobalIds.getId(requestInfo.mId);
            Result result = EngineHelper.get(mContext).getOnlineEngine().getMusicLink(mContext, id, bitRate, 1);
            MusicLog.d(TAG, "get download links, code=" + result.mErrorCode);
            // An error code of 1 with a non-empty list counts as success here. Only the first
            // SongLink is checked, and its own data result must also have code 1 to grant
            // permission.
            if (result.mErrorCode == 1 && result.mData != null && !((List) result.mData).isEmpty()) {
                SongLink songLink = (SongLink) ((List) result.mData).get(0);
                Result downloadUrlResult = songLink.getData();
                if (downloadUrlResult != null && downloadUrlResult.mErrorCode == 1) {
                    permission = true;
                    MusicLog.d(TAG, "get download url, code=" + result.mErrorCode);
                }
            }
        }

        if (!permission) {
            MusicLog.e(TAG, "no permission");
            return null;
        }

        // Without metadata there is no file name, so no copy is made; otherwise the copy goes into
        // the main mp3 directory under the metadata's file name.
        AudioPlayer.MetaInfo metaInfo = mStrategy.getMetaInfo(requestInfo.mId);
        if (metaInfo == null) {
            return null;
        }

        File downloadPath = StorageConfig.getMp3DirForMain(true);
        return new File(downloadPath, metaInfo.mFileName).getAbsolutePath();
    }

    @Override
    public void onTransportCompletion(RequestInfo requestInfo, boolean updateCache, File cacheFile) {
        MusicLog.i(TAG, "transport completely, info=" + requestInfo);

        // A null or missing cache file skips scanning. Otherwise the path goes to both the app's
        // scanner and the system scanner.
        if (cacheFile != null && cacheFile.exists()) {
            String path = cacheFile.getAbsolutePath();
            FileScanHelper.scanFile(mContext, path);
            FileScanHelper.notifySystemScanFile(mContext, path);
        }

    }

    @Override
    public void sendTrackEvent(MusicTrackEvent event) {
        event.apply();
    }

}
