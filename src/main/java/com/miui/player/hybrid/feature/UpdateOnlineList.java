/*
 * Asks for an online playlist to be refreshed in the background. The ref params must parse to a
 * QueueDetail of an online playlist type with a positive id, and the network must be active. Then
 * the update is started asynchronously and success is returned at once, before the update
 * finishes. Any other case returns 10002 with the raw params echoed in the message.
 */
package com.miui.player.hybrid.feature;

import android.support.v4.app.FragmentActivity;

import com.miui.player.content.MusicStore;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.service.QueueDetail;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.parser.JSON;

@JsFeature(
        APILevel = 1,
        mode = 1
)
public final class UpdateOnlineList extends AbsHybridFeature {

    @Override
    protected Response invokeSync(Request request) {
        final JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        if (args != null) {
            QueueDetail detail = JSON.parseObject(args.ref, QueueDetail.class);
            if (detail != null) {
                FragmentActivity activity = request.getNativeInterface().getActivity();
                if (MusicStore.Playlists.isOnlineType(detail.type) && NetworkUtil.isActive(activity)) {
                    long id = detail.getIdAsLong();
                    // An id of 0 or below is rejected with the same 10002.
                    if (id > 0) {
                        PlaylistManager.updateOnlinePlaylistAsync(activity, id);
                        return RESPONSE_SUCCESS;
                    }
                }
            }
        }
        return response(10002, "params:" + request.getRawParams());
    }

    @JsFeatureType
    static final class JsArgs {
        public String ref;
    }
}
