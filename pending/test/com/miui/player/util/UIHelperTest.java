package com.miui.player.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.miui.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIHelperTest {

    @Test
    public void makeTimeStringGivesPaddedMinutesAndSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("00:00", UIHelper.makeTimeString(context, 0, R.string.durationformatshort_padding_with_0));
        assertEquals("01:05", UIHelper.makeTimeString(context, 65999, R.string.durationformatshort_padding_with_0));
        // past an hour the minutes go on counting
        assertEquals("75:00", UIHelper.makeTimeString(context, 75 * 60 * 1000L));
    }
}
