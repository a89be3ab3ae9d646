/*
 * Applies a style over a context and reads the given attributes, so callers can look up the
 * resource each one references. forNotification builds one for the app's Theme style. The
 * TypedArray is held until recycle, after which resolve must not be called.
 */
package com.miui.player.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;

/**
 * Helper class for resolving resource ids of styled attributes from a theme,
 * e.g. for the notification builder.
 */
public final class ThemeResolver {
    private final Context mContext;

    private final TypedArray mArray;

    public ThemeResolver(Context context, int style, int[] attrs) {
        mContext = new ContextThemeWrapper(context, style);
        mArray = mContext.obtainStyledAttributes(attrs);
    }

    public int resolve(final int index) {
        final TypedValue tv = mArray.peekValue(index);
        if (tv != null) {
            // This is 0 when the value is not a resource reference.
            return tv.resourceId;
        }
        // Returned when the attribute has no value in the style.
        return -1;
    }

    public void recycle() {
        mArray.recycle();
    }

    public static ThemeResolver forNotification() {
        return new ThemeResolver(ApplicationHelper.instance().getContext(),
                R.style.Theme,
                R.styleable.Theme);
    }
}
