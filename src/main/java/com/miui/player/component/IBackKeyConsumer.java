package com.miui.player.component;

/**
 * A fragment or view that may consume the back key before the fragment stack pops.
 */
public interface IBackKeyConsumer {
    /**
     * @return true when the back key was consumed
     */
    boolean handleBackKey();
}
