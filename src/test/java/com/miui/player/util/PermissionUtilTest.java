package com.miui.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.miui.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Setting a ringtone needs WRITE_SETTINGS; without it the user is sent to the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    @Test
    public void writeSettingsCheckFollowsTheGrantAndRequestOpensTheSettingsScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(PermissionUtil.checkWriteSettingPermission(activity));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(PermissionUtil.checkWriteSettingPermission(activity));

        PermissionUtil.requestWriteSettingPermission(activity, 7);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
        assertEquals(7, request.requestCode);
        assertEquals(activity.getString(R.string.prompt_grant_write_settings_permission),
                ShadowToast.getTextOfLatestToast());
    }
}
