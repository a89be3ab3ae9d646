/*
 * T-shaped root card that, once inflated, asks the sync manager to download, passing false.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.player.cloud.hungama.HungamaMusicSyncManager;

public class FavoriteTShapeCard extends TShapeRootCard {

    public FavoriteTShapeCard(Context context) {
        this(context, null);
    }

    public FavoriteTShapeCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoriteTShapeCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once per inflated card, not once per bind.
        HungamaMusicSyncManager.download(getContext(), false);
    }

}
