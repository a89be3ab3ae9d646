/*
 * Holds, in final fields, the services shared by display cards: the hosting activity and fragment,
 * event bus, image loader, recycled view pool, loader manager and two observables. Every field is
 * set once in the constructor and returned as is by its getter, so all cards given the same
 * context share the same instances. Only the playback service proxy is derived, and it comes from
 * the activity.
 */
package com.miui.player.display.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.miui.player.component.MusicBaseActivity;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.LoaderManager;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.view.core.AlbumObservable;
import com.miui.player.view.core.ServiceObservable;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class DisplayContext implements IDisplayContext {

  private final FragmentActivity mActivity;
  private final Fragment mFragment;
  private final ImageBuilder.ImageLoader mImageLoader;
  private final EventBus mEventBus;
  private final DisplayRecyclerView.DisplayRecycledViewPool mRecyledViewPool;
  private final LoaderManager mLoaderManager;
  private final ServiceObservable mServiceObservable;
  private final AlbumObservable mAlbumObservable;

  /**
   * Arguments are stored without checks, so a null argument comes back as null from its getter.
   */
  public DisplayContext(FragmentActivity activity, Fragment fragment, EventBus eventBus,
      ImageBuilder.ImageLoader imageLoader, DisplayRecyclerView.DisplayRecycledViewPool viewPool,
      LoaderManager loaderManager, ServiceObservable serviceObservable, AlbumObservable albumObservable) {
    mActivity = activity;
    mFragment = fragment;
    mImageLoader = imageLoader;
    mEventBus = eventBus;
    mRecyledViewPool = viewPool;
    mLoaderManager = loaderManager;
    mServiceObservable = serviceObservable;
    mAlbumObservable = albumObservable;
  }

  @Override
  public FragmentActivity getActivity() {
    return mActivity;
  }

  @Override
  public Fragment getFragment() {
    return mFragment;
  }

  @Override
  public ImageBuilder.ImageLoader getImageLoader() {
    return mImageLoader;
  }

  @Override
  public EventBus getEventBus() {
    return mEventBus;
  }

  @Override
  public DisplayRecyclerView.DisplayRecycledViewPool getRecycledViewPool() {
    return mRecyledViewPool;
  }

  @Override
  public LoaderManager getLoaderManager() {
    return mLoaderManager;
  }

  /**
   * Asks the activity for the proxy when it is a MusicBaseActivity. Any other activity, or a null
   * one, yields null, so callers must handle null.
   */
  @Override
  public MediaPlaybackServiceProxy getPlaybackServiceProxy() {
    FragmentActivity activity = getActivity();
    if (activity instanceof MusicBaseActivity) {
      return ((MusicBaseActivity) activity).getPlaybackServiceProxy();
    }
    return null;
  }

  @Override
  public ServiceObservable getServiceObservable() {
    return mServiceObservable;
  }

  @Override
  public AlbumObservable getAlbumObservable() {
      return mAlbumObservable;
  }
}
