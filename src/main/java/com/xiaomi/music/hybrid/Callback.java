package com.xiaomi.music.hybrid;

/**
 * Carries a feature's answers to the page that called it, once or more, from any thread.
 */
public interface Callback {
    void callback(Response response);
}
