package com.miui.player.cloud;

/**
 * A sync step that could not read or write the music database.
 */
public class MusicSyncException extends Exception {

    public MusicSyncException(String message) {
        super(message);
    }
}
