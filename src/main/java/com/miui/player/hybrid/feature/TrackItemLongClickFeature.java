/*
 * Shows the long-press dialog for a song item on a page. The queue context comes from the optional
 * ref JSON. The song comes from the JSON the page sends when both the source and the queue type
 * are online, and otherwise from a local audio query by global id. With a song, the dialog opens
 * and the call succeeds; without one, the raw params are logged and bad params is returned.
 */
package com.miui.player.hybrid.feature;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.miui.player.content.Filter;
import com.miui.player.content.MusicStore;
import com.miui.player.content.Sources;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ActionHelper;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;

import java.util.List;

/**
 * 处理显示歌曲列表Item项的长按事件.
 */
@JsFeature(
        APILevel = 1,
        mode = 1
)
public final class TrackItemLongClickFeature extends AbsHybridFeature {
    static final String TAG = "TrackItemLongClickFeature";

    @Override
    protected Response invokeSync(Request request) {
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        QueueDetail detail;
        // Without ref an empty QueueDetail is used, so the online check below sees its default
        // type.
        if (args.ref != null) {
            detail = JSON.parseObject(args.ref, QueueDetail.class);
        } else {
            detail = new QueueDetail();
            MusicLog.i(TAG, "create a invalid QueueDetail");
        }

        Song song = null;
        // Both conditions are needed before the page's song JSON is used. An online source in a
        // queue that isn't online goes to the local lookup instead.
        if (Sources.isOnline(args.source)
                && MusicStore.Playlists.isOnlineType(detail.type)) {
            song = JSON.parseObject(args.song, Song.class);
        } else {
            String globalId = args.globalId;
            if (!TextUtils.isEmpty(globalId)) {
                Filter filter = new Filter();
                filter.setSelection("global_id=?");
                filter.setSelectionArgs(new String[]{globalId});
                // Example: globalId x gives the query global_id=? with argument x over the audio
                // table. If several rows match, the first one is used.
                Result<List<Song>> result = SongQuery.query(SongQuery.URI_AUDIOS, filter);
                if (result != null && result.mData != null && !result.mData.isEmpty()) {
                    song = result.mData.get(0);
                }
            }
        }
        if (song != null) {
            FragmentActivity activity = request.getNativeInterface().getActivity();
            ActionHelper.showTrackItemLongClickDialog(activity, song, detail);
            return RESPONSE_SUCCESS;
        }
        MusicLog.i(TAG, "bad params:" + request.getRawParams());
        // Also reached when globalId is empty or when the song JSON parses to null.
        return RESPONSE_BAD_PARAMS;
    }

    @JsFeatureType
    static final class JsArgs {
        public String globalId;
        public String ref;
        public String song;
        public int source;
    }
}
