package com.miui.player.meta;

import com.miui.player.download.DownloadExecutors;
import com.miui.player.download.ResourceDownloader;
import com.miui.player.executor.Command;
import com.miui.player.util.StorageConfig;
import com.xiaomi.music.online.model.ResourceSearchInfo;

import java.io.File;

/**
 * Fetches the album art of a song into the album folder, on the album download executor.
 */
public class AlbumDownloadManager {
    private static final AlbumDownloadManager sInstance = new AlbumDownloadManager();

    public interface AlbumDownloadListener {
        void onAlbumDownloaded(ResourceSearchInfo info, boolean success);
    }

    private AlbumDownloadManager() {
    }

    public static AlbumDownloadManager get() {
        return sInstance;
    }

    /**
     * The file is named after the song's album and artist, as StorageConfig names album art.
     */
    public void downloadAsync(final ResourceSearchInfo info, final AlbumDownloadListener listener) {
        String fileName = StorageConfig.getAlbumFileName(info.mSong.mAlbumName, info.mSong.mArtistName);
        final File file = new File(StorageConfig.getAlbumDirForMain(true), fileName);
        DownloadExecutors.forAlbum().submit(new Command() {
            @Override
            public void execute(OnProgressUpdateListener progressListener) {
                boolean success = ResourceDownloader.download(info, file);
                if (listener != null) {
                    listener.onAlbumDownloaded(info, success);
                }
            }
        }, 0, false);
    }
}
