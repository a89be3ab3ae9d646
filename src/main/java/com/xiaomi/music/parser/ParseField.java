package com.xiaomi.music.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field, getter or setter for ObjectParser and its siblings: the name it goes under and
 * the directions it takes part in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ParseField {
    /**
     * The name; empty means the field's own name (methods must give one).
     */
    String name() default "";

    boolean serialize() default true;

    boolean deserialize() default true;
}
