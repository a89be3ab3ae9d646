package com.xiaomi.music.asyncplayer.proxy_server;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 传输器, 负责往 {@link OutputStream} 写入数据. 其输出的内容通常都是一个标准的 HTTP 返回
 * 
 *
 */
public interface Transportor extends Closeable {

    /**
     * @return null if nobody care about this transportor
     */
    RequestInfo getRequestInfo();

    /**
     * 将 HTTP Headers 写入 <code>outputStream</code>
     * 
     * @throws IOException
     */
    int writeHeaders(OutputStream outputStream) throws IOException;

    /**
     * 将 HTTP Body 数据写入 <code>outputStream</code>
     * 
     * @return number of bytes transfered
     * @throws IOException
     */
    long writeBody(OutputStream outputStream) throws IOException;

    /**
     * 仅仅标记传输器已经工作完毕
     */
    void finish();

    /**
     * 关闭传输器
     */
    @Override
    public void close();

}
