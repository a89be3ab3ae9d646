/*
 * Wraps another IDisplayContext so that one value, the image loader, can be swapped while
 * everything else comes from the wrapped context. Each getter first asks the DisplayContext
 * superclass for its own value and falls back to mBase only when that value is null. createWrapper
 * fills only the image-loader slot, so every other getter always reaches the base.
 */
package com.miui.player.display.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.LoaderManager;
import com.miui.player.view.core.AlbumObservable;
import com.miui.player.view.core.ServiceObservable;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class DisplayContextWrapper extends DisplayContext {

    /**
     * Fallback context for every getter. createWrapper never builds a wrapper around a null base.
     */
    private IDisplayContext mBase;
    private static final String TAG = "DisplayContextWrapper";

    /**
     * Private, so createWrapper is the only way to build one.
     */
    private DisplayContextWrapper(FragmentActivity activity,
                                  Fragment fragment,
                                  EventBus eventBus,
                                  ImageBuilder.ImageLoader imageLoader,
                                  DisplayRecyclerView.DisplayRecycledViewPool viewPool,
                                  LoaderManager loaderManager,
                                  ServiceObservable base,
                                  AlbumObservable albumObservable,
                                  IDisplayContext idisplayContext) {
        super(activity, fragment, eventBus, imageLoader, viewPool, loaderManager, base, albumObservable);
        mBase = idisplayContext;
    }

    @Override
    public FragmentActivity getActivity() {
        FragmentActivity activity =  super.getActivity();
        // With createWrapper's null activity this always returns mBase.getActivity(). The same
        // null-then-base pattern repeats in each getter below.
        return activity == null ? mBase.getActivity() : activity;
    }

    @Override
    public Fragment getFragment() {
        Fragment fragment = super.getFragment();
        return fragment == null ? mBase.getFragment() : fragment;
    }

    @Override
    public ImageBuilder.ImageLoader getImageLoader() {
        ImageBuilder.ImageLoader imageLoader =  super.getImageLoader();
        // A null loader passed to createWrapper makes this fall through to the base loader as
        // well, so the wrapper then changes nothing.
        return imageLoader == null ? mBase.getImageLoader() : imageLoader;
    }

    @Override
    public EventBus getEventBus() {
        EventBus eventBus = super.getEventBus();
        return eventBus == null ? mBase.getEventBus() : eventBus;
    }

    @Override
    public DisplayRecyclerView.DisplayRecycledViewPool getRecycledViewPool() {
        DisplayRecyclerView.DisplayRecycledViewPool displayRecycledViewPool = super.getRecycledViewPool();
        return displayRecycledViewPool == null ? mBase.getRecycledViewPool() : displayRecycledViewPool;
    }

    @Override
    public LoaderManager getLoaderManager() {
        LoaderManager loaderManager = super.getLoaderManager();
        return loaderManager == null ? mBase.getLoaderManager() : loaderManager;
    }

    /**
     * Logs and returns null on a null base, so callers must be ready for a null result.
     */
    public static IDisplayContext createWrapper(IDisplayContext base, ImageBuilder.ImageLoader imageLoader) {
        if (null == base) {
            MusicLog.e(TAG, "createWrapper, base should not be null");
            return null;
        }
        // Every slot except the image loader is null, which sends those getters to base.
        return new DisplayContextWrapper(null, null, null, imageLoader, null, null, null, null, base);
    }

    @Override
    public ServiceObservable getServiceObservable() {
        ServiceObservable serviceObservable =  super.getServiceObservable();
        return serviceObservable == null ? mBase.getServiceObservable() : serviceObservable;
    }

    @Override
    public AlbumObservable getAlbumObservable() {
        AlbumObservable albumObservable = super.getAlbumObservable();
        return albumObservable == null ? mBase.getAlbumObservable() : albumObservable;
    }
}
