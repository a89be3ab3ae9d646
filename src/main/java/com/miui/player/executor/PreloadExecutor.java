package com.miui.player.executor;

/**
 * Runs the start-up preload commands in order, off the main thread.
 */
public final class PreloadExecutor {
    private static final CommandExecutor sExecutor = new CommandExecutorImpl();

    private PreloadExecutor() {
    }

    public static void submit(Command command) {
        sExecutor.submit(command, 0, false);
    }
}
