/*
 * Draws playback progress in a CircleProgressBar, polled through an UpdateLooper whose updater
 * returns the delay until the next refresh. Each refresh asks the supplied OnGetMediaServiceProxy
 * for the service and sets the ratio of position to duration. Polling continues only while a valid
 * track is playing. resumeRefresh and pauseRefresh start and stop the polling.
 */
package com.miui.player.view;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.player.content.GlobalIds;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.UpdateLooper;

public class RefreshCircleProgressBar extends CircleProgressBar {
    public RefreshCircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshCircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initUpdateLooper();
    }

    public void setOnGetMediaService(final OnGetMediaServiceProxy mediaServiceGetter) {
        mOnGetMediaService = mediaServiceGetter;
    }

    private OnGetMediaServiceProxy mOnGetMediaService;

    private UpdateLooper mUpdateLooper;

    private void initUpdateLooper() {
        mUpdateLooper = new UpdateLooper(new UpdateLooper.Updater() {
            @Override
            public long update(boolean firsttime) {
                return refresh();
            }
        });
    }

    public void resumeRefresh() {
        if (mUpdateLooper != null) {
            mUpdateLooper.resume();
        }
    }

    public void pauseRefresh() {
        if (mUpdateLooper != null) {
            mUpdateLooper.pause();
        }
    }

    private long refresh() {
        // Without a getter or a service, nothing is drawn and polling stops.
        MediaPlaybackServiceProxy ms = mOnGetMediaService == null ? null : mOnGetMediaService.onGetMediaServiceProxy();
        // -1 stops the periodic refresh
        long interval = -1L;
        long pos = 0;
        boolean serviceCanUse = false;
        long duration = 1;

        if (ms != null) {
            // An invalid global id leaves pos 0 and duration 1, so the ring shows 0 and polling
            // stops.
            serviceCanUse = GlobalIds.isValid(ms.getGlobalId());
            if (serviceCanUse) {
                pos = ms.position();
                duration = ms.duration();
            }

            // A position of -1 resets the ring to 0 and stops polling even while playing.
            if (pos == -1) {
                refreshInternal(0, 1);
            } else {
                if (serviceCanUse && ms.isPlaying()) {
                    interval = REFRESH_INTERVAL;
                }

                refreshInternal(pos, duration);
            }
        }

        return interval;
    }

    private void refreshInternal(long pos, long duration) {
        float valueRatio = 0.0f;
        if (pos < 0) {
            setProgress(valueRatio);
            return;
        }
        // A duration of 0 or less shows 0 rather than dividing by it.
        if (duration > 0) {
            long curProgress = pos;
            // Example: pos 30000 with duration 120000 gives 0.25.
            valueRatio = curProgress * 1.0f / duration;
            setProgress(valueRatio);
        } else {
            setProgress(valueRatio);
        }
    }

    private static final int REFRESH_INTERVAL = 500;

    public interface OnGetMediaServiceProxy {
        public MediaPlaybackServiceProxy onGetMediaServiceProxy();
    }
}
