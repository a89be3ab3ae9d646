package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.net.Uri;

/**
 * Turns fetched data into T, from the bytes of a response or from the uri that a local handler
 * answered with.
 */
public interface Transformation<T> {

    T transformFromBytes(Context context, byte[] data);

    T transformFromUri(Context context, Uri uri);

    /**
     * Tells transformations apart in memory-cache keys.
     */
    String getIdentify();
}
