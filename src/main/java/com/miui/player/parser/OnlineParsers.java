/*
 * Looks up a parser for a URI in the shared static matcher; a URI whose scheme is not miui-music
 * is first converted to a display URI by HybridUriParser.
 */
package com.miui.player.parser;

import android.net.Uri;

import com.miui.player.component.HybridUriParser;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.util.UriObjectMatcher;
import com.xiaomi.music.parser.Parser;

public class OnlineParsers implements DisplayUriConstants {
    private static final String TAG = "OnlineParsers";
    private static final UriObjectMatcher<Parser> URI_MATCHER = new UriObjectMatcher<>();

    public static Parser find(Uri uri) {
        // Comparing against the literal sends a null scheme down the conversion path instead of
        // throwing.
        if (!"miui-music".equals(uri.getScheme())) {
            uri = HybridUriParser.getDisplayUriFromUrl(uri.toString());
        }
        return URI_MATCHER.get(uri);
    }

}
