/*
 * Video card that answers the similar-video event by swapping in the chosen video in place. It
 * resets the current player, shows and loads the new video, then points the attached loader at
 * that video's similar-list URL. Any other event goes to BaseVideoCard.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.google.android.exoplayer2.Player;
import com.xiaomi.music.online.model.Video;

public class VideoCard extends BaseVideoCard {
    public VideoCard(Context context) {
        this(context, null);
    }

    public VideoCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean handle(String event, Object object) {
        if ("dispatched_event_similar_video".equals(event)) {
            Player playbackControl = mPlayView.getPlayer();
            if (playbackControl != null) {
                // stop(true) also resets the player, so the old video's playback is dropped before
                // the new one loads.
                playbackControl.stop(true);
            }

            mVideo = (Video) object;
            refreshUI();
            loadData();
            if (mLoaderContainer != null) {
                // For id 42 the path becomes /video/42/similar with content_id=42, so the id
                // appears both as a path segment and as a query value.
                Uri uri = new Uri.Builder().scheme("miui-music")
                        .authority("display").appendPath("video")
                        .appendPath(mVideo.id).appendPath("similar")
                        .appendQueryParameter("content_id", mVideo.id)
                        .appendQueryParameter("images", "254x142,700x394")
                        .build();
                // next_url is set together with changeUrl so the container's item carries the same
                // URL it now loads from.
                mLoaderContainer.getDisplayItem().next_url = uri.toString();
                mLoaderContainer.changeUrl(uri.toString());
            }
            return true;
        }
        return super.handle(event, object);
    }
}
