/*
 * A Transportor that answers with a bare 200 status line and an empty header block, writes no body
 * and has no RequestInfo. Its close and finish methods do nothing.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

final class PingTransportor implements Transportor {
    /**
     * Encoded once in the static block. writeHeaders reports its length as the number of bytes
     * written.
     */
    private static byte[] SUCCESS_HEADER;
    static {
        try {
            SUCCESS_HEADER = "HTTP/1.1 200 OK\r\n\r\n".getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void finish() {
    }

    @Override
    public RequestInfo getRequestInfo() {
        return null;
    }

    @Override
    public int writeHeaders(OutputStream out) throws IOException {
        out.write(SUCCESS_HEADER);
        return SUCCESS_HEADER.length;
    }

    @Override
    public long writeBody(OutputStream out) {
        return 0;
    }
}
