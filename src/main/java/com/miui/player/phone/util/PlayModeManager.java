/*
 * Translates between the playback service's repeat and shuffle values and a single mode constant,
 * and cycles through the modes. getCurrentMode with a proxy first honours a one-shot
 * "set_play_shuffle" preference, switching to shuffle and clearing it; otherwise it decodes the
 * service's current values with the static getCurrentMode. toggle and getNextModeString step to
 * the next mode modulo 3. setMode writes a value pair through setPlayMode and then notifies the
 * single registered listener. In each pair, the first argument is the shuffle value and the second
 * the repeat value that the static decoder maps back to the same mode.
 */
package com.miui.player.phone.util;

import android.content.Context;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.util.MediaPlaybackServiceProxy;

public class PlayModeManager {

    public static final int MODE_REPEAT_ALL = 0x0;
    public static final int MODE_REPEAT_CURRENT = 0x1;
    public static final int MODE_REPEAT_SHUFFLE = 0x2;
    @Deprecated
    public static final int MODE_ALL = 0x3;

    /**
     * MODE_COUNT counts all four constants, but cycling uses modulo 3, so toggling never lands on
     * MODE_ALL; that mode only comes from decoding repeat value 2.
     */
    public static final int MODE_COUNT = 0x4;

    public interface OnPlayModeChangedListener {
        public void onPlayModeChanged(int newMode);
    }

    /**
     * Has side effects when the preference flag is set and a proxy exists: it applies shuffle,
     * fires the listener and clears the flag, so later calls read the service instead. A null
     * proxy yields MODE_REPEAT_ALL and leaves the flag untouched.
     */
    public int getCurrentMode(MediaPlaybackServiceProxy mps) {
        Context context = ApplicationHelper.instance().getContext();
        if (PreferenceCache.getBoolean(context, "set_play_shuffle")
                && mps != null) {
            setMode(MODE_REPEAT_SHUFFLE, mps);
            PreferenceCache.setBoolean(context,
                    "set_play_shuffle", false);
            return MODE_REPEAT_SHUFFLE;
        } else {
            return mps != null ? getCurrentMode(mps.getRepeatMode(),
                    mps.getShuffleMode()) : MODE_REPEAT_ALL;
        }
    }

    /**
     * A null proxy does nothing, not even notify the listener. An unknown mode falls back to
     * repeat-all, yet the listener still receives the original value.
     */
    private void setMode(int mode, MediaPlaybackServiceProxy mps) {
        if (mps == null)
            return;
        switch (mode) {
            case MODE_REPEAT_ALL:
                toggleRepeatAll(mps);
                break;
            case MODE_REPEAT_CURRENT:
                toggleRepeatCurrent(mps);
                break;
            case MODE_REPEAT_SHUFFLE:
                toggleRepeatShuffle(mps);
                break;
            case MODE_ALL:
                toggleAll(mps);
                break;
            default:
                toggleRepeatAll(mps);

        }
        if (mListener != null) {
            mListener.onPlayModeChanged(mode);
        }
    }

    private void toggleRepeatAll(MediaPlaybackServiceProxy mps) {
        mps.setPlayMode(0, 0);
    }

    private void toggleRepeatCurrent(MediaPlaybackServiceProxy mps) {
        mps.setPlayMode(0, 1);
    }

    private void toggleRepeatShuffle(MediaPlaybackServiceProxy mps) {
        mps.setPlayMode(1, 0);
    }

    @Deprecated
    private void toggleAll(MediaPlaybackServiceProxy mps) {
        mps.setPlayMode(0, 2);
    }

    /**
     * Example: repeat 1, shuffle 0 decodes to MODE_REPEAT_CURRENT (1), (1+1)%3 = 2 gives
     * "shuffle_all"; from MODE_ALL (3), (3+1)%3 = 1 gives "repeat_current".
     */
    public static String getNextModeString(int repeatMode, int shuffleMode) {
        return getModeString((getCurrentMode(repeatMode, shuffleMode) + 1)
                % 3);
    }

    /**
     * Example: shuffle (2) becomes (2+1)%3 = 0, repeat-all. If the pending shuffle flag is set,
     * getCurrentMode applies shuffle first, so this call sets two modes in a row and the listener
     * hears both.
     */
    public void toggle(MediaPlaybackServiceProxy mps) {
        setMode((getCurrentMode(mps) + 1) % 3, mps);
    }

    /**
     * Holds one listener at a time; setting a new one replaces the old, and null stops
     * notifications.
     */
    private OnPlayModeChangedListener mListener;

    public void setOnPlayModeChangedListener(OnPlayModeChangedListener listener) {
        mListener = listener;
    }

    /**
     * Repeat value 1 wins whatever shuffle is. Shuffle counts only when repeat is 0, and repeat 2
     * maps to MODE_ALL only with shuffle 0. Every other pair, such as shuffle 1 with repeat 2,
     * decodes as MODE_REPEAT_ALL.
     */
    public static int getCurrentMode(int repeatMode, int shuffleMode) {
        int mode;
        if (repeatMode == 1) {
            mode = MODE_REPEAT_CURRENT;
        } else if ((shuffleMode == 1)
                && (repeatMode == 0)) {
            mode = MODE_REPEAT_SHUFFLE;
        } else if ((shuffleMode == 0) && (repeatMode == 2)) {
            mode = MODE_ALL;
        } else {
            mode = MODE_REPEAT_ALL;
        }
        return mode;
    }

    /**
     * Any value outside the four constants maps to "repeat_all", matching the fallback in setMode.
     */
    private static String getModeString(int mode) {
        String modeString;
        switch (mode) {
            case MODE_REPEAT_ALL:
                modeString = "repeat_all";
                break;
            case MODE_REPEAT_CURRENT:
                modeString = "repeat_current";
                break;
            case MODE_REPEAT_SHUFFLE:
                modeString = "shuffle_all";
                break;
            case MODE_ALL:
                modeString = "play_all";
                break;
            default:
                modeString = "repeat_all";
        }
        return modeString;
    }
}
