/*
 * Tests how host and binder time spans are measured and merged. The first end call reports both
 * spans and the length of their union, and later end calls report nothing.
 */
package com.xiaomi.music.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeCollectorTest {

    @Test
    public void firstEndReportsBothSpansAndTheirUnionOnce() {
        TimeCollector collector = TimeCollector.get();
        // get() returns a shared collector, so it is reset to clear any earlier marks.
        collector.reset();
        collector.startHost(100);
        collector.startBinder(150);
        // the binder still runs: it is cut at the host's end
        TimeCollector.IntervalResult r = collector.endHost(250);
        // Host 100 to 250 is 150, binder 150 to 250 is 100, and their union, 100 to 250, is 150.
        assertEquals(150, r.mHostIntervalInMs);
        assertEquals(100, r.mBinderIntervalInMs);
        assertEquals(150, r.mMergeIntervalInMs);
        // The report has already been made, so ending the binder gives null, and so does a second
        // host end.
        assertNull(collector.endBinder(300));

        assertNull(collector.endHost(400));
    }

    @Test
    public void disjointSpansMergeToTheirSum() {
        // The union of 0..10 and 15..20 is 10 + 5 = 15, and an empty 0..0 adds nothing to 5..15,
        // which is 10.
        assertEquals(15, TimeMarker.Interval.merge(new TimeMarker.Interval(0, 10),
                new TimeMarker.Interval(15, 20)));
        assertEquals(10, TimeMarker.Interval.merge(new TimeMarker.Interval(0, 0),
                new TimeMarker.Interval(5, 15)));
    }
}
