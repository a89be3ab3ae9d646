/*
 * A TextureView that puts itself between the system and any outside SurfaceTextureListener. It
 * hands each new surface to its PlayView and decides when the old SurfaceTexture may be released.
 * Outside listeners are kept in mOrigListener and called first. Before a temporary removal a
 * caller invokes tempDetachWindow: the next detach then saves the current texture, the destroy
 * callback refuses to release it, and the attach-state callback puts it back on the view.
 */
package com.belralin.android.sdk.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

public class PlayerTextureView extends TextureView implements
        TextureView.SurfaceTextureListener,
        View.OnAttachStateChangeListener {

    /**
     * Listener set by outside code; receives every callback forwarded from this view.
     */
    private TextureView.SurfaceTextureListener mOrigListener;
    private PlayView mPlayView;
    //VideoView被临时移除
    private boolean mShouldSavedSurfaceTexture = false;
    /**
     * Non-null only between onDetachedFromWindow and onViewDetachedFromWindow of a temporary
     * detach.
     */
    private SurfaceTexture mTmpSavedSurfaceTexture;

    public PlayerTextureView(Context context, PlayView playView) {
        super(context);
        mPlayView = playView;
        init();
    }


    private void init() {
        addOnAttachStateChangeListener(this);
        //截获setSurfaceTextureListener，让TextureView只使用自己的SurfaceTextureListener
        super.setSurfaceTextureListener(this);
    }


    @Override
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        // Only this view itself reaches TextureView; any other listener is stored for forwarding
        // and replaces the previous one.
        if (listener != this) {
            mOrigListener = listener;
        } else {
            super.setSurfaceTextureListener(listener);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mOrigListener != null) {
            mOrigListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
        }
        // Only the view the PlayView currently uses installs the surface, so a stale view does not
        // take over playback.
        if (mPlayView.getTextureView() == this) {
            //清除该PlayerVideo可能存在的旧的Surface
            mPlayView.clearVideoSurface();
            //在这里设置SurfaceTexture
            mPlayView.ensureVideoSurface(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (mOrigListener != null) {
            mOrigListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mOrigListener != null) {
            mOrigListener.onSurfaceTextureDestroyed(surfaceTexture);
        }
        //如果player被暂停或已临时保存SurfaceTexture，就先不销毁旧的SurfaceTexture
        final boolean ret = !mPlayView.isViewPaused() && mTmpSavedSurfaceTexture == null;
        Log.d("PlayerTextureView", "onSurfaceTextureDestroyed: ret=" + ret);
        // Returning false tells TextureView not to release the SurfaceTexture; for example, while
        // paused ret is false and the texture survives for resume.
        return ret;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        if (mOrigListener != null) {
            mOrigListener.onSurfaceTextureUpdated(surfaceTexture);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    protected void onDetachedFromWindow() {
        // Saved before super runs, so the destroy callback fired during detach sees it and returns
        // false; the flag is one-shot.
        if (mShouldSavedSurfaceTexture) {
            mShouldSavedSurfaceTexture = false;
            mTmpSavedSurfaceTexture = getSurfaceTexture();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (mTmpSavedSurfaceTexture != null) {
            // Rebinds the saved texture so the next attach reuses it, then clears the reference so
            // later destroys release normally.
            if (getSurfaceTexture() != mTmpSavedSurfaceTexture) {
                setSurfaceTexture(mTmpSavedSurfaceTexture);
            }
            mTmpSavedSurfaceTexture = null;
        }
    }


    /**
     * Must be called before the view is removed; only the next detach is affected.
     */
    public void tempDetachWindow() {
        mShouldSavedSurfaceTexture = true;
    }
}
