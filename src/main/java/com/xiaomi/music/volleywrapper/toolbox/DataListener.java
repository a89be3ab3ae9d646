package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.Response;

public interface DataListener<T> extends Response.ErrorListener {

    /**
     * @param immediate true when the data came from the memory cache during the get call
     */
    void onResponse(DataContainer<T> response, boolean immediate);
}
