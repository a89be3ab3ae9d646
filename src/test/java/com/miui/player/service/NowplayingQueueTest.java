/*
 * Checks BaseQueue on its own, with no service, using ids of the form 1$x. queue() sets the
 * shuffle and repeat modes before the ids, makes the first id current and replaces any existing
 * contents. Repeat mode 0 loops the whole queue, 1 repeats the current song unless next is given
 * true, and 2 stops after the last song. Shuffle mode 1 plays every song once before a new round
 * begins.
 */
package com.miui.player.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Queue order and play modes, on the queue BaseQueue builds.
 */
@RunWith(RobolectricTestRunner.class)
public class NowplayingQueueTest {

    private static BaseQueue queue(int shuffleMode, int repeatMode, String... ids) {
        BaseQueue queue = BaseQueue.createDefaultQueue();
        queue.setShuffleMode(shuffleMode);
        queue.setRepeatMode(repeatMode);
        queue.setAudioIds(ids, 0, QueueDetail.AddAction.CLEAR, null);
        return queue;
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastSong() {
        BaseQueue queue = queue(0, 0, "1$a", "1$b", "1$c");
        assertEquals("1$b", queue.next(false));
        assertEquals("1$c", queue.next(false));
        assertEquals("1$a", queue.next(false));
        // prev also wraps: from 1$a it goes to the last song.
        assertEquals("1$c", queue.prev());

        // repeat one: the song again, unless the user skips
        queue.setRepeatMode(1);
        assertEquals("1$c", queue.next(false));
        assertEquals("1$a", queue.next(true));

        // repeat mode 2 (play all): nothing after the last song, a skip still wraps
        queue.setRepeatMode(2);
        queue.setPosition(2);
        // Returns null, and the position stays on the last song.
        assertNull(queue.next(false));
        assertEquals(2, queue.position());
        assertEquals("1$a", queue.next(true));
    }

    @Test
    public void shufflePlaysEachSongOncePerRound() {
        String[] ids = {"1$a", "1$b", "1$c", "1$d", "1$e", "1$f"};
        BaseQueue queue = queue(1, 0, ids);
        Set<String> round = new HashSet<>();
        round.add(queue.peek());
        for (int i = 1; i < ids.length; i++) {
            String next = queue.peekNext(false);
            assertEquals(next, queue.next(false));
            round.add(next);
        }
        assertEquals(ids.length, round.size());
        String last = queue.peek();
        // After the sixth song no next song is known, yet next still starts another round.
        assertNull(queue.peekNext(false));
        // a new round begins with another song
        String first = queue.next(false);
        assertNotEquals(last, first);
    }

    @Test
    public void addingAndRemovingKeepsTheCurrentSong() {
        BaseQueue queue = queue(0, 0, "1$a", "1$b", "1$c");
        // A song already in the queue is not added again, and the call returns false.
        assertFalse(queue.setAudioIds(new String[]{"1$b"}, -1, QueueDetail.AddAction.LAST, null));
        assertTrue(queue.setAudioIds(new String[]{"1$d"}, -1, QueueDetail.AddAction.LAST, null));
        assertTrue(queue.setAudioIds(new String[]{"1$c"}, -1, QueueDetail.AddAction.NEXT, null));
        // NEXT moves 1$c to just after the current 1$a instead of adding a copy, giving a, c, b,
        // d.
        assertArrayEquals(new String[]{"1$a", "1$c", "1$b", "1$d"}, queue.getQueue());

        assertTrue(queue.move(0, 3));
        assertEquals("1$a", queue.peek());
        // Moving the current song to the end keeps it current, now at position 3.
        assertEquals(3, queue.position());
        // the current song removed: its neighbour becomes current
        assertEquals(1, queue.remove(new String[]{"1$a"}));
        // With c, b and d left, 1$d, the song just before 1$a, becomes current.
        assertEquals("1$d", queue.peek());
    }
}
