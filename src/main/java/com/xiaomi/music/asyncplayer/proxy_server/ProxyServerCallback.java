/*
 * Hooks the proxy calls out to: cache and copy names for a request, track events (RemoteReader
 * sends one when a stream fails), and the end of a transfer with its cached file.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MusicTrackEvent;

import java.io.File;

public interface ProxyServerCallback {

    String getCacheName(RequestInfo requestInfo);

    String getCopyPath(RequestInfo requestInfo);

    void sendTrackEvent(MusicTrackEvent event);

    void onTransportCompletion(RequestInfo requestInfo, boolean succeeded, File cachedFile);
}
