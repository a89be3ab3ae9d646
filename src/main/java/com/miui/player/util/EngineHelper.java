/*
 * Lazily builds one process-wide MusicEngine and the Volley RequestQueue it uses. The first get
 * call creates the engine with a provider. The engine asks that provider for the queue, which
 * getQueue builds on demand with a disk cache and local request handlers and then starts. Both
 * static methods are synchronized on the class, so the engine and the queue are each created at
 * most once.
 */
package com.miui.player.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.google.common.collect.Lists;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.util.volley.LocalFileHandler;
import com.miui.player.util.volley.LocalResourceHandler;
import com.miui.player.util.volley.PlaylistIconHandler;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.MusicEngine;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.volleywrapper.CompositeRequestHandler;
import com.xiaomi.music.volleywrapper.RequestHandler;
import com.xiaomi.music.volleywrapper.RequestQueues;

import java.io.File;
import java.util.List;

public class EngineHelper {
    private static MusicEngine sEngine;
    private static RequestQueue sQueue;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes of disk cache for the queue.
     */
    private static int CACHE_SIZE = 5 * 1024 * 1024;

    private static synchronized RequestQueue getQueue() {
        if (sQueue == null) {
            final Context context = ApplicationHelper.instance().getContext();
            File file = VolleyHelper.getCurrentCacheFile(context, "volley_online_engine");

            List<RequestHandler> handlers = Lists.newArrayList();
            handlers.add(LocalResourceHandler.get());
            handlers.add(LocalFileHandler.get());
            handlers.add(PlaylistIconHandler.get());

            CompositeRequestHandler handler = new CompositeRequestHandler(handlers);

            sQueue = RequestQueues.newRequstQueue(context, file, CACHE_SIZE, handler, VolleyHelper.URL_REWRITER);
            // The queue is started once, right after creation; later calls return the already
            // running queue.
            sQueue.start();
        }

        return sQueue;
    }

    public synchronized static MusicEngine get(final Context context) {
        if (sEngine == null) {
            sEngine = MusicEngine.get(new MusicEngine.EngineProvider() {
                @Override
                public RequestQueue getRequestQueue() {
                    return getQueue();
                }

                @Override
                public Context getContext() {
                    // Only the context from the first get call is captured; contexts passed later
                    // are ignored because the engine already exists.
                    return context.getApplicationContext();
                }

                @Override
                public boolean isSupportOnline() {
                    return RegionUtil.isFeatureEnable();
                }
            });
        }

        return sEngine;
    }
}
