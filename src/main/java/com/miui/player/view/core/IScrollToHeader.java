package com.miui.player.view.core;

/**
 * A scrolling view that can go back to its top.
 */
public interface IScrollToHeader {
    void scrollToHeader();
}
