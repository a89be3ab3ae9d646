package com.miui.player.executor;

/**
 * Runs submitted commands one after another on its own worker thread.
 */
public interface CommandExecutor {

    /**
     * @param delay milliseconds to wait before the command may run
     * @param atFront run it before the commands already waiting, when it has no delay
     */
    void submit(Command command, int delay, boolean atFront);
}
