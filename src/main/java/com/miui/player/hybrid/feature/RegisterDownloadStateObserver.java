/*
 * Reports the download state of a list of songs to a page. The constructor maps each song's global
 * id to the key FileStatusCache uses for it, and pushes an initial snapshot if any song was
 * mapped. Later onProgressInfoReturned calls from the cache push a fresh snapshot whenever a
 * changed key belongs to this list. Each snapshot maps a global id to a JsResult copy, or to EMPTY
 * for a song with no state, and goes out through the callback captured at registration.
 */
package com.miui.player.hybrid.feature;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.miui.player.content.GlobalIds;
import com.miui.player.content.cache.FileStatus;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.util.StorageConfig;
import com.miui.player.view.core.HybridFragmentLayout;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsFeature(
        APILevel = 2,
        mode = 4
)
public final class RegisterDownloadStateObserver extends AbsRegisterFeature {
    /**
     * Placeholder for a song whose state is 0. It is sent only on change notifications, so the
     * page can clear that song.
     */
    private static final Object EMPTY = new Object();

    /**
     * The loop reuses one JsResult for all songs. Copying keeps each map entry from pointing to
     * the object that later iterations overwrite.
     */
    private static JsResult getCopy(JsResult src) {
        JsResult target = new JsResult();
        target.state = src.state;
        target.progress = src.progress;
        target.bitrate = src.bitrate;
        return target;
    }

    /**
     * State 0 is what the loop sets when the cache has no entry for the key.
     */
    private static boolean needNotify(JsResult result) {
        return result.state != 0;
    }

    @Override
    protected void register(Request request,
                            HybridFragmentLayout layout,
                            View view) {
        layout.addDownloadProgressObserver(key(request), view, new MyObserver(request));
    }

    static final class MyObserver implements FileStatusCache.FileStatesObserver {
        /**
         * Maps global id to cache key. ArrayMap put replaces, so a global id listed twice keeps
         * the key of its last entry.
         */
        private final Map<String, String> mSongStatusKeyMap = new ArrayMap<>();
        private final Callback mCallback;
        private final String mParams;

        MyObserver(Request request) {
            mCallback = request.getCallback();
            mParams = request.getRawParams();

            JsArgs args = JSON.parseObject(mParams, JsArgs.class);
            // list is itself a JSON array string nested inside the params, parsed here into
            // SongInfo objects.
            List<SongInfo> infos = JSON.parseArray(args.list, SongInfo.class);
            if (infos == null || infos.isEmpty()) {
                return;
            }

            for(SongInfo info : infos) {
                // A song without a global id can't be reported, so it is skipped.
                if (TextUtils.isEmpty(info.global_id)) {
                    continue;
                }
                String key;
                // source 1: the song is a local file, keyed by its path
                if (GlobalIds.getSource(info.global_id) == 1) {
                    key = FileStatusCache.getFileKey(info._data);
                } else {
                    // Songs from other sources are matched by the file name built from title,
                    // artist and album, so two songs with the same three fields share one key.
                    key = StorageConfig.getSongFileName(info.name, info.artist_name, info.album_name);
                }
                mSongStatusKeyMap.put(info.global_id, key);
            }

            if (!mSongStatusKeyMap.isEmpty()) {
                // Initial push with isBind=true: only songs that already have a nonzero state are
                // sent, and nothing at all if none do.
                onProgressInfoReturned(null, true);
            }
        }

        @Override
        public void onProgressInfoReturned(Set<String> changed, FileStatusCache.DownloadManagerStatus statue) {
            onProgressInfoReturned(changed, false);
        }

        private void onProgressInfoReturned(Set<String> changed, boolean isBind) {
            // A change notification is ignored unless at least one changed key belongs to this
            // list. A null set is ignored too, except on the initial bind.
            if ((changed == null || Collections.disjoint(changed, mSongStatusKeyMap.values()))
                    && !isBind) {
                return;
            }

            Map<String, Object> map = new ArrayMap<>();
            FileStatusCache cache = FileStatusCache.instance();
            JsResult result = new JsResult();
            // Every song is reported, not just the changed ones. Example: song A has state 2 and
            // progress 40, and song B has no cache entry. On bind the map is {A: {2, 40,
            // bitrate}}. After a change touching B it is {A: copy, B: EMPTY}.
            for (Map.Entry<String, String> entry : mSongStatusKeyMap.entrySet()) {
                String key = entry.getValue();
                FileStatus status = cache.get(key);
                if (status == null) {
                    // Only state is reset here, so progress and bitrate may still hold the
                    // previous song's values. This is harmless because a state of 0 is never
                    // copied.
                    result.state = 0;
                } else {
                    result.state = status.getStatus();
                    result.progress = status.getProgress();
                    result.bitrate = status.getBitrate();
                }
                if (needNotify(result)) {
                    map.put(entry.getKey(), getCopy(result));
                } else if (!isBind) {
                    map.put(entry.getKey(), EMPTY);
                }
            }
            if (!map.isEmpty()) {
                notifyChanged(mCallback, mParams, RegisterDownloadStateObserver.class, true, map);
            } else {
                MusicLog.i("AbsHybridFeature", "no need notify, first=" + isBind);
            }
        }
    }

    @JsFeatureType
    static final class JsResult {
        public int state;
        public int progress;
        public int bitrate;
    }

    @JsFeatureType
    static final class JsArgs {
        /**
         * A JSON array string of SongInfo objects, not a nested array.
         */
        public String list;
    }

    @JsFeatureType
    static final class SongInfo {
        public String name;
        public String artist_name;
        public String album_name;
        public String global_id;
        public String _data;
    }
}
