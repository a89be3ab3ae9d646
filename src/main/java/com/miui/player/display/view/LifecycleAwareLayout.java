package com.miui.player.display.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.miui.player.component.MusicBaseActivity;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.LoaderManager;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.view.core.AlbumObservable;
import com.miui.player.view.core.BitmapLoader;
import com.miui.player.view.core.ServiceObservable;
import com.xiaomi.music.online.model.ResourceSearchInfo;

/**
 * A layout that follows its host's lifecycle (resume, pause, stop, recycle, passed on to the on*
 * hooks) and, as getObserverFlags asks, the playback service and now-playing album observables of
 * its display context: flag 1 brings onConnected/onDisconnected, flag 4 onAlbumChanged and
 * onSameAlbumChanged. The observers stay registered while paused, so a subclass that drops album
 * changes while paused asks for the current album again with requestAlbumChange when it resumes.
 * A frozen layout (hidden by its host) is kept paused until it is unfrozen.
 */
public class LifecycleAwareLayout extends RelativeLayout {
    private static final int OBSERVE_SERVICE = 1;
    private static final int OBSERVE_ALBUM = 4;

    private IDisplayContext mDisplayContext;
    private ServiceObservable mServiceObservable;
    private AlbumObservable mAlbumObservable;
    /**
     * Whether the host is resumed; the layout itself is resumed only while it is not frozen too.
     */
    private boolean mHostResumed;
    private boolean mFrozen;
    private boolean mResumed;

    private final ServiceObservable.ServiceObserver mServiceObserver = new ServiceObservable.ServiceObserver() {
        @Override
        public void onConnected(MediaPlaybackServiceProxy service) {
            LifecycleAwareLayout.this.onConnected();
        }

        @Override
        public void onDisconnected() {
            LifecycleAwareLayout.this.onDisconnected();
        }
    };

    private final AlbumObservable.AlbumObserver mAlbumObserver = new AlbumObservable.AlbumObserver() {
        @Override
        public void onAlbumChanged(ResourceSearchInfo albumInfo, BitmapLoader loader, int updateVersion) {
            LifecycleAwareLayout.this.onAlbumChanged(albumInfo, loader, updateVersion);
        }

        @Override
        public void onSameAlbumChanged(String trackId, int updateVersion) {
            LifecycleAwareLayout.this.onSameAlbumChanged(trackId, updateVersion);
        }
    };

    public LifecycleAwareLayout(Context context) {
        this(context, null);
    }

    public LifecycleAwareLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LifecycleAwareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a display context of its own for a layout hosted directly by an activity (fragment may
     * be null). The observables are the activity's when it is a MusicBaseActivity.
     */
    public void setDisplayContext(FragmentActivity activity, Fragment fragment) {
        ServiceObservable serviceObservable = null;
        AlbumObservable albumObservable = null;
        if (activity instanceof MusicBaseActivity) {
            serviceObservable = ((MusicBaseActivity) activity).getServiceObservable();
            albumObservable = ((MusicBaseActivity) activity).getAlbumObservable();
        }
        setDisplayContext(new DisplayContext(activity, fragment, new EventBus(activity), null,
                new DisplayRecyclerView.DisplayRecycledViewPool(), new LoaderManager(),
                serviceObservable, albumObservable));
    }

    /**
     * Moves the observers to the new context's observables. Observers added again are told the
     * current state at once.
     */
    public void setDisplayContext(IDisplayContext context) {
        unregisterObservers();
        mDisplayContext = context;
        onSetDisplayContext();

        final int flags = getObserverFlags();
        if ((flags & OBSERVE_SERVICE) != 0) {
            mServiceObservable = context.getServiceObservable();
        }
        if ((flags & OBSERVE_ALBUM) != 0) {
            mAlbumObservable = context.getAlbumObservable();
        }
        if (mServiceObservable != null) {
            mServiceObservable.addObserver(mServiceObserver);
        }
        if (mAlbumObservable != null) {
            mAlbumObservable.addObserver(mAlbumObserver);
        }
    }

    private void unregisterObservers() {
        if (mServiceObservable != null) {
            mServiceObservable.removeObserver(mServiceObserver);
            mServiceObservable = null;
        }
        if (mAlbumObservable != null) {
            mAlbumObservable.removeObserver(mAlbumObserver);
            mAlbumObservable = null;
        }
    }

    public IDisplayContext getDisplayContext() {
        return mDisplayContext;
    }

    public FragmentActivity getActivity() {
        return mDisplayContext.getActivity();
    }

    /**
     * The connected playback service; null before it connects or without a display context.
     */
    public MediaPlaybackServiceProxy getService() {
        if (mDisplayContext == null || mDisplayContext.getServiceObservable() == null) {
            return null;
        }
        return mDisplayContext.getServiceObservable().getService();
    }

    public boolean isResumed() {
        return mResumed;
    }

    public void resume() {
        mHostResumed = true;
        updateResumed();
    }

    public void pause() {
        mHostResumed = false;
        updateResumed();
    }

    public void stop() {
        onStop();
    }

    public void recycle() {
        unregisterObservers();
        onRecycle();
    }

    public void setFrozen(boolean frozen) {
        mFrozen = frozen;
        updateResumed();
    }

    private void updateResumed() {
        final boolean resumed = mHostResumed && !mFrozen;
        if (resumed == mResumed) {
            return;
        }
        mResumed = resumed;
        if (resumed) {
            onResume();
        } else {
            onPause();
        }
    }

    /**
     * Asks the album observable to deliver the current album again if it is newer than
     * lastUpdateVersion.
     */
    protected void requestAlbumChange(int lastUpdateVersion) {
        if (mAlbumObservable != null) {
            mAlbumObservable.notifyObserver(mAlbumObserver, lastUpdateVersion);
        }
    }

    /**
     * Which observables to follow: 1 the playback service, 4 the now-playing album.
     */
    protected int getObserverFlags() {
        return 0;
    }

    protected void onSetDisplayContext() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onRecycle() {
    }

    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    protected void onAlbumChanged(ResourceSearchInfo albumInfo, BitmapLoader loader, int updateVersion) {
    }

    protected void onSameAlbumChanged(String trackId, int updateVersion) {
    }
}
