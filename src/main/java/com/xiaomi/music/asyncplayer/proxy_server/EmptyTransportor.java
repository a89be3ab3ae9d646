package com.xiaomi.music.asyncplayer.proxy_server;

import java.io.OutputStream;

/**
 * Answers a request that carries no RequestInfo: writes nothing, so the client sees the connection
 * close, and has no request info to release.
 */
final class EmptyTransportor implements Transportor {

    @Override
    public RequestInfo getRequestInfo() {
        return null;
    }

    @Override
    public int writeHeaders(OutputStream out) {
        return 0;
    }

    @Override
    public long writeBody(OutputStream out) {
        return 0;
    }

    @Override
    public void finish() {
    }

    @Override
    public void close() {
    }
}
