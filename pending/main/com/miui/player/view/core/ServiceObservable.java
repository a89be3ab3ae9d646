package com.miui.player.view.core;

import com.google.common.collect.Sets;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.Set;

/**
 * Tells the UI parts of an activity when its playback service proxy connects and disconnects.
 */
public final class ServiceObservable {
    static final String TAG = "ServiceObservable";

    private MediaPlaybackServiceProxy mService;
    private final Set<ServiceObserver> mObservers = Sets.newHashSet();

    public MediaPlaybackServiceProxy getService() {
        return mService;
    }

    /**
     * A service connects every observer to it; null disconnects them, if a service was set.
     */
    public void setService(MediaPlaybackServiceProxy service) {
        MediaPlaybackServiceProxy old = mService;
        mService = service;
        for (ServiceObserver observer : new ArrayList<ServiceObserver>(mObservers)) {
            if (service != null) {
                observer.onConnected(service);
            } else if (old != null) {
                observer.onDisconnected();
            }
        }
    }

    /**
     * An observer added while a service is set is connected at once. Adding it twice does
     * nothing.
     */
    public void addObserver(ServiceObserver observer) {
        if (mObservers.add(observer) && mService != null) {
            observer.onConnected(mService);
        }
    }

    public void removeObserver(ServiceObserver observer) {
        mObservers.remove(observer);
    }

    public void destroy() {
        mService = null;
        // Observers are expected to have removed themselves by now.
        if (!mObservers.isEmpty()) {
            MusicLog.w(TAG, "destroy, observers left=" + mObservers.size());
        }
        mObservers.clear();
    }

    public interface ServiceObserver {
        void onConnected(MediaPlaybackServiceProxy service);

        void onDisconnected();
    }
}
