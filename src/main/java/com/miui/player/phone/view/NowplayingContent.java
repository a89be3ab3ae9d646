/*
 * Shows the now-playing album art and keeps it in step with album changes while the screen is
 * resumed. Both album-change callbacks go into onChanged. onChanged applies a new image only when
 * its update version is higher than the last one applied, and only while resumed; otherwise it
 * frees the bitmaps. On resume the view registers for play changes and asks for the album again,
 * passing the last applied version. On pause it unregisters. A track meta change is passed on to
 * the album view, and recycling frees its bitmaps.
 */
package com.miui.player.phone.view;

import android.content.Context;
import android.util.AttributeSet;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.view.LifecycleAwareLayout;
import com.miui.player.service.IServiceProxy;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.core.BitmapLoader;
import com.xiaomi.music.online.model.ResourceSearchInfo;

public class NowplayingContent extends LifecycleAwareLayout {
    @BindView(R.id.album_image)
    NowplayingAlbumView mImageAlbum;
    /**
     * Version of the last album image actually shown. -1 means none yet, which also turns off the
     * cross-fade for the first image.
     */
    private int mAlbumUpdateVersion = -1;
    /**
     * Loader from the last applied change, reused when the same album is reported again.
     */
    private BitmapLoader mBitmapLoader;

    public NowplayingContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.nowplaying_content, this);
    }

    public NowplayingContent(Context context) {
        this(context, null);
    }

    public NowplayingContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewInjector.bind(this, this);
    }

    @Override
    protected int getObserverFlags() {
        return super.getObserverFlags() | 1 | 4;
    }

    @Override
    public void onConnected() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServiceProxyHelper.addPlayChangeListener(getDisplayContext(), mPlayChangedListener);
        // Asks for album art again, passing the last applied version, because onChanged discarded
        // any change that arrived while paused.
        requestAlbumChange(mAlbumUpdateVersion);
    }

    @Override
    public void onPause() {
        ServiceProxyHelper.removePlayChangeListener(getDisplayContext(), mPlayChangedListener);
        super.onPause();
    }

    @Override
    protected void onRecycle() {
        mImageAlbum.recycleAllBitmap();
        super.onRecycle();
    }

    /**
     * Same album, so the loader kept from the last change is reused and only the update version moves on.
     */
    @Override
    protected void onSameAlbumChanged(String trackId, int updateVersion) {
        onChanged(mBitmapLoader, updateVersion);
    }

    @Override
    public void onAlbumChanged(ResourceSearchInfo albumInfo, BitmapLoader source, int updateVersion) {
        onChanged(source, updateVersion);
    }

    private void onChanged(BitmapLoader source, int index) {
        // Drops stale or repeated updates. With version 3 applied, an update of 3 is ignored and
        // one of 4 goes through.
        if (mAlbumUpdateVersion >= index) {
            return;
        }

        // While not resumed, bitmaps are freed and the version is left unchanged, so the same
        // update can still be applied later.
        if (!isResumed()) {
            mImageAlbum.recycleAllBitmap();
            return;
        }

        // Cross-fade is 1 only when replacing an earlier image; the first image appears directly
        // with 0.
        int crossFade = mAlbumUpdateVersion != -1 ? 1 : 0;
        mAlbumUpdateVersion = index;
        mBitmapLoader = source;
        // A null loader still advances the version but leaves the current image in place.
        if (mBitmapLoader != null) {
            mImageAlbum.setImageBitmapAsync(source, crossFade, false);
        }
    }

    private final IServiceProxy.ServicePlayChangeListener mPlayChangedListener = new IServiceProxy.ServicePlayChangeListener() {
        @Override
        public void onPlayChanged(final String action, String what) {
            if ("com.miui.player.metachanged".equals(action) && "meta_changed_track".equals(what)) {
                mImageAlbum.onMetaChange();
            }
        }
    };
}
