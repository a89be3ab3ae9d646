package com.miui.player.hybrid.function;

import com.xiaomi.music.hybrid.HybridView;
import com.xiaomi.music.parser.JSON;

import java.util.List;

/**
 * Asks the page to load again the data under the given keys, through its MusicHybridReload(keys)
 * function; a page without that function is loaded again whole.
 */
public final class ReloadPage {
    static final String FUNCTION = "MusicHybridReload";

    public static void call(HybridView view, List<String> keys) {
        view.evaluateJavascript("typeof " + FUNCTION + " == 'function' ? " + FUNCTION + "("
                + JSON.stringify(keys) + ") : location.reload()", null);
    }
}
