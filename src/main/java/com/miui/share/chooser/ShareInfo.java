/*
 * Immutable description of one share target: its fields are public and final, and instances come
 * only from create.
 */
package com.miui.share.chooser;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One target in the share chooser; onClickListener runs the share.
 */
public class ShareInfo {
    /**
     * Stored as given; nothing here reads it, so callers decide what it means.
     */
    public final int flag;
    public final Drawable icon;
    public final CharSequence title;
    public final View.OnClickListener onClickListener;

    private ShareInfo(int flag, Drawable icon, CharSequence title, View.OnClickListener onClickListener) {
        this.flag = flag;
        this.icon = icon;
        this.title = title;
        this.onClickListener = onClickListener;
    }

    public static ShareInfo create(int flag, Drawable icon, CharSequence title, View.OnClickListener onClickListener) {
        return new ShareInfo(flag, icon, title, onClickListener);
    }
}
