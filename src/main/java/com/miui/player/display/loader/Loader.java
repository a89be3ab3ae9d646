/*
 * Contract shared by the display loaders: lifecycle calls, a load state, paging through loadMore,
 * and listeners told about data and state changes.
 */
package com.miui.player.display.loader;

/**
 * The base interface of loader contains most basic loader operations
 */
public interface Loader<D> {

    public static final int STATE_LOAD_IDLE = 0;
    public static final int STATE_LOAD_IN_PROCESS = 1;
    /**
     * AutomaticLoader treats pending as the cue to call loadMore and shows it to callers as
     * in-process.
     */
    public static final int STATE_LOAD_PENDING = 2;
    public static final int STATE_LOAD_ERROR = 3;
    public static final int STATE_LOAD_COMPLETED = 4;

    public static final String TAG = "Loader";

    /**
     * DBLoader treats observer URIs whose authority contains this marker as local broadcast
     * actions rather than content URIs.
     */
    public static final String LOCAL_ONLINE_ALBUM_ACTION = "local_album_online_data";

    public interface LoaderCallbacks<D> {
        public void onLoadData(Loader<D> loader, D data, int total, int percent);

        public void onLoadStateChanged(Loader<D> loader);
    }

    public boolean isStarted();
    public int getState();
    public int getError();
    public String getId();

    public void start();
    public void stop();
    public void reset();
    public void markChanged();
	public void resetDirty();
    public void loadMore();
    public void changeUrl(String url);

    public void addListener(LoaderCallbacks<D> callbacks);
    public void removeListener(LoaderCallbacks<D> callbacks);
}
