package com.miui.player.phone.ui.testmode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The test mode screen: a tapped remote-config switch is stored and shows again when the
 * screen is opened anew; the dump menu writes a heap dump and says where.
 */
@RunWith(RobolectricTestRunner.class)
public class TestModeActivityTest {
    @Rule
    public final Device mDevice = new Device();

    private Activity open() {
        return mDevice.start(new Intent().setClassName("com.miui.player", TestModeActivity.class.getName()));
    }

    private static CheckBox firstSwitch(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.test_mode_switch);
    }

    @Test
    public void switchesAreStoredAndDumpRuns() {
        Activity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        String key = ((TextView) list.getChildAt(0).findViewById(R.id.text_title)).getText().toString();
        assertFalse(firstSwitch(activity).isChecked());
        mDevice.click(mDevice.find(key));
        assertTrue(firstSwitch(activity).isChecked());

        activity = open();
        assertTrue(firstSwitch(activity).isChecked());
        shadowOf(activity).clickMenuItem(R.id.menu_dump);
        // the heap dump runs on a thread of its own, slower the bigger the heap
        mDevice.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("dump success! Path:"));
    }
}
