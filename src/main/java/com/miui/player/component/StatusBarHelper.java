package com.miui.player.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.miui.player.R;

/**
 * The activities draw under a transparent status bar; these helpers make room for it in the views
 * at the top and pick dark or light status bar icons.
 */
public final class StatusBarHelper {
    private static final String TAG = "StatusBarHelper";

    private static final int ADJUSTED_PADDING = 1;
    private static final int ADJUSTED_HEIGHT = 1 << 1;
    private static final int ADJUSTED_MARGIN = 1 << 2;

    private StatusBarHelper() {
    }

    /**
     * Lets the content draw under a transparent status bar. Called before the content is set.
     */
    public static void setTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * For a light page behind the status bar: dark icons (Android 6 and later).
     */
    public static void setStateBarLight(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * For a dark page behind the status bar: light icons.
     */
    public static void setStateBarDark(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Marks the adjustment as done on the view; false when it was done already, so that views
     * set up again (an action bar fetched twice) don't grow twice.
     */
    private static boolean markAdjusted(View view, int adjustment) {
        Object tag = view.getTag(R.id.status_bar_adjusted);
        int done = tag instanceof Integer ? (Integer) tag : 0;
        if ((done & adjustment) != 0) {
            return false;
        }
        view.setTag(R.id.status_bar_adjusted, done | adjustment);
        return true;
    }

    /**
     * Adds the status bar height to the view's top padding.
     */
    public static void setViewPaddingWithStatusBar(View view) {
        if (markAdjusted(view, ADJUSTED_PADDING)) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + getStatusBarHeight(view.getContext()),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * Adds the status bar height to a view of fixed height; wrap_content and match_parent views
     * are left alone.
     */
    public static void setViewHeightWithStatusBar(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.height > 0 && markAdjusted(view, ADJUSTED_HEIGHT)) {
            lp.height += getStatusBarHeight(view.getContext());
            view.setLayoutParams(lp);
        }
    }

    /**
     * Adds the status bar height to the view's top margin.
     */
    public static void setViewMarginWithStatusBar(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams && markAdjusted(view, ADJUSTED_MARGIN)) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin += getStatusBarHeight(view.getContext());
            view.setLayoutParams(lp);
        }
    }
}
