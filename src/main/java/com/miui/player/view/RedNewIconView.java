/*
 * Shows an icon whose visibility follows RedNewIconHelper's display state for the key set by
 * setKey; every method does nothing while the key is null or empty. refreshVisibility reads the
 * state once, while registerListener subscribes so that onChange updates it on each change.
 */
package com.miui.player.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.miui.player.util.RedNewIconHelper;

public class RedNewIconView extends ImageView implements RedNewIconHelper.Item.DisplayListener {
    private String mKey;
    /**
     * Visibility used when hidden. The INVISIBLE default keeps the icon's space; GONE can be set
     * to release it.
     */
    private int mHideState;

    public RedNewIconView(Context context) {
        super(context);
        mKey = null;
        mHideState = View.INVISIBLE;
    }

    public RedNewIconView(Context context,AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mKey = null;
        mHideState = View.INVISIBLE;
    }

    public RedNewIconView(Context context,AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public void setHideState(int state) {
        mHideState = state;
    }

    public void registerListener() {
        if (TextUtils.isEmpty(mKey)) {
            return;
        }

        RedNewIconHelper.getItem(mKey).addListener(this);
    }

    public void unregisterListener() {
        if (TextUtils.isEmpty(mKey)) {
            return;
        }

        // Removal uses the current key, so change the key only after unregistering, or the
        // listener stays on the old item.
        RedNewIconHelper.getItem(mKey).removeListener(this);
    }

    public void refreshVisibility() {
        if (TextUtils.isEmpty(mKey)) {
            return;
        }

        refreshVisibility(RedNewIconHelper.shouldDisplay(mKey));
    }

    public void refreshVisibility(boolean shouldDisplay) {
        if (TextUtils.isEmpty(mKey)) {
            return;
        }

        setVisibility(shouldDisplay ? View.VISIBLE : mHideState);
    }

    @Override
    public void onChange(boolean shouldDisplay) {
        refreshVisibility(shouldDisplay);
    }
}
