/*
 * Static factories for ExoPlayer players and media sources. A player can be built with library
 * defaults, or with custom minimum and maximum buffer durations and a chosen looper. Audio sources
 * are progressive extractor sources with constant-bitrate seeking enabled. HLS video sources read
 * through one process-wide LRU disk cache. Every data source factory shares a user agent that is
 * computed once and reused.
 */
package com.xiaomi.music.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

/**
 * 工具库管理
 *
 */
public class ExoPlayerHelper {
    /**
     * Passed to Util.getUserAgent, which combines it with the app version name, the Android
     * release and the ExoPlayer library version.
     */
    private static final String APPLICATION_NAME = "MiMusic-global";

    private static String sUserAgent;
    private static final Object LOCK_USER_AGENT = new Object();

    public static SimpleExoPlayer newSimpleExoPlayer(Context context) {
        return ExoPlayerFactory.newSimpleInstance(context);
    }


    /**
     * Only the minimum and maximum buffered durations are customised; the thresholds for starting
     * and resuming playback keep the library defaults. The looper is the one the player uses for
     * its callbacks.
     */
    public static SimpleExoPlayer newSimpleExoPlayer(Context context,
                                                     int minBufferMs,
                                                     int maxBufferMs,
                                                     Looper looper) {
        int bufferForPlaybackMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        int bufferForPlaybackAfterRebufferMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // The builder checks that maxBufferMs is not below minBufferMs and that minBufferMs is not
        // below either playback threshold, and it throws when a check fails.
        builder.setBufferDurationsMs(minBufferMs,
                maxBufferMs,
                bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs);

        DefaultLoadControl loadControl = builder.createDefaultLoadControl();

        RenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        TrackSelector trackSelector = new DefaultTrackSelector();

        return ExoPlayerFactory.newSimpleInstance(context, renderersFactory, trackSelector,
                loadControl,null,looper);
    }

    public static MediaSource newAudioMediaSource(Context context, Uri uri) {
        ExtractorMediaSource.Factory factory = new ExtractorMediaSource.Factory(
                buildDefaultDataSourceFactory(context));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Lets seeking work in constant-bitrate streams that have no seek index, such as MP3 files
        // without a seek header, by estimating the byte offset from the bitrate.
        extractorsFactory.setConstantBitrateSeekingEnabled(true);
        factory.setExtractorsFactory(extractorsFactory);
        return factory.createMediaSource(uri);
    }

    public static MediaSource newVideoHlsMediaSource(Context context, Uri uri) {
        DataSource.Factory sourceFactory = buildDefaultDataSourceFactory(context);
        // On a cache read or write error, FLAG_IGNORE_CACHE_ON_ERROR makes the source skip the
        // cache and read directly from the network source.
        DataSource.Factory dataSourceFactory= new CacheDataSourceFactory(CacheHelper.getVideoCache(context)
                , sourceFactory, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
        return factory.createMediaSource(uri);
    }

    private static DataSource.Factory buildDefaultDataSourceFactory(Context context) {
        // Double-checked so that only the first caller pays for building the user agent string
        // under the lock.
        if (sUserAgent == null) {
            synchronized (LOCK_USER_AGENT) {
                if (sUserAgent == null) {
                    sUserAgent = Util.getUserAgent(context, APPLICATION_NAME);
                }
            }
        }

        return new DefaultDataSourceFactory(context, sUserAgent);
    }


    private static class CacheHelper {
        /**
         * Volatile so that the unlocked null check in getVideoCache sees a fully constructed cache
         * published by another thread.
         */
        private static volatile Cache sCache;

        private static final String CACHE_NAME = "exo_cache";
        private static final Object LOCK_CACHE = new Object();
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes; the LRU evictor removes the least recently used
         * cached spans once the total exceeds this.
         */
        private static final long MAX_CACHE_SIZE = 100 * 1024 * 1024;

        private static Cache getVideoCache(Context context) {
            if (sCache == null) {
                synchronized (LOCK_CACHE) {
                    if (sCache == null) {
                        // getExternalCacheDir returns null when external storage is unavailable,
                        // and a File with a null parent is just the relative path named by
                        // CACHE_NAME.
                        File cacheDir = new File(context.getExternalCacheDir(), CACHE_NAME);
                        sCache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(MAX_CACHE_SIZE));
                    }
                }
            }
            return sCache;
        }
    }
}
