package com.miui.player.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A helper that check something with delay loop
 */
public class LoopChecker {

    public static interface CheckAction {
        /**
         * do a check during the check cycle
         *
         * @return true if check success, need not check anymore
         */
        public boolean handle();
    }

    private static final int MSG_CHECKING = 1;

    private final CheckAction mAction;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so a LoopChecker must be
     * created on a thread that has one, and every delayed check runs there.
     */
    private final Handler mHandler = new InnerHandler(this);

    public LoopChecker(CheckAction action) {
        mAction = action;
    }

    /**
     * start to check with loop and delay in milliseconds
     *
     * @param loop number of checks
     * @param delay delay between two checks
     */
    public void startCheck(int loop, int delay, int initialDelay) {
        // Cancels any earlier chain so that restarting never leaves two loops running.
        reset();
        // With no initial delay the first check runs synchronously on the caller's thread.
        if (initialDelay <= 0) {
            // we don't need use handler
            doCheck(loop, delay);
        } else {
            Message msg = mHandler.obtainMessage(MSG_CHECKING, loop, delay);
            mHandler.sendMessageDelayed(msg, initialDelay);
        }
    }

    void doCheck(int loop, int delay) {
        // Drops any queued check so that only one chain is ever pending.
        mHandler.removeMessages(MSG_CHECKING);
        boolean finished = false;
        finished = mAction.handle();
        if (!finished) {
            // loop counts every check, including this one: loop 3 gives at most three handle()
            // calls. A loop of zero or less passed to startCheck still runs one check.
            loop--;
            if (loop > 0) {
                Message msg = mHandler.obtainMessage(MSG_CHECKING, loop, delay);
                mHandler.sendMessageDelayed(msg, delay);
            }
        }
    }

    public void reset() {
        mHandler.removeMessages(MSG_CHECKING);
    }

    /**
     * Static, holding the checker weakly, so queued messages don't keep it alive. Once it is
     * collected, pending checks are dropped.
     */
    private static class InnerHandler extends Handler {
        WeakReference<LoopChecker> checkerRef;

        InnerHandler(LoopChecker checker) {
            super();
            checkerRef = new WeakReference<LoopChecker>(checker);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECKING:
                    if (checkerRef.get() == null)
                        return;
                    checkerRef.get().doCheck(msg.arg1, msg.arg2);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * check action in a loop count with delay in milliseconds
     *
     * @param action action to run on each check
     * @param loop number of checks
     * @param delay delay between two checks
     * @return loop checker, null if loop count is not positive
     */
    public static LoopChecker check(CheckAction action, int loop, int delay,
                                    int initialDelay) {
        LoopChecker checker = null;
        // A non-positive loop runs no check and returns null.
        if (loop > 0) {
            checker = new LoopChecker(action);
            checker.startCheck(loop, delay, initialDelay);
        }
        return checker;
    }

    public static LoopChecker check(CheckAction action, int loop, int delay) {
        return check(action, loop, delay, 0);
    }

}
