package com.miui.player.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Network image that takes turns showing two pictures, fading from one to the other every
 * delay ms while its display is resumed.
 */
public class NetworkCoupleImage extends NetworkSwitchImage {
    private final List<String> mUrls = new ArrayList<String>();
    private int mIndex;
    private long mDelay;
    private int mDefaultResId;
    private ImageBuilder.ImageLoader mLoader;

    private final Runnable mSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            mIndex = (mIndex + 1) % mUrls.size();
            NetworkCoupleImage.super.setUrl(mUrls.get(mIndex), mLoader, mDefaultResId, mDefaultResId);
            scheduleSwitch();
        }
    };

    public NetworkCoupleImage(Context context) {
        this(context, null);
    }

    public NetworkCoupleImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkCoupleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the first of the urls that are not empty, and takes turns when there are two. With
     * none, the default picture shows.
     */
    public void setUrl(long delay, String[] urls, int defaultResId, ImageBuilder.ImageLoader loader) {
        removeCallbacks(mSwitchRunnable);
        mUrls.clear();
        if (urls != null) {
            for (String url : urls) {
                if (!TextUtils.isEmpty(url)) {
                    mUrls.add(url);
                }
            }
        }
        mIndex = 0;
        mDelay = delay;
        mDefaultResId = defaultResId;
        mLoader = loader;
        if (mUrls.isEmpty()) {
            super.setUrl(null, loader, defaultResId, defaultResId);
            switchNextDrawable(getResources().getDrawable(defaultResId), false);
            return;
        }
        super.setUrl(mUrls.get(0), loader, defaultResId, defaultResId);
        scheduleSwitch();
    }

    private void scheduleSwitch() {
        removeCallbacks(mSwitchRunnable);
        if (mUrls.size() > 1) {
            postDelayed(mSwitchRunnable, mDelay);
        }
    }

    /**
     * Stops taking turns until the image is reloaded (its display resumes).
     */
    public void pause() {
        removeCallbacks(mSwitchRunnable);
    }

    @Override
    public void tryReload() {
        super.tryReload();
        scheduleSwitch();
    }

    @Override
    public void cancelLoad() {
        removeCallbacks(mSwitchRunnable);
        super.cancelLoad();
    }

    @Override
    public void recycle() {
        removeCallbacks(mSwitchRunnable);
        mUrls.clear();
        super.recycle();
    }
}
