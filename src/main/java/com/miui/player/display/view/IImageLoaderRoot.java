package com.miui.player.display.view;

/**
 * Marks a display that owns its own image loader: DisplayFactory gives it a context with a fresh
 * loader, and its DisplayHelper pauses, resumes, cancels and clears that loader.
 */
public interface IImageLoaderRoot {
}
