/*
 * Delays cancelling an ad image load until one second after stop, so a quick stop followed by
 * resume keeps the image loading. resume drops the pending cancel task and restarts the loader,
 * while clear drops the task and releases the loader.
 */
package com.miui.player.recommend;

import android.view.View;

import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class AdImageHelper {
    private View mAdView;
    private ImageBuilder.ImageLoader mAdImageLoader;

    private Runnable mAdImageRecycleTask = new Runnable() {
        @Override
        public void run() {
            if (mAdImageLoader != null) {
                mAdImageLoader.cancelLoad();
            }
        }
    };

    public AdImageHelper(View adView, ImageBuilder.ImageLoader imageLoader) {
        mAdView = adView;
        mAdImageLoader = imageLoader;
    }

    public void resume() {
        // Removing a still-pending cancel lets a resume that follows an earlier stop keep the load
        // going.
        mAdView.removeCallbacks(mAdImageRecycleTask);
        if (mAdImageLoader != null) {
            mAdImageLoader.resume();
            mAdImageLoader.tryReload();
        }
    }

    public void stop() {
        // The task runs on the view's handler only if resume or clear has not removed it within
        // 1000 ms.
        mAdView.postDelayed(mAdImageRecycleTask, 1000);
    }

    public void clear() {
        mAdView.removeCallbacks(mAdImageRecycleTask);
        if (mAdImageLoader != null) {
            mAdImageLoader.clear();
        }
    }
}
