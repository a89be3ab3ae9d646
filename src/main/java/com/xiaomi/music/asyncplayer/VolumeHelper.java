/*
 * Changes a player's volume in steps by feeding successive values to an OnVolumeChange callback,
 * sleeping between steps on the caller's thread. start and fadeToPause fade in or out according to
 * the fade mode, and setVolumeMaxPercent and recoverVolume fade toward a capped maximum. The last
 * volume a fade reached lets the next start or pause resume from it, and another thread can stop a
 * running fade through setInterruptFading.
 */
package com.xiaomi.music.asyncplayer;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.Strings;

public class VolumeHelper {

    private static final String TAG = "VolumeHelper";

    /**
     * These are step counts rather than milliseconds: with 10 ms per step, a fade-out sleeps at
     * most 50 × 10 = 500 ms and a fade-in about 1 s.
     */
    private static final int FADE_OUT_TIME = 50;
    private static final int FADE_IN_TIME = 100;

    private static final long FADE_INTERVAL = 10;
    /**
     * Mode 0 turns on fading in start and fadeToPause; any other value turns it off.
     */
    private int mFadeMode = 0;

    private volatile boolean mInteruptFading;
    private float mVolumeMaxPercent = 1.0f;
    /**
     * start and fadeToPause resume from this only when it lies strictly between 0 and 1, and then
     * clear it.
     */
    private float mLastFadingVolume = 0.0f;

    private OnVolumeChange onVolumeChange;

    public interface OnVolumeReady {
        void onGetStartVolume(float startVolume);
    }

    public interface OnVolumeChange {
        void onChange(float  currentVolume);
    }

    public VolumeHelper(OnVolumeChange onVolumeChange) {
        this.onVolumeChange = onVolumeChange;
    }

    public void setFadeMode(int mode) {
        mFadeMode = mode;
    }

    public void setVolumeMaxPercent(float curPercent, float volMaxPercent) {
        volMaxPercent = Numbers.clamp(volMaxPercent, 0.0f, 1.0f);
        // An unchanged cap, compared as an exact float, skips the fade.
        if (mVolumeMaxPercent == volMaxPercent) {
            return;
        }
        mVolumeMaxPercent = volMaxPercent;
        fadeVolumeTo(curPercent, mVolumeMaxPercent, FADE_IN_TIME);
    }

    public void recoverVolume(float currentVolume) {
        if (currentVolume < mVolumeMaxPercent) {
            MusicLog.i(TAG, Strings.formatStd("Set volume again while staring, from=%f, to=%f", currentVolume, mVolumeMaxPercent));
            fadeVolumeTo(currentVolume, mVolumeMaxPercent, FADE_IN_TIME);
        }
    }

    public void start(OnVolumeReady readyCallback, long hasplayedduration) {
        float startVolume = 0.0f;
        if (mLastFadingVolume > 0.0f && mLastFadingVolume < 1.0f) {
            startVolume = mLastFadingVolume;
            mLastFadingVolume = 0.0f;
        }

        // Fading in happens only in mode 0 with a positive hasplayedduration; otherwise playback
        // starts directly at the cap.
        boolean fading = mFadeMode == 0 && hasplayedduration > 0;

        if (fading) {
            MusicLog.i(TAG, Strings.formatStd("enableFade=%b, set start volume=%f", fading, startVolume));
        } else {
            startVolume = mVolumeMaxPercent;
            MusicLog.i(TAG, Strings.formatStd("enableFade=%b, set volume=%f", fading, mVolumeMaxPercent));
        }
        // The callback receives the start volume before any fade step, so the player can be set to
        // it first.
        readyCallback.onGetStartVolume(startVolume);

        if (fading) {
            MusicLog.i(TAG, "start fading start, from=" + startVolume);
            fadeVolumeTo(startVolume, mVolumeMaxPercent, FADE_IN_TIME);
            MusicLog.i(TAG, "end fading");
        }
    }

    private void fadeVolumeTo(float fromVolume, float toVolume, int fadeTime) {
        MusicLog.i(TAG, "start fading start, from=" + fromVolume + ", to=" + toVolume + ", fadeTime=" + fadeTime);
        // Cleared for each fade so that an earlier interrupt does not cancel this one.
        mInteruptFading = false;

        float delta = toVolume - fromVolume;
        if (delta == 0.0f) {
            return;
        }

        float currentVolume = fromVolume;
        // Step i gives f = i / fadeTime. A rising fade uses f squared and a falling one uses 1 -
        // (1 - f) squared. For example, going from 0 to 1 over 100 steps, step 50 gives 0.25;
        // going from 1 to 0 over 50 steps, step 25 gives 1 - 0.75 = 0.25.
        for (int i = 1; i < fadeTime + 1 && mInteruptFading == false; i++) {
            if (delta > 0) {
                if (currentVolume >= toVolume) {
                    break;
                }
                float f = i / (float) fadeTime;
                f = f * f;
                currentVolume = delta * f + fromVolume;
            } else {
                if (currentVolume <= toVolume) {
                    break;
                }
                float f = i / (float) fadeTime;
                f = (1.0f - f);
                f = 1.0f - f * f;
                currentVolume = delta * f + fromVolume;
            }

            mLastFadingVolume = currentVolume;

            onVolumeChange.onChange(currentVolume);

            try {
                // An interrupt only ends this sleep early; the loop continues until
                // mInteruptFading is set or the steps run out.
                Thread.sleep(FADE_INTERVAL);
            } catch (InterruptedException ignore) {
                // No need to check here
            }
        }
        MusicLog.i(TAG, "fading result, volume=" + currentVolume);
    }

    public void fadeToPause() {
        if (mFadeMode == 0) {
            // Without an earlier partial fade, fading out starts from 1.0.
            float startVolume = 1.0f;
            if (mLastFadingVolume > 0.0f && mLastFadingVolume < 1.0f) {
                startVolume = mLastFadingVolume;
                mLastFadingVolume = 0.0f;
            }

            MusicLog.i(TAG, "pause fading start, start=" + startVolume);
            fadeVolumeTo(startVolume, 0.0f, FADE_OUT_TIME);
            MusicLog.i(TAG, "end fading");
        } else {
            MusicLog.i(TAG, "no fading");
        }
    }

    /**
     * The fade loop reads this volatile flag on every step, so a call from another thread stops a
     * fade within about one interval.
     */
    public void setInterruptFading(boolean interupt) {
        mInteruptFading = interupt;
    }
}
