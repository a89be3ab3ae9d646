/*
 * Loads an image from a URL into a SwitchImage once the view has a usable size, optionally
 * building a drawable with a circle clip, rounded corners or blur. setUrl stores the URL, the
 * loader and a fresh ImageBuilder, then tries a load at once. onAttachedToWindow and each onLayout
 * (through a queued handler message) try again, since the size may only be known after layout. A
 * state machine guards the work: INIT may start a request and moves to RUNNING, cancelLoad moves
 * to CANCELLED, tryReload returns a cancelled view to INIT, and recycle ends in RECYCLED until the
 * next setUrl.
 */
package com.miui.player.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miui.player.R;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;
import com.xiaomi.music.widget.drawable.RoundBitmapDrawable;

import java.lang.ref.WeakReference;

public class NetworkSwitchImage extends SwitchImage implements ImageBuilder.ImageUser {

    private static final String TAG = "NetworkSwitchImage";

    /**
     * Set only by setUrl. While it is null, loadImageIfNecessary returns before touching
     * mImageBuilder, which is also null until then.
     */
    String mBaseUrl;
    ImageBuilder.ImageLoader mImageLoader;

    ImageBuilder mImageBuilder;

    private enum State {
        INIT,
        RUNNING,
        CANCELLED,
        RECYCLED
    }

    private State mState = State.INIT;
    /**
     * Null unless the Display attributes ask for a circle, rounded corners or blur; the image
     * listener receives it either way.
     */
    private ImageBuilder.DrawableFactory mDrawableFactory;

    void loadImageIfNecessary() {
        // Only INIT may start a request, so repeated layouts don't issue the same request twice.
        if (mState != State.INIT) {
            return;
        }
        if (TextUtils.isEmpty(mBaseUrl)) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        boolean isFullyWrapContent = wrapWidth && wrapHeight;

        // An unsized view waits for a later layout, unless size is ignored or both dimensions are
        // WRAP_CONTENT. Only a view with both sides at zero waits: one 0 wide but 200 high still
        // loads.
        if (!mIgnoreSize && width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        mState = State.RUNNING;

        // A wrap-content dimension is sent to the builder as 0.
        if (wrapWidth) {
            width = 0;
        }
        if (wrapHeight) {
            height = 0;
        }

        String url = mBaseUrl;

        mImageBuilder.setUrl(url);
        mImageBuilder.setSize(width, height);
        mImageBuilder.build();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Posting instead of loading here lets the layout pass finish first; the handler then
        // reads the final size.
        mHandler.sendEmptyMessage(MSG_LOAD_IMAGE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a queued load so nothing starts after the view leaves the window.
        mHandler.removeMessages(MSG_LOAD_IMAGE);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        loadImageIfNecessary();
    }

    @Override
    public void tryReload() {
        // A running request is left alone and a recycled view stays recycled; INIT and CANCELLED
        // restart from INIT.
        if (mState == State.RUNNING || mState == State.RECYCLED) {
            return;
        }
        mState = State.INIT;
        loadImageIfNecessary();
    }

    @Override
    public void cancelLoad() {
        if (mState == State.RECYCLED || mState == State.CANCELLED) {
            return;
        }
        State preState = mState;
        mState = State.CANCELLED;
        mHandler.removeMessages(MSG_LOAD_IMAGE);
        // Only a view that actually issued a request asks the loader to cancel it; in INIT nothing
        // was in flight.
        if (preState == State.RUNNING) {
            ImageBuilder.tryToCancelRequest(mImageLoader, this, true);

        }
        switchNextDrawable(null, false);
        switchNextDrawable(null, false);
    }

    @Override
    public void recycle() {
        // cancelLoad runs first, while the loader is still set, because it passes mImageLoader to
        // the cancel call.
        cancelLoad();
        mImageLoader = null;
        mState = State.RECYCLED;
    }

    public NetworkSwitchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setScaleType(ImageView.ScaleType.FIT_XY);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Display);
        // Display styleable indices: 1 is the circle flag, 2 the corner radius in pixels, 0 the
        // blur amount.
        final boolean circle = a.getBoolean(1, false);
        final float radii = a.getDimensionPixelSize(2, 0);
        final int blur = a.getInt(0, 0);

        if (circle || radii > 0 || blur > 0) {

            mDrawableFactory = new ImageBuilder.DrawableFactory() {
                @Override
                public Drawable create(Resources res, Bitmap bitmap) {
                    if (bitmap == null) {
                        return null;
                    }

                    RoundBitmapDrawable.CanvasOP op = null;
                    // A circle wins over a radius when both are set; blur is applied to the bitmap
                    // before any clip.
                    if (circle) {
                        op = RoundBitmapDrawable.createCircleClip();
                    } else if (radii > 0) {
                        op = RoundBitmapDrawable.createRoundRectClip(radii);
                    }

                    if (blur > 0) {
                        bitmap = MediaBitmapFactory.fastBlur(getContext(), bitmap, blur);
                    }

                    if (op != null) {
                        return new RoundBitmapDrawable(bitmap, op);
                    }
                    return new BitmapDrawable(getResources(), bitmap);
                }
            };

        }
        a.recycle();
    }

    public NetworkSwitchImage(Context context) {
        this(context, null);
    }

    public NetworkSwitchImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setUrl(String url, ImageBuilder.ImageLoader loader, int loadingResId, int onErrorResId) {
        setUrl(url, loader, loadingResId, onErrorResId, VolleyHelper.SWITCH_IMAGE_BINDER);
    }

    public void setUrl(String url, ImageBuilder.ImageLoader loader, int loadingResId, int onErrorResId, ImageBuilder.ImageBinder imageBinder) {
        setUrl(url, loader, loadingResId, onErrorResId, imageBinder, false);
    }

    public void setUrl(String url, ImageBuilder.ImageLoader loader, int loadingResId, int onErrorResId, ImageBuilder.ImageBinder imageBinder, boolean ignoreSize) {
        // Resetting to INIT lets a new URL load even after cancel or recycle.
        mState = State.INIT;
        mImageLoader = loader;
        mImageBuilder = ImageBuilder.create()
                .setContext(getContext().getApplicationContext())
                .setImageLoader(loader)
                .setView(this)
                .setForceSize(false)
                .setListener(ImageBuilder.getImageListener(
                        this,
                        imageBinder != null ? imageBinder : VolleyHelper.SWITCH_IMAGE_BINDER,
                        null,
                        null,
                        loadingResId,
                        onErrorResId,
                        mDrawableFactory));
        mBaseUrl = url;
        mIgnoreSize = ignoreSize;
        loadImageIfNecessary();
    }

    private static final int MSG_LOAD_IMAGE = 1;

    /**
     * Created on the constructing thread, so queued loads run on that thread's looper.
     */
    private final Handler mHandler = new InnerHandler(this);

    private static class InnerHandler extends Handler {
        /**
         * The weak reference lets a queued message skip the load when the view has already been
         * collected, instead of keeping the view reachable.
         */
        WeakReference<NetworkSwitchImage> imageRef;

        InnerHandler(NetworkSwitchImage image) {
            imageRef = new WeakReference<NetworkSwitchImage>(image);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (imageRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_LOAD_IMAGE:
                    imageRef.get().loadImageIfNecessary();
                    break;
            }
        }
    }

    /**
     * Set by setUrl; when true, a view whose width and height are both 0 still loads.
     */
    private boolean mIgnoreSize;

}
