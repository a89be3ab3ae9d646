package com.miui.player.hybrid.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant or a parameter key that the pages use: the API level it came with, the type of
 * its value and, as text, its default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsFeatureField {
    int APILevel();

    Type type();

    String dft() default "";

    enum Type {
        CONSTANTS, BOOLEAN, INT, LONG, STRING, STRING_ARRAY, INT_ARRAY, JSONOBJECT, JSONARRAY
    }
}
