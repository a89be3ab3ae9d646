/*
 * Resolves an artist avatar, album cover or lyric for one song, described by a ResourceSearchInfo
 * carried under the "local_resource" scheme. The result is either an existing local file or a
 * local target path paired with a remote URL. doRequest picks the search by type. Each search
 * first checks local storage and stops there for local-only requests; otherwise it asks the online
 * engine's searchResource and takes the first result that has a URL of the wanted kind. Request
 * data goes to and from strings through ResourceSearchInfo's encode and decode, and get() hands
 * out one shared instance whose searchAlbum PlaylistIconHandler also calls directly.
 */
package com.miui.player.util.volley;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.meta.ImageManager;
import com.miui.player.util.EngineHelper;
import com.miui.player.util.StorageConfig;
import com.miui.player.util.StorageUtils;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.online.model.ResourceSearchResult;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.volleywrapper.toolbox.handlers.FileRequestHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LocalResourceHandler extends FileRequestHandler {
    private static final String SCHEME = "local_resource";

    /**
     * The only scheme this handler reports; getScheme returns it whatever the data is.
     */
    private static final Collection<String> SCHEMES =
            Collections.unmodifiableCollection(Arrays.asList(SCHEME));
    private static final LocalResourceHandler sInstance = new LocalResourceHandler();

    public static LocalResourceHandler get() {
        return sInstance;
    }

    private LocalResourceHandler() {
    }

    @Override
    public final Collection<String> getSchemes() {
        return SCHEMES;
    }

    @Override
    protected ResourceSearchInfo decodeData(String encodedData) {
        return ResourceSearchInfo.decode(encodedData);
    }

    @Override
    protected String encodeData(Object data) {
        return ((ResourceSearchInfo) data).encode();
    }

    @Override
    protected boolean doRequest(RequestInfo requestInfo, ResultInfo resultInfo) {
        if (requestInfo.mData == null) {
            return false;
        }

        boolean suc = false;
        ResourceSearchInfo info = (ResourceSearchInfo) requestInfo.mData;
        // Types map as 0 avatar, 1 album, 2 lyric; any other type leaves suc false, so the request
        // fails.
        switch (info.mSearchType) {
            case 0:
                suc = searchAvatar(info, requestInfo.mLocalOnly, resultInfo);
                break;
            case 1:
                suc = searchAlbum(info, requestInfo.mLocalOnly, resultInfo);
                break;
            case 2:
                suc = searchLyric(info, requestInfo.mLocalOnly, resultInfo);
                break;
        }

        return suc;
    }

    /**
     * The avatar file in the main avatar directory is both what is looked for and the download
     * target, so mLocalUri points at the same file in both successful outcomes.
     */
    private boolean searchAvatar(ResourceSearchInfo info, boolean localOnly, ResultInfo resultInfo) {
        String artistName = info.mSong.mArtistName;
        // Avatar file names come from the artist name, so a song without an artist has nothing to
        // look up.
        if (TextUtils.isEmpty(artistName)) {
            return false;
        }

        File avatarDir = StorageConfig.getAvatarDirForMain(true);
        String avatarFileName = StorageConfig.getAvatarFileName(artistName);
        File avatarFile = new File(avatarDir, avatarFileName);
        if (avatarFile.exists()) {
            resultInfo.mLocalExist = true;
            resultInfo.mLocalUri = Uri.fromFile(avatarFile);
            return true;
        } else {
            // local-only requests stop here
            if (localOnly) {
                return false;
            }

            // try to download
            String avatarUrl = null;
            Context context = ApplicationHelper.instance().getContext();

            // The song's own avatar URL wins and skips the online search, even when the region
            // feature is off; the search runs only when there is no such URL and the feature is
            // enabled.
            if (!TextUtils.isEmpty(info.mSong.mAvatarUrl)) {
                avatarUrl = info.mSong.mAvatarUrl;
            } else if (RegionUtil.isFeatureEnable()) {
                Result<List<ResourceSearchResult>> ret = EngineHelper.get(context).getOnlineEngine().searchResource(context, info);
                if (ret.mErrorCode == OnlineErrorCode.OK && ret.mData != null) {
                    // The first non-empty URL wins; results with avatar URLs "", "a", "b" give
                    // "a".
                    for (final ResourceSearchResult result : ret.mData) {
                        if (!TextUtils.isEmpty(result.mAvatarUrl)) {
                            avatarUrl = result.mAvatarUrl;
                            break;
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(avatarUrl)) {
                return false;
            } else {
                // mLocalExist false with both URIs set means the file is not there yet and
                // mRemoteUrl is where it can be fetched.
                resultInfo.mLocalUri = Uri.fromFile(avatarFile);
                resultInfo.mRemoteUrl = avatarUrl;
                resultInfo.mLocalExist = false;
                return true;
            }
        }
    }

    /**
     * Tries, in order, the stored cover file, then a cover embedded in the song from the database,
     * then an online search, and stops at the first that succeeds.
     */
    public boolean searchAlbum(ResourceSearchInfo info, boolean localOnly, ResultInfo resultInfo) {
        if (info.mSong.shouldHideAlbum()) {
            return false;
        }
        Context context = getContext();
        Uri localUrl = ImageManager.getAlbumUriFromStorage(info.mSong.mArtistName, info.mSong.mAlbumName, info.mSong.mPath, false);
        // Without a storage URI there is no target path, so even the online lookup is skipped.
        if (localUrl == null) {
            return false;
        }
        File albumFile = new File(localUrl.getPath());

        if (albumFile.exists()) {
            resultInfo.mLocalUri = localUrl;
            resultInfo.mLocalExist = true;
            return true;
        } else if (isEmbeddedAlbumUsable(context, info.mSong.mPath)) {
            Uri embeddedUrl = ImageManager.getAlbumUriFromDB(context, info.mSong.mSource, info.mSong.mAlbumName, true);
            if (embeddedUrl != null) {
                resultInfo.mLocalUri = embeddedUrl;
                resultInfo.mLocalExist = true;
                return true;
            }
        }

        // local-only requests stop here
        if (localOnly) {
            return false;
        }

        // Unlike the avatar search, both the online search and the song's own mAlbumUrl fallback
        // need the region feature.
        if (!RegionUtil.isFeatureEnable()) {
            return false;
        }

        // try to download
        String albumUrl = null;
        Result<List<ResourceSearchResult>> ret = EngineHelper.get(context).getOnlineEngine().searchResource(context, info);
        if (ret.mErrorCode == OnlineErrorCode.OK && ret.mData != null) {
            for (final ResourceSearchResult result : ret.mData) {
                if (!TextUtils.isEmpty(result.mAlbumUrl)) {
                    albumUrl = result.mAlbumUrl;
                    break;
                }
            }
        }

        // The song's album URL is only a fallback here, used after the search finds nothing, the
        // reverse of the avatar order.
        if (TextUtils.isEmpty(albumUrl)) {
            albumUrl = info.mSong.mAlbumUrl;
        }

        if (TextUtils.isEmpty(albumUrl)) {
            return false;
        } else {
            // The download target is the storage URI computed above, the same place a later call
            // checks with exists().
            resultInfo.mLocalUri = localUrl;
            resultInfo.mLocalExist = false;
            resultInfo.mRemoteUrl = albumUrl;
            return true;
        }
    }

    private boolean searchLyric(ResourceSearchInfo info, boolean localOnly, ResultInfo resultInfo) {
        Context context = getContext();
        String name = info.mSong.mName;
        String artist = info.mSong.mArtistName;
        // A non-null file is taken as an existing lyric without a further exists() check.
        File lyricFile = StorageConfig.getLyricFile(name, artist, info.mSong.mPath);

        if (lyricFile != null) {
            resultInfo.mLocalUri = Uri.fromFile(lyricFile);
            resultInfo.mLocalExist = true;
            return true;
        }

        if (localOnly) {
            return false;
        }

        if (!RegionUtil.isFeatureEnable()) {
            return false;
        }

        // The download target is built separately in the main lyric directory from name and
        // artist, so it does not depend on the song's path.
        String lyricFileName = StorageConfig.getLyricFileName(name, artist);
        File lyricDir = StorageConfig.getLyricDirForMain(true);
        lyricFile = new File(lyricDir, lyricFileName);

        String lyricUrl = null;
        Result<List<ResourceSearchResult>> ret = EngineHelper.get(context).getOnlineEngine().searchResource(context, info);
        if (ret.mErrorCode == OnlineErrorCode.OK && ret.mData != null) {
            for (final ResourceSearchResult result : ret.mData) {
                if (!TextUtils.isEmpty(result.mLyricUrl)) {
                    lyricUrl = result.mLyricUrl;
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(lyricUrl)) {
            return false;
        } else {
            resultInfo.mLocalUri = Uri.fromFile(lyricFile);
            resultInfo.mLocalExist = false;
            resultInfo.mRemoteUrl = lyricUrl;
            return true;
        }
    }

    @Override
    protected Context getContext() {
        return ApplicationHelper.instance().getContext();
    }

    /**
     * This overload forwards localOnly to getUrlInternal; the shorter one below leaves it to the
     * base class's own overload.
     */
    public String getUrl(ResourceSearchInfo info, int w, int h, boolean localOnly) {
        return getUrlInternal(info, false, null, w, h, localOnly, null);
    }

    public String getUrl(ResourceSearchInfo info, int w, int h) {
        return getUrlInternal(info, false, null, w, h);
    }

    /**
     * With the region feature off or no active network, an embedded cover is always usable.
     * Otherwise it is usable only for a song with no path, or whose file exists outside the music
     * root; a path under the music root yields false and sends searchAlbum on to the online
     * search.
     */
    private boolean isEmbeddedAlbumUsable(Context context, String path) {
        if (RegionUtil.isFeatureEnable() && NetworkUtil.isActive(context)) {
            return TextUtils.isEmpty(path) || (new File(path).exists() && !path.startsWith(StorageUtils.getMusicRoot()));
        } else {
            return true;
        }
    }

    @Override
    protected final String getScheme(Object data) {
        return SCHEME;
    }
}
