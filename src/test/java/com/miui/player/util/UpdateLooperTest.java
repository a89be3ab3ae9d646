/*
 * Drives UpdateLooper on Robolectric's main looper, whose clock moves only when the test idles it.
 * The Updater returns the delay before its next call, and -1 ends the loop; resume starts it and
 * pause stops it.
 */
package com.miui.player.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateLooperTest {

    @Test
    public void pollsWithTheReturnedDelayUntilMinusOne() {
        final List<Boolean> calls = new ArrayList<>();
        // Delays returned by the first, second and third call in turn.
        final long[] delays = {500, 500, -1};
        UpdateLooper looper = new UpdateLooper(new UpdateLooper.Updater() {
            @Override
            public long update(boolean fromStart) {
                calls.add(fromStart);
                return delays[calls.size() - 1];
            }
        });

        looper.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        // 499 ms is just short of the first 500 ms delay, so no second call yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(1, calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // the third call returned -1: nothing more is scheduled
        assertEquals(3, calls.size());
        // Only the call made by resume gets fromStart true; calls that reschedule themselves get
        // false.
        assertEquals(true, calls.get(0));
        assertEquals(false, calls.get(1));
    }

    @Test
    public void pauseStopsTheLoop() {
        final int[] count = {0};
        UpdateLooper looper = new UpdateLooper(new UpdateLooper.Updater() {
            @Override
            public long update(boolean fromStart) {
                count[0]++;
                return 100;
            }
        });
        looper.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        looper.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Calls at 0, 100 and 200 ms fit into 250 ms; after pause none run, so the count stays 3.
        assertEquals(3, count[0]);
    }
}
