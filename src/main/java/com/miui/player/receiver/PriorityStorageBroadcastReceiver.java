/*
 * Stores a lasting on/off flag as the package manager's enabled state of this receiver component,
 * so no file or preference is needed. setPriorityStorage writes the flag and isPriorityStorage
 * reads it back, treating a component whose state was never set as on.
 */
package com.miui.player.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PriorityStorageBroadcastReceiver extends BroadcastReceiver {

    public static boolean isPriorityStorage(Context context) {
        int state = context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, PriorityStorageBroadcastReceiver.class));
        // DEFAULT means the flag has never been written, which counts as priority storage on.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return true;
        } else {
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
    }

    public static void setPriorityStorage(Context context, boolean b) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, PriorityStorageBroadcastReceiver.class),
                b ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the component's enabled state is used, as a stored flag
    }
}
