package com.xiaomi.music.online;

import android.content.Context;

import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.model.BatchDownloadPermission;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.online.model.ResourceSearchResult;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongLink;
import com.xiaomi.music.plugin.PluginConnector;

import java.util.List;

public interface OnlineEngine {
    /**
     * Values for the linkType parameter of getMusicLink and getAllMusicLink.
     */
    int MUSIC_LINK_TYPE_STREAM = 0;
    int MUSIC_LINK_TYPE_DOWNLOAD = 1;

    final class Holder {
        private static OnlineEngine sEngine;

        /**
         * Synchronized on the Holder class, so two concurrent init calls cannot both pass the null
         * check.
         */
        public static synchronized OnlineEngine init(Context appContext, PluginConnector connector, ConstructortArgument arg) {
            if (sEngine != null) {
                throw new IllegalStateException("OnlineEngine has initialized");
            }
            // If the component is not an OnlineEngine, the cast throws before the assignment,
            // sEngine stays null, and init can be called again.
            sEngine = (OnlineEngine) connector.getComponent("online_engine", arg);
            return sEngine;
        }

        public static synchronized OnlineEngine get(Context appContext) {
            if (sEngine == null) {
                throw new IllegalStateException("OnlineEngine is uninitialized");
            }
            return sEngine;
        }
    }

    final class ConstructortArgument {
        /**
         * Carries an engine instance to the plugin component as its construction argument.
         */
        public final OnlineEngine mOnlineEngine;

        public ConstructortArgument(OnlineEngine onlineEngine) {
            mOnlineEngine = onlineEngine;
        }
    }

    /**
     * start functional methods
     */

    public Result<String> queryShareLink(Context appContext, String contentId, String type);

    public Result<Copyright> getMusicShowLink(Context appContext, String songId, int quality);

    /**
     * @param linkType capable in {@link #MUSIC_LINK_TYPE_STREAM, #MUSIC_LINK_TYPE_DOWNLOAD}
     */
    public Result<List<SongLink>> getMusicLink(Context appContext, String songId, int quality, int linkType);
    /**
     * Unlike getMusicLink, this takes a song URL rather than an id and has no quality parameter.
     */
    public Result<List<SongLink>> getAllMusicLink(Context appContext, String songUrl, int linkType);

    public Result<List<String>> getSongFromPls(Context appContext, String plsUrl);

    public Result<Integer> getSongCpId(Context appContext, String songId);

    public Result<BatchDownloadPermission> getBatchDownloadPermissionResult(Context appContext, List<String> mSongIds, int bitrate);

    public Result<List<Song>> querySong(Context appContext, List<Song> songs);

    public Result<List<ResourceSearchResult>> searchResource(Context applicationContext, ResourceSearchInfo resourceSearchInfo);

    /**
     * Interfaces
     */
    interface SongRequester {
        /**
         * Fetches a single song by its id.
         */
        Result<Song> request(String songId);
    }

    /**
     * Type returned inside getMusicShowLink's Result, exposing validity and a description.
     */
    interface Copyright {
        boolean isValid();

        String getDescription();
    }
}
