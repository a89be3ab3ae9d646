/*
 * Reads a named asset file into a string through StreamHelper, returning null instead of throwing
 * when the asset cannot be opened or read.
 */
package com.miui.player.util.recommend;

import android.content.Context;
import android.content.res.AssetManager;

import com.xiaomi.music.util.StreamHelper;

import java.io.IOException;

public class AssetUtil {

    public static String readStringFromAsset(Context context, String name) {
        AssetManager assets = context.getAssets();
        try {
            return StreamHelper.toString(assets.open(name));
        } catch (IOException e) {
            return null;
        }
    }
}
