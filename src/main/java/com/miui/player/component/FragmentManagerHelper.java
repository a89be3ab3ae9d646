/*
 * Supplies the back-stack manager: every call returns a new AndroidFragmentManager for that
 * activity.
 */
package com.miui.player.component;

import android.support.v7.app.AppCompatActivity;

public class FragmentManagerHelper {

    private static final boolean ENABLE_MUSIC_MANAGER = false;

    public static  BaseFragmentManager getFramentManager(AppCompatActivity activity){
        return new AndroidFragmentManager(activity);
    }

}
