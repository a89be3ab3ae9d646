package com.miui.player.executor;

/**
 * A unit of background work run by a CommandExecutor.
 */
public interface Command {

    /**
     * Progress callback handed to execute.
     */
    interface OnProgressUpdateListener {
    }

    void execute(OnProgressUpdateListener listener);
}
