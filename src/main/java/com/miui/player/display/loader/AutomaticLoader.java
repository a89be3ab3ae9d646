/*
 * Wraps another loader so that it pages by itself. It subscribes to the wrapped loader's callbacks
 * and passes its data and state changes on to its own listeners. Whenever the wrapped loader is
 * started and reports a pending state, it asks that loader for the next page at once. Callers see
 * pending as in-process, and a caller's loadMore reaches the wrapped loader only as a retry after
 * an error.
 */
package com.miui.player.display.loader;

import com.miui.player.util.QualityMonitor;
import com.xiaomi.music.util.MusicLog;

public final class AutomaticLoader<D> extends AbsLoader<D> implements Loader.LoaderCallbacks<D>, QualityMonitor.MonitorListener {
    private final Loader<D> mLoader;

    /*package*/ AutomaticLoader(Loader<D> loader) {
        super(loader.getId());
        mLoader = loader;
        // Registering here is what routes the wrapped loader's data and state changes through
        // onLoadData and onLoadStateChanged below.
        mLoader.addListener(this);
    }

    @Override
    public boolean isStarted() {
        return mLoader.isStarted();
    }

    @Override
    public int getState() {
        // Pending is shown as in-process because onLoadStateChanged consumes the pending state by
        // starting the next load itself.
        int state = mLoader.getState();
        if (state == STATE_LOAD_PENDING) {
            state = STATE_LOAD_IN_PROCESS;
        }
        return state;
    }

    @Override
    public int getError() {
        return mLoader.getError();
    }

    @Override
    public void start() {
        mLoader.start();
    }

    @Override
    public void stop() {
        mLoader.stop();
    }

    @Override
    public void reset() {
        mLoader.reset();
    }

    @Override
    public void loadMore() {
        // Only the error state lets a caller-triggered load through, as a retry; in other states
        // loading is driven by onLoadStateChanged.
        if (getState() == STATE_LOAD_ERROR) {
            mLoader.loadMore();
        } else {
            MusicLog.i(TAG, "Automatic load!!");
        }
    }

    @Override
    public void onLoadData(Loader<D> loader, D data, int total, int precent) {
        notifyData(data, total, precent);
    }

    @Override
    public void onLoadStateChanged(Loader<D> loader) {
        notifyStateChanged();

        // Reads the wrapped loader's raw state, since getState on this class hides pending.
        if (mLoader.isStarted() && mLoader.getState() == STATE_LOAD_PENDING) {
            mLoader.loadMore(); // start pre-load
        }
    }

    @Override
    public void markChanged() {
        mLoader.markChanged();
    }

    @Override
    public void resetDirty() {
        mLoader.resetDirty();
    }
    
    @Override
    public void changeUrl(String url) {
        mLoader.changeUrl(url);
    }

    @Override
    public void monitorStart() {
        // Quality-monitor calls are forwarded only when the wrapped loader implements the
        // listener; otherwise they are dropped.
        if (mLoader instanceof QualityMonitor.MonitorListener)
            ((QualityMonitor.MonitorListener)mLoader).monitorStart();
        
    }

    @Override
    public void monitorTrack() {
        if (mLoader instanceof QualityMonitor.MonitorListener)
            ((QualityMonitor.MonitorListener)mLoader).monitorTrack();
    }

    @Override
    public void monitorClear() {
        if (mLoader instanceof QualityMonitor.MonitorListener)
            ((QualityMonitor.MonitorListener)mLoader).monitorClear();
    }
}
