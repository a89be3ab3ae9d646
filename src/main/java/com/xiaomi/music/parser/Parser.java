package com.xiaomi.music.parser;

/**
 * Turns an F into a T.
 */
public interface Parser<T, F> {
    T parse(F from) throws Throwable;
}
