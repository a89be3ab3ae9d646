/*
 * Fetches one resource file (an artist avatar, album art or lyrics) into a given local file.
 * download() returns at once when the file already exists. Otherwise downloadInternel() asks the
 * online engine to search for the resource and tries each result's URL of the requested kind until
 * one downloads. Callers get true when the file existed or a download succeeded, and false
 * otherwise.
 */
package com.miui.player.download;

import android.content.Context;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.util.EngineHelper;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.online.model.ResourceSearchResult;
import com.xiaomi.music.util.Downloads;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RegionUtil;

import java.io.File;
import java.util.List;

public class ResourceDownloader {
    static final String TAG = "ImageDownloader";

    /**
     * Only static methods are offered.
     */
    private ResourceDownloader() {
        // Do not create object on you own.
    }

    public static boolean download(ResourceSearchInfo searchInfo, File path) {
        // An existing file counts as success without any network access.
        if (path.exists()) {
            MusicLog.w(TAG, "File already exists and is deleted! path=" + path);
            return true;
        }
        return downloadInternel(searchInfo, path);
    }

    private static boolean downloadInternel(ResourceSearchInfo searchInfo, File path) {
        final Context context = ApplicationHelper.instance().getContext();
        // When the region feature check fails, this returns false before any search is made.
        if (!RegionUtil.isFeatureEnable()) {
            return false;
        }
        final Result<List<ResourceSearchResult>> result =
                EngineHelper.get(context).getOnlineEngine().searchResource(context, searchInfo);
        // A search error or null data returns false.
        if (result.mErrorCode == OnlineErrorCode.OK && result.mData != null) {
            for (ResourceSearchResult searchResult : result.mData) {
                String url;
                // Types 0, 1 and 2 select the avatar, album or lyric URL. Any other type throws,
                // but only when the search returned at least one result.
                switch (searchInfo.mSearchType) {
                    case 0:
                        url = searchResult.mAvatarUrl;
                        break;

                    case 1:
                        url = searchResult.mAlbumUrl;
                        break;

                    case 2:
                        url = searchResult.mLyricUrl;
                        break;

                    default:
                        throw new UnsupportedOperationException("Invalid search type, type=" + searchInfo.mSearchType);
                }
                // Empty URLs and failed downloads move on to the next result, and the first
                // success returns true. Example: for results with an empty URL, a failing URL and
                // a working URL, the third is used.
                if (!TextUtils.isEmpty(url)) {
                    final boolean ret = Downloads.download(path, url, null);
                    if (ret) {
                        MusicLog.i(TAG, "Get url from network");
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
