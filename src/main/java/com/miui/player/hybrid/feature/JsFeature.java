package com.miui.player.hybrid.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a feature that a page's script can call: the API level it came with, and how it answers
 * (bits: 1 at once, through invokeSync; 4 later, through the callback, in invokeCallback).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsFeature {
    int APILevel();

    int mode();
}
