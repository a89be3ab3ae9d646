package com.miui.player.hybrid.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose fields travel between the pages and the app as JSON (arguments, results and
 * constants), so its field names are part of the pages' interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsFeatureType {
}
