/*
 * Checks PollQueue, which orders the player's Commands: adding a new set-source command drops the
 * commands still pending for the old source, and poll returns the head together with how long it
 * must still wait.
 */
package com.xiaomi.music.asyncplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PollQueueTest {

    @Test
    public void newSourceDropsPendingPlaybackOfTheOldOne() {
        PollQueue queue = new PollQueue();
        queue.add(new Command(Command.TYPE_SET_SOURCE, null, 0));
        queue.add(new Command(Command.TYPE_PREPARE, null, 0));
        queue.add(new Command(Command.TYPE_START, null, 0));
        assertTrue(queue.hasCommand(Command.TYPE_PREPARE));

        Command source = new Command(Command.TYPE_SET_SOURCE, null, 0);
        queue.add(source);
        assertFalse(queue.hasCommand(Command.TYPE_PREPARE));
        // Only the new set-source is left, the earlier one went as well, and poll on an empty
        // queue gives null.
        assertSame(source, queue.poll().first);
        assertNull(queue.poll());
    }

    @Test
    public void delayedHeadStaysUntilDue() {
        PollQueue queue = new PollQueue();
        Command delayed = new Command(Command.TYPE_FADE_MODE, null, 60000);
        queue.add(delayed);
        Pair<Command, Long> pair = queue.poll();
        assertSame(delayed, pair.first);
        // A positive second value is the time left before the 60000 ms delay is due; the head is
        // not removed, so the next poll returns it again.
        assertTrue(pair.second > 0);
        assertEquals(delayed, queue.poll().first);
    }
}
