package com.xiaomi.music.plugin;

/**
 * A part of the app that a PluginConnector hands out by name.
 */
public interface PluginComponent {
    String getName();

    int getVersion();
}
