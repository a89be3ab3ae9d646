package com.miui.player.util;

/**
 * Wraps or adjusts an object and returns the result, which may be the same object.
 */
public interface Decorator<T> {
    T decorate(T t);
}
