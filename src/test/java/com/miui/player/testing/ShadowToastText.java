package com.miui.player.testing;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast with the one thing of the platform's that it lacks: makeText takes a null
 * text, which the caller sets afterwards (the app's ToastHelper does so). Set for every test in
 * robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowToastText extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
