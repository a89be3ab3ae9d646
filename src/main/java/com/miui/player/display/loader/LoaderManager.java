/*
 * Keeps one loader per id for the life of the manager. obtain returns the cached loader or builds
 * a new one from the URL, and destroy resets every cached loader and empties the cache.
 */
package com.miui.player.display.loader;

import android.net.Uri;
import android.util.ArrayMap;

import com.miui.player.component.HybridUriParser;
import com.miui.player.display.loader.builder.LoaderDef;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.util.MusicLog;

import java.util.Map;

public class LoaderManager {
    static final String TAG = "LoaderManager";

    private final Map<String, Loader<DisplayItem>> mCache = new ArrayMap<String, Loader<DisplayItem>>();

    public Loader<DisplayItem> obtain(String id, String url, boolean automatic) {
        // On a cache hit, the url and automatic arguments are ignored and only resetDirty is
        // called on the cached loader.
        Loader<DisplayItem> loader = mCache.get(id);
        if (loader != null)
            loader.resetDirty();
        else {
            loader = create(id, url, automatic);
            // The key is the loader's own id, which an AutomaticLoader takes from the loader it
            // wraps.
            mCache.put(loader.getId(), loader);
        }
        MusicLog.d(TAG, String.format("id=%s, url=%s, loader=%s", id, url, loader.toString()));
        return loader;
    }

    public void destroy() {
        for (Loader<DisplayItem> loader : mCache.values()) {
            loader.reset();
            MusicLog.i(TAG, "loader=" + loader);
        }
        mCache.clear();
    }

    private static Loader<DisplayItem> create(String id, String url, boolean automatic) {
        Loader<DisplayItem> loader;
        Uri uri = HybridUriParser.getDisplayUriFromUrl(url);
        // A URI with no registered builder falls back to a VolleyLoader on the original url.
        LoaderDef.LoaderBuilder builder = LoaderDef.find(uri);
        if (builder != null)
            loader = builder.build(id, uri);
        else
            loader = new VolleyLoader(id, url);

        // The wrapper is what gets cached, so later hits for this id return the automatic version
        // too.
        if (automatic)
            return new AutomaticLoader<DisplayItem>(loader);
        else
            return loader;
    }
}
