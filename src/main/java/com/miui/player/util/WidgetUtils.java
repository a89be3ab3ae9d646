/*
 * Reports whether any home-screen widget of the app's three providers is placed, and reads the
 * right-to-left flag from resources.
 */
package com.miui.player.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.miui.player.R;
import com.miui.player.widget.MusicBigWidgetProvider;
import com.miui.player.widget.MusicMiddleWidgetProvider;
import com.miui.player.widget.MusicSmallWidgetProvider;

public class WidgetUtils {
    /**
     * Checks the small, middle and big providers in turn and returns true at the first one with a
     * placed widget id; returns false only when all three report none.
     */
    public static boolean hasWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MusicSmallWidgetProvider.class));
        if (ids.length > 0) {
            return true;
        }
        ids = manager.getAppWidgetIds(new ComponentName(context, MusicMiddleWidgetProvider.class));
        if (ids.length > 0) {
            return true;
        }
        ids = manager.getAppWidgetIds(new ComponentName(context, MusicBigWidgetProvider.class));
        if (ids.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Follows the boolean resource value chosen for the given context's configuration.
     */
    public static boolean isRTL(Context context) {
        return context.getResources().getBoolean(R.bool.is_right_to_left);
    }
}
