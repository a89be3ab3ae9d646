/*
 * Focus changes, call states and the unplug broadcast each arrive through their own listener, and
 * all of them pause the one Player through pausePlayer. Two flags record which passing event made
 * the pause. Each flag is set only when pausePlayer really paused, and a resume needs its own flag
 * set and the other clear, so a pause held by both lasts until both have ended. Nothing is heard
 * until register, and unregister drops the listeners, the focus and both flags.
 */
package com.miui.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.util.MusicLog;

/**
 * Holds the audio focus for one player while registered and pauses it when another player takes
 * the focus, when a call comes in (if IDeviceCompat.shouldPauseWhenInComingCall says so) and when
 * the headset is pulled out. A pause made here for a passing loss (a transient focus loss or a
 * call) is undone when it ends; a permanent loss, an unplug or the user's own pause is not.
 */
public class AutoPauseManager {
    private static final String TAG = "AutoPauseManager";

    /**
     * The player being guarded. Calls arrive on the main thread.
     */
    public interface Player {
        boolean isPlaying();

        void pause();

        void play();
    }

    private final Context mContext;
    private final Player mPlayer;
    private final AudioManager mAudioManager;
    private boolean mRegistered;
    private boolean mPausedByFocus;
    private boolean mPausedByCall;

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            MusicLog.i(TAG, "audio focus change, focus=" + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss also cancels a resume pending from a call, so playback
                    // stays off after another player takes over.
                    mPausedByFocus = false;
                    mPausedByCall = false;
                    pausePlayer();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking is handled like a transient loss, by pausing. The flag is set only
                    // if the player was playing, so a track the user had paused isn't started on
                    // regain.
                    if (pausePlayer()) {
                        mPausedByFocus = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // While a call still holds the pause, the call's idle event resumes it
                    // instead.
                    if (mPausedByFocus && !mPausedByCall) {
                        mPlayer.play();
                    }
                    mPausedByFocus = false;
                    break;
                default:
                    break;
            }
        }
    };

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            MusicLog.i(TAG, "call state change, state=" + state);
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // The device check runs first, so when it declines, pausePlayer isn't reached and
                // playback goes on through the ring.
                if (ApplicationHelper.instance().getDeviceCompat()
                        .shouldPauseWhenInComingCall(mContext, incomingNumber) && pausePlayer()) {
                    mPausedByCall = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (pausePlayer()) {
                    mPausedByCall = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // E.g. paused on ringing because the device allowed it, then the call ends: call
                // flag true, focus flag false, so play() runs.
                if (mPausedByCall && !mPausedByFocus) {
                    mPlayer.play();
                }
                mPausedByCall = false;
            }
        }
    };

    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                MusicLog.i(TAG, "audio becoming noisy");
                mPausedByFocus = false;
                mPausedByCall = false;
                pausePlayer();
            }
        }
    };

    public AutoPauseManager(Context context, Player player) {
        // The application context keeps no Activity alive through the registrations and gives
        // unregister the same context that register used.
        mContext = context.getApplicationContext();
        mPlayer = player;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for the focus, and listens for calls and unplugs; again while registered it only asks
     * for the focus.
     */
    public void register() {
        // Focus is asked for on every call, and clearing the flag stops a later gain from resuming
        // a pause left by an earlier loss.
        mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mPausedByFocus = false;
        if (mRegistered) {
            return;
        }
        mRegistered = true;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mContext.registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public void unregister() {
        // The early return keeps unregisterReceiver from being called for a receiver that isn't
        // registered, which throws IllegalArgumentException.
        if (!mRegistered) {
            return;
        }
        mRegistered = false;
        mPausedByFocus = false;
        mPausedByCall = false;
        mAudioManager.abandonAudioFocus(mFocusListener);
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mContext.unregisterReceiver(mNoisyReceiver);
    }

    /**
     * Returns true only when it actually paused, so callers set a flag only for pauses they made.
     */
    private boolean pausePlayer() {
        if (!mPlayer.isPlaying()) {
            return false;
        }
        mPlayer.pause();
        return true;
    }
}
