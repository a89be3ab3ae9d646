/*
 * Checks that MusicEngine, built from an EngineProvider, creates its engines on demand and hands
 * out the same instances as each engine's Holder. With isSupportOnline false every engine is the
 * mock one, and the provider counts request-queue calls to show none is asked for when the engine
 * is built.
 */
package com.xiaomi.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.xiaomi.music.online.OnlineEngine;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.impl.OnlineEngineMock;
import com.xiaomi.music.online.impl.OnlineListEngineMock;
import com.xiaomi.music.payment.PaymentEngine;
import com.xiaomi.music.payment.impl.PaymentEngineMock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicEngineTest {

    @Test
    public void enginesAreMadeOnDemandByRegionAndSharedThroughTheirHolders() {
        // Counts getRequestQueue calls; still 0 right after MusicEngine.get, so building the
        // engine does not ask for the queue.
        final int[] queueRequests = {0};
        MusicEngine engine = MusicEngine.get(new MusicEngine.EngineProvider() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public RequestQueue getRequestQueue() {
                queueRequests[0]++;
                return null;
            }

            @Override
            public boolean isSupportOnline() {
                return false;
            }
        });
        assertEquals(0, queueRequests[0]);

        // outside the online region every engine is the offline one
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(engine.getOnlineEngine() instanceof OnlineEngineMock);
        assertTrue(engine.getOnlineListEngine() instanceof OnlineListEngineMock);
        assertTrue(engine.getPaymentEngine() instanceof PaymentEngineMock);
        // Each Holder returns the very instance MusicEngine gave, so both routes share one object.
        assertSame(engine.getOnlineEngine(), OnlineEngine.Holder.get(context));
        assertSame(engine.getOnlineListEngine(), OnlineListEngine.Holder.get(context));
        assertSame(engine.getPaymentEngine(), PaymentEngine.Holder.get(context));
        // A later get returns the first instance even when passed null.
        assertSame(engine, MusicEngine.get(null));
    }
}
