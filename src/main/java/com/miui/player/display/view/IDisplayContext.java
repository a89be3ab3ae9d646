/*
 * Gives display views access to shared host resources: the hosting activity and fragment, the
 * image loader, the recycled view pool, the loader manager, the album and service observables, the
 * playback service proxy and the event bus. HungamaCategoryCard uses its activity to start
 * intents, and HybridCard uses its fragment.
 */
package com.miui.player.display.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.LoaderManager;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.view.core.AlbumObservable;
import com.miui.player.view.core.ServiceObservable;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public interface IDisplayContext {
    FragmentActivity getActivity();
    Fragment getFragment();
    ImageBuilder.ImageLoader getImageLoader();
    DisplayRecyclerView.DisplayRecycledViewPool getRecycledViewPool();
    LoaderManager getLoaderManager();
    AlbumObservable getAlbumObservable();
    MediaPlaybackServiceProxy getPlaybackServiceProxy();
    ServiceObservable getServiceObservable();
    EventBus getEventBus();
}
