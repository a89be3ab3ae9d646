package com.miui.player.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Used to handler the difference between devices.
 * Different : Activity, Fragment and so on.
 */
public interface IDeviceCompat {
    /**
     * Activity and fragment keys are separate spaces. KEY_SETTIGNS_ACTIVITY and
     * KEY_HYBRID_FRAGMENT are both 1, and KEY_PREVIEW_ACTIVITY and KEY_NOWPLAYING_FRAGMENT are
     * both 2. A key means something only together with the getter it is passed to.
     */
    public static final int KEY_SETTIGNS_ACTIVITY = 1;
    public static final int KEY_PREVIEW_ACTIVITY = 2;
    @Deprecated
    public static final int KEY_PAYMENT_ACTIVITY = 3;
    public static final int KEY_HYBRID_FRAGMENT = 1;
    public static final int KEY_PORT_FRAGMENT = 10;
    public static final int KEY_NOWPLAYING_FRAGMENT = 2;
    public static final int KEY_HUNGAMA_PAYMENT_FRAGMENT = 11;
    public static final int KEY_COMMON_WEBVIEW_FRAGMENT = 12;

    /**
     * Get the class of the Fragment.
     *
     * @param key One of the fragment keys, e.g. {@link #KEY_HYBRID_FRAGMENT}
     *            or {@link #KEY_NOWPLAYING_FRAGMENT}.
     * @return The fragment class.
     */
    Class<? extends Fragment> getFragmentClass(int key);

    /**
     * Get the class of the Activity.
     *
     * @param key Can use {@link #KEY_SETTIGNS_ACTIVITY} for the settings activity.
     * @return The activity class.
     */
    Class<? extends Activity> getActivityClass(int key);

    /**
     * Check if playback should pause for an incoming phone call.
     *
     * @param context     The context.
     * @param incomingNum The incoming phone number.
     * @return True if playback should pause.
     */
    boolean shouldPauseWhenInComingCall(Context context, String incomingNum);
}
