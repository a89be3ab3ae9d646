package com.xiaomi.music.asyncplayer;

import android.util.Pair;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

/**
 * Command queue of AsyncAudioPlayer, ordered as Command compares (creation order). A new command
 * drops the queued ones it makes obsolete: a queued command goes when the new command's type is in
 * its remove set, e.g. a new set-source drops a pending start.
 */
final class PollQueue {
    private final PriorityQueue<Command> mQueue = new PriorityQueue<Command>();

    public synchronized void add(Command command) {
        Iterator<Command> it = mQueue.iterator();
        while (it.hasNext()) {
            if (it.next().isRemovable(command)) {
                it.remove();
            }
        }
        mQueue.add(command);
    }

    /**
     * Returns null when the queue is empty. Otherwise the head with its remaining delay in
     * milliseconds: a head that is due (delay <= 0) is taken off the queue, a delayed one stays and
     * the caller polls again after the delay.
     */
    public synchronized Pair<Command, Long> poll() {
        Command head = mQueue.peek();
        if (head == null) {
            return null;
        }
        long delay = head.getDelay(TimeUnit.MILLISECONDS);
        if (delay <= 0) {
            mQueue.poll();
        }
        return Pair.create(head, delay);
    }

    public synchronized boolean hasCommand(int type) {
        for (Command command : mQueue) {
            if (command.mType == type) {
                return true;
            }
        }
        return false;
    }
}
