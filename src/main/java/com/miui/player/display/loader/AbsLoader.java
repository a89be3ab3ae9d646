package com.miui.player.display.loader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the id and the listeners shared by all display loaders. Subclasses do the loading and
 * report through notifyData and notifyStateChanged.
 */
public abstract class AbsLoader<D> implements Loader<D> {
    private final String mId;

    /**
     * A listener may remove itself while being notified, so the list is iterated on a snapshot.
     */
    private final List<LoaderCallbacks<D>> mListeners = new CopyOnWriteArrayList<>();

    protected AbsLoader(String id) {
        mId = id;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void addListener(LoaderCallbacks<D> callbacks) {
        if (!mListeners.contains(callbacks)) {
            mListeners.add(callbacks);
        }
    }

    @Override
    public void removeListener(LoaderCallbacks<D> callbacks) {
        mListeners.remove(callbacks);
    }

    protected void notifyData(D data, int total, int percent) {
        for (LoaderCallbacks<D> callbacks : mListeners) {
            callbacks.onLoadData(this, data, total, percent);
        }
    }

    protected void notifyStateChanged() {
        for (LoaderCallbacks<D> callbacks : mListeners) {
            callbacks.onLoadStateChanged(this);
        }
    }
}
