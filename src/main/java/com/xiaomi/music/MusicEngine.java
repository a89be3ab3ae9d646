/*
 * A process-wide singleton whose getters build each engine lazily under the instance lock, so
 * concurrent callers share one engine of each kind. The online engine needs the list engine
 * created first, and its implementation is picked by a factory registered on a PluginConnector
 * that checks the feature region.
 */
package com.xiaomi.music;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.xiaomi.music.hungama.HungamaOnlineEngine;
import com.xiaomi.music.online.OnlineEngine;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.impl.OnlineEngineMock;
import com.xiaomi.music.payment.PaymentEngine;
import com.xiaomi.music.plugin.PluginComponent;
import com.xiaomi.music.plugin.PluginConnector;
import com.xiaomi.music.util.RegionUtil;

/**
 * The process's music back-end: creates the online, online-list and payment engines through their
 * Holders, each the first time it is asked for, and hands them out.
 */
public final class MusicEngine {
    /**
     * Key under which the online engine's factory is registered with the connector.
     */
    private static final String ONLINE_ENGINE = "online_engine";

    /**
     * What the engines need from the app.
     */
    public interface EngineProvider {
        Context getContext();

        RequestQueue getRequestQueue();

        boolean isSupportOnline();
    }

    private static MusicEngine sInstance;

    private final EngineProvider mProvider;
    private OnlineListEngine mOnlineListEngine;
    private OnlineEngine mOnlineEngine;
    private PaymentEngine mPaymentEngine;

    private MusicEngine(EngineProvider provider) {
        mProvider = provider;
    }

    /**
     * The first call's provider serves the whole process.
     */
    public static synchronized MusicEngine get(EngineProvider provider) {
        if (sInstance == null) {
            sInstance = new MusicEngine(provider);
        }
        return sInstance;
    }

    public synchronized OnlineListEngine getOnlineListEngine() {
        if (mOnlineListEngine == null) {
            final EngineProvider provider = mProvider;
            // The checker asks the provider on every query, so online support is not fixed when
            // the engine is built.
            mOnlineListEngine = OnlineListEngine.Holder.init(provider.getContext(),
                    new OnlineListEngine.OnlineChecker() {
                        @Override
                        public boolean isSupportOnline() {
                            return provider.isSupportOnline();
                        }
                    }, provider.getRequestQueue());
        }
        return mOnlineListEngine;
    }

    public synchronized OnlineEngine getOnlineEngine() {
        if (mOnlineEngine == null) {
            // The region's online engine looks the list engine up through its Holder.
            getOnlineListEngine();
            // Captured once here, so the factory uses the queue from the first request of the
            // online engine.
            final RequestQueue queue = mProvider.getRequestQueue();
            PluginConnector connector = new PluginConnector();
            connector.register(ONLINE_ENGINE, new PluginConnector.Factory() {
                @Override
                public PluginComponent create(Object arg) {
                    // Decided each time the connector calls create: India gets HungamaOnlineEngine
                    // on that queue, any other region gets OnlineEngineMock.
                    if (RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
                        return new HungamaOnlineEngine(queue);
                    }
                    return new OnlineEngineMock();
                }
            });
            mOnlineEngine = OnlineEngine.Holder.init(mProvider.getContext(), connector,
                    new OnlineEngine.ConstructortArgument(null));
        }
        return mOnlineEngine;
    }

    public synchronized PaymentEngine getPaymentEngine() {
        if (mPaymentEngine == null) {
            // Built with the provider's context and queue on the first request, then reused.
            mPaymentEngine = PaymentEngine.Holder.init(mProvider.getContext(),
                    mProvider.getRequestQueue());
        }
        return mPaymentEngine;
    }
}
