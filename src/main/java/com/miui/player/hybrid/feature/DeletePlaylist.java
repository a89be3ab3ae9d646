/*
 * Deletes the playlist whose id JS supplies. It returns success only when
 * PlaylistManager.deletePlaylist returns a value above zero. Otherwise it logs a warning and
 * returns error 10002 echoing the raw params.
 */
package com.miui.player.hybrid.feature;

import com.miui.player.content.MusicStore;
import com.miui.player.content.toolbox.PlaylistManager;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;

/**
 * Deletes a user playlist; ids below 100 other than 97 are refused.
 */
@JsFeature(APILevel = 1, mode = 1)
public final class DeletePlaylist extends AbsHybridFeature {

    @JsFeatureType
    static final class JsArgs {
        public long playlistId;
    }

    @Override
    protected Response invokeSync(final Request request) {
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        if (args != null) {
            // Ids below 100 are refused unless they equal MusicStore.Playlists.ID_PRESET_MUSIC.
            // For example, 5 is logged and refused, while 150 goes on to deletion.
            if (!(args.playlistId >= 100
                    || args.playlistId == MusicStore.Playlists.ID_PRESET_MUSIC)) {
                MusicLog.w("AbsHybridFeature", "unremovable playlist id, id=" + args.playlistId);
            } else {
                if (PlaylistManager.deletePlaylist(request.getNativeInterface().getActivity(),
                        args.playlistId, 0) > 0) {
                    return RESPONSE_SUCCESS;
                } else {
                    MusicLog.w("AbsHybridFeature", "delete playlist failed");
                }
            }
        }
        // Reached for null args, refused ids and failed deletes alike.
        return response(10002, "params=" + request.getRawParams());
    }
}
