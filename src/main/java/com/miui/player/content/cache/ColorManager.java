/*
 * Singleton that finds the primary colour for an image URL, keeps results in memory and also saves
 * them to the PrimaryColor table. The first request starts a background load of every stored
 * colour, and requests that arrive before it ends are parked per URL and replayed once it
 * finishes. After that, a cached colour is returned at once; a miss starts one Volley ColorRequest
 * per URL, and every listener asking for that URL joins it until the response or error notifies
 * them all. The maps are unsynchronised ArrayMaps, so getImageColor and the callbacks that touch
 * them need to run on one thread.
 */
package com.miui.player.content.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.ArrayMap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.MusicStore;
import com.miui.player.util.volley.ColorRequest;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ColorManager {
    private static final String TAG = "ColorManager";

    private static final ColorManager INSTANCE = new ColorManager();

    public static final int DEFAULT_ERROR_COLOR = 0;
    private static final int CACHE_STATE_INVALID = 0;
    private static final int CACHE_STATE_INITIALIZING = 1;
    private static final int CACHE_STATE_HAS_INITIALIZED = 2;

    /**
     * URL to colour, filled from the database and from finished requests; it also holds
     * DEFAULT_ERROR_COLOR for URLs whose failure was cached.
     */
    private final Map<String, Integer> mColorCacheMap;
    /**
     * Listeners parked per URL until the initial database load finishes.
     */
    private final Map<String, Set<ColorListenerImpl>> mWaitingListenerMap;
    /**
     * In-flight requests per URL; while a key is present, a ColorRequest for it is outstanding, so
     * new listeners join the set instead of starting another request.
     */
    private final Map<String, Set<ColorListenerImpl>> mRequestListenerMap;

    /**
     * Moves only forward, INVALID to INITIALIZING to HAS_INITIALIZED, so the database load runs
     * once per process.
     */
    private int mCacheState;

    private ColorManager() {
        mColorCacheMap = new ArrayMap<>();
        mWaitingListenerMap = new ArrayMap<>();
        mRequestListenerMap = new ArrayMap<>();
        mCacheState = CACHE_STATE_INVALID;
    }

    public static ColorManager instance() {
        return INSTANCE;
    }

    public void getImageColor(final String url, final ColorListenerImpl listener) {
        if (mCacheState != CACHE_STATE_HAS_INITIALIZED) {
            initColorCacheAsync(url, listener);
        } else {
            getColorInternal(url, listener);
        }
    }

    /**
     * Because listener sets are HashSets, registering the same listener twice for one URL gets it
     * notified once.
     */
    private void getColorInternal(final String url, final ColorListenerImpl listener) {
        Integer cacheColor = mColorCacheMap.get(url);
        if (cacheColor != null) {
            listener.onColor(url, cacheColor);
            return;
        }

        Set<ColorListenerImpl> listeners = mRequestListenerMap.get(url);
        if (listeners != null) {
            listeners.add(listener);
            return;
        }

        listeners = new HashSet<>();
        listeners.add(listener);
        mRequestListenerMap.put(url, listeners);

        ColorRequest request = new ColorRequest(ApplicationHelper.instance().getContext(), url,
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer color) {
                        onColorInternal(url, color);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // The listener that started the request decides for every listener waiting
                        // on that URL. Caching stores 0 in memory and in the database, so the URL
                        // is not fetched again; otherwise all listeners get 0, the entry is
                        // dropped, and a later call will try again.
                        if (listener.isErrorToCache()) {
                            onColorInternal(url, DEFAULT_ERROR_COLOR);
                        } else {
                            notifyListener(url, DEFAULT_ERROR_COLOR);
                        }
                    }
                });
        VolleyHelper.get().add(request);
    }

    /**
     * The cache is filled before listeners run, so a listener that asks again for the same URL
     * gets a cache hit; the database write happens afterwards in the background.
     */
    private void onColorInternal(String url, Integer color) {
        mColorCacheMap.put(url, color);
        notifyListener(url, color);
        insertDb(url, color);
    }

    /**
     * Every listener gathered for the URL gets the same colour, and the entry is removed so the
     * next miss starts a new request.
     */
    private void notifyListener(String url, Integer color) {
        ColorListener current;
        Set<ColorListenerImpl> listeners = mRequestListenerMap.get(url);
        for (Iterator<ColorListenerImpl> iterator = listeners.iterator(); iterator.hasNext();) {
            current = iterator.next();
            current.onColor(url, color);
        }
        mRequestListenerMap.remove(url);
    }

    /**
     * Adds one row for each resolved URL, off the calling thread.
     */
    private void insertDb(final String url, final int color) {
        new AsyncTaskExecutor.LightAsyncTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void param) {
                ContentValues values = new ContentValues();
                values.put("image_url", url);
                values.put("primary_color", Integer.valueOf(color));
                SqlUtils.insert(ApplicationHelper.instance().getContext(), MusicStore.PrimaryColor.URI, values);
                return null;
            }
        }.execute();
    }

    private void initColorCacheAsync(final String url, final ColorListenerImpl listener) {
        Set<ColorListenerImpl> listeners = mWaitingListenerMap.get(url);
        if (listeners == null) {
            listeners = new HashSet<>();
            mWaitingListenerMap.put(url, listeners);
        }
        listeners.add(listener);

        // Only the first call in the INVALID state starts the load; calls during INITIALIZING just
        // park their listener above.
        if (mCacheState == CACHE_STATE_INVALID) {
            mCacheState = CACHE_STATE_INITIALIZING;
            new AsyncTaskExecutor.LightAsyncTask<Void, ArrayMap<String, Integer>>() {

                @Override
                protected ArrayMap<String, Integer> doInBackground(Void param) {
                    return initColorCache();
                }

                @Override
                protected void onPostExecute(ArrayMap<String, Integer> map) {
                    super.onPostExecute(map);

                    // Stored colours are merged in and the state is set before the replay, so each
                    // parked listener passes through getColorInternal and either hits the cache or
                    // starts a request.
                    mColorCacheMap.putAll(map);

                    mCacheState = CACHE_STATE_HAS_INITIALIZED;

                    Map.Entry<String, Set<ColorListenerImpl>> entry;
                    String key;
                    Set<ColorListenerImpl> value;
                    for (Iterator<Map.Entry<String, Set<ColorListenerImpl>>> iterator = mWaitingListenerMap.entrySet().iterator();
                            iterator.hasNext();) {
                        entry = iterator.next();
                        key = entry.getKey();
                        value = entry.getValue();
                        for (Iterator<ColorListenerImpl> it = value.iterator(); it.hasNext();) {
                            getColorInternal(key, it.next());
                        }
                    }
                    // Cleared after the replay, because replayed calls no longer add to this map
                    // once the state is HAS_INITIALIZED.
                    mWaitingListenerMap.clear();
                }
            }.execute();
        }
    }

    /**
     * Runs in the background. If the cursor is null the map is empty, yet the state still becomes
     * initialized. When a URL appears in several rows, the last row read wins.
     */
    private ArrayMap<String, Integer> initColorCache() {
        ArrayMap<String, Integer> colorCacheMap = new ArrayMap<>();

        Cursor colorCursor = SqlUtils.query(ApplicationHelper.instance().getContext(), MusicStore.PrimaryColor.URI,
                new String[]{"image_url", "primary_color"},
                null, null, null);
        if (colorCursor != null) {
            try {
                int imageUrlColumn = colorCursor.getColumnIndexOrThrow("image_url");
                int mainColorColumn = colorCursor.getColumnIndexOrThrow("primary_color");
                while (colorCursor.moveToNext()) {
                    int color = colorCursor.getInt(mainColorColumn);
                    colorCacheMap.put(colorCursor.getString(imageUrlColumn), color);
                }
            } finally {
                colorCursor.close();
            }
        }

        return colorCacheMap;
    }

    public interface ColorListener {

        void onColor(String imageUrl, int primaryColor);

        boolean isErrorToCache();
    }

    /**
     * Defaults to caching failures as colour 0, so subclasses only need onColor.
     */
    public static abstract class ColorListenerImpl implements ColorListener {

        @Override
        public boolean isErrorToCache() {
            return true;
        }
    }
}
