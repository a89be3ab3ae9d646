package com.xiaomi.music.hybrid;

/**
 * A feature that a page's script calls by the name of its class.
 */
public interface HybridFeature {
    /**
     * The answer to a call without a callback; for a call with one, null, the answers going
     * through the request's callback.
     */
    Response invoke(Request request);
}
