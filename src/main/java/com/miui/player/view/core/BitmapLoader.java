/*
 * Contract for loading a picture asynchronously at full and icon size, each with a background
 * color, reporting through callbacks for the image, the icon or cancellation.
 */
package com.miui.player.view.core;

import android.graphics.Bitmap;

public interface BitmapLoader {
    public final static int INVALID_COLOR = -1;

    public void loadIconAsync(BitmapLoadListener listener);

    public void loadAsync(BitmapLoadListener listener);

    public void cancel();

    public interface BitmapLoadListener {
        public void onLoad(BitmapLoader loader, Bitmap bm, int bkColor);

        public void onIconLoad(BitmapLoader loader, Bitmap bm, int bkColor);

        public void onCancelled(BitmapLoader loader);
    }
}
