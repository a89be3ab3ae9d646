/*
 * Resolves a URI to the string registered for it in a shared UriObjectMatcher.
 */
package com.miui.player.util;

import android.net.Uri;

import com.miui.player.component.HybridUriParser;
import com.miui.player.display.model.DisplayUriConstants;

public class RequestUrlDef implements DisplayUriConstants {
    private static final String TAG = "RequestUrlDef";

    private static final UriObjectMatcher<String> URI_MATCHER = new UriObjectMatcher<String>();

    public static String find(Uri uri) {
        Uri realUri;
        // Any scheme other than miui-music, including a null scheme, is first converted to a
        // display URI by HybridUriParser; uri itself must not be null.
        if (!"miui-music".equals(uri.getScheme())) {
            realUri = HybridUriParser.getDisplayUriFromUrl(uri.toString());
        } else {
            realUri = uri;
        }
        return URI_MATCHER.get(realUri);
    }
}
