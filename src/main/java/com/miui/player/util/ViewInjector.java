/*
 * Binds a target's annotated views from a source view through ButterKnife, returning the Unbinder.
 */
package com.miui.player.util;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public class ViewInjector {
    public static Unbinder bind(Object target, View source) {
        return ButterKnife.bind(target, source);
    }
}
