/*
 * Wraps Android permission checks and requests so the same calls work across platform versions.
 * The runtime-permission methods are found by reflection on the given object's class and cached in
 * static fields on first use, then reused for every later call; lookup and invocation failures are
 * absorbed rather than thrown. The write-settings helpers branch on the API level instead, because
 * from Marshmallow on that permission is granted from a system settings screen.
 */
package com.miui.player.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.miui.player.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionUtil {
    private static final String TAG = "PermissionUtil";

    /**
     * Cached on the first successful lookup and never refreshed, so later calls reuse the method
     * resolved from the first object's class.
     */
    private static Method REQUEST_PERMISSIONS;
    private static Method CHECK_SELF_PERMISSION;

    public static void requestPermissions(Activity act, String[] permission, int requestCode) {
        // An empty array skips the call entirely; any reflection failure is swallowed, so callers
        // get no signal that nothing was requested.
        if(permission.length > 0) {
            try {
                if (REQUEST_PERMISSIONS == null) {
                    Class<?> cls = act.getClass();
                    REQUEST_PERMISSIONS = cls.getMethod("requestPermissions",
                            new Class<?>[]{String[].class, int.class});
                }
                REQUEST_PERMISSIONS.invoke(act, permission, requestCode);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * checkSelfPermission is exported ever since API 23, so for lower version we will return true, meaning allowed
     */
    public static boolean checkSelfPermission(Context ctx, String permission) {
        try {
            if(CHECK_SELF_PERMISSION == null) {
                Class<?> cls = ctx.getClass();
                CHECK_SELF_PERMISSION = cls.getMethod("checkSelfPermission", new Class<?>[]{String.class});
            }
        }catch (NoSuchMethodException e) {
            return true;
        }
        try {
            // The boxed Integer result is unboxed and compared with PERMISSION_GRANTED; an
            // invocation failure falls through to false.
            int result = (int) CHECK_SELF_PERMISSION.invoke(ctx, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        }
        return false;
    }

    public static boolean checkWriteSettingPermission(Context context) {
        // From Marshmallow on, the user toggles write-settings access in settings, and only
        // canWrite reflects it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(context)
                : ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestWriteSettingPermission(Activity act, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens the settings page for this app; the outcome arrives through
            // onActivityResult with requestCode.
            intent.setData(Uri.parse("package:" + act.getPackageName()));
            try {
                act.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // The toast is shown even when no settings activity was found.
            Toast.makeText(act, R.string.prompt_grant_write_settings_permission, Toast.LENGTH_SHORT).show();
        } else {
            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_SETTINGS}, requestCode);
        }
    }
}
