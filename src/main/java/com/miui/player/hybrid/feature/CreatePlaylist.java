/*
 * Validates a playlist name and type sent from JS and creates the playlist through
 * PlaylistManager. When a songs JSON string is supplied and creation returned a positive id, it
 * adds those songs too. The result carries the id that creation returned and how many songs were
 * inserted.
 */
package com.miui.player.hybrid.feature;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.miui.player.content.MusicStore;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.content.toolbox.PlaylistManager;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;

import java.util.List;

/**
 * Creates a local or online playlist and optionally fills it with the given songs.
 */
@JsFeature(APILevel = 1, mode = 1)
public final class CreatePlaylist extends AbsHybridFeature {

    @JsFeatureType
    static final class JsArgs {
        public String name;
        public int type;
        public String listGlobalId; // song list global id.
        /**
         * A JSON array held as a string, parsed separately into Song objects.
         */
        public String songs;
        public String iconUrl;
        public String descript;
    }

    @JsFeatureType
    static final class JsResult {
        public long playlistId;
        public int insertCount;
    }

    @Override
    protected Response invokeSync(final Request request) {
        final FragmentActivity activity = request.getNativeInterface().getActivity();
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        // Accepts type 0 or any type MusicStore.Playlists.isOnlineType accepts. An empty name or
        // any other type returns error 10002 with the raw params.
        if (!TextUtils.isEmpty(args.name)
                && (MusicStore.Playlists.isOnlineType(args.type) || args.type == 0)) {
            return success(doCreatePlaylist(activity, args));
        }
        return response(10002, "params=" + request.getRawParams());
    }

    JsResult doCreatePlaylist(Context context, JsArgs args) {
        // A non-positive id is passed through unchanged. The response is still success, with
        // insertCount 0.
        long playlistId = PlaylistManager.newPlaylist(context, args.name, args.type, args.listGlobalId, args.descript, args.iconUrl, true);
        int insertCount = 0;
        if (playlistId > 0 && !TextUtils.isEmpty(args.songs)) {
            List<Song> songList = JSON.parseArray(args.songs, Song.class);
            // The parsed songs go through AudioTableManager.fillAndSort before insertion, and the
            // count returned by addIdsToPlaylist becomes insertCount.
            insertCount = PlaylistManager.addIdsToPlaylist(context, playlistId, AudioTableManager.fillAndSort(songList), true, null);
        }
        JsResult result = new JsResult();
        result.playlistId = playlistId;
        result.insertCount = insertCount;
        return result;
    }
}
