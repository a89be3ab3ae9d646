// Stand-in for ExoPlayerFactory, which the ExoPlayer 2.9/2.10 API the code was written for had
// and the served 2.14.2 no longer has. Builds the player with 2.14.2's SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    /** A player with the default parts, on the current thread's looper (or the main one). */
    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }

    /**
     * In 2.14.2 a DRM session manager belongs to the media sources, not the player; the one caller
     * passes null.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl, DrmSessionManager drmSessionManager,
            Looper looper) {
        return new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setLooper(looper)
                .build();
    }
}
