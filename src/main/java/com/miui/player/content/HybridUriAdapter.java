/*
 * Converts between the Uri forms used for hybrid pages: it picks an index key from a Uri, unpacks
 * a Uri carried in a fragment, and packs a content Uri's path into a Base64 path segment and back.
 */
package com.miui.player.content;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.xiaomi.music.network.NetworkUtil;

import java.util.List;

public class HybridUriAdapter {
    static final String TAG = "HybridUriAdapter";

    /**
     * Computed once, when the class loads.
     */
    public static final boolean NEED_URL_BASE64 = needBase64();

    // true for release versions below 4.4.4 given as major.minor.patch
    static boolean needBase64() {
        // Parts after the third are ignored. "4.4.2" gives true, while "4.4" or "5.0" gives false.
        String osver = Build.VERSION.RELEASE;
        String[] nums = osver.split("\\.");
        if (nums.length < 3) {
            return false;
        }
        int major = Integer.valueOf(nums[0]);
        int minor = Integer.valueOf(nums[1]);
        int patch = Integer.valueOf(nums[2]);
        if (major > 4) {
            return false;
        }
        if (major < 4) {
            return true;
        }
        if (minor > 4) {
            return false;
        }
        if (minor < 4) {
            return true;
        }
        return patch < 4;
    }

    /**
     * For miui-music Uris with authority web, webview or hungama_payment the index is the url
     * query parameter, which is null if absent. Any other Uri is indexed by its full string.
     */
    public static String buildIndex(Uri uri){
        if("miui-music".equals(uri.getScheme()) && ("web".equals(uri.getAuthority()) 
                || "webview".equals(uri.getAuthority())
                || "hungama_payment".equals(uri.getAuthority()))){
            return uri.getQueryParameter("url");
        }
        return uri.toString();
    }

    public static Uri parseIndexContent(String content) {
        if (content == null) {
            return null;
        }

        Uri uri = Uri.parse(content);
        String fragment = uri.getFragment();
        if (fragment != null) {
            return Uri.parse(fragment);
        } else {
            return null;
        }
    }

    public static Uri encodeByBase64(final Uri in) {
        List<String> pathSegments = in.getPathSegments();
        if (pathSegments == null || pathSegments.size() < 1) {
            return in.buildUpon().appendPath("base64").build();
        }

        String data = in.toString().substring("content://com.miui.player.hybrid".length() + 1);
        String url = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
        return Uri.parse(NetworkUtil.concatPath("content://com.miui.player.hybrid", "base64", url));
    }

    /**
     * Reverses encodeByBase64. A Uri whose first segment is not base64 is returned as is, and a
     * lone base64 segment gives the bare authority. Otherwise the remaining segments are passed to
     * NetworkUtil.concat with a / separator and decoded back into the path.
     */
    public static Uri decodeByBase64(final Uri in) {
        final List<String> pathSegments = in.getPathSegments();
        if (pathSegments == null || pathSegments.size() < 1) {
            return in;
        }

        if (!"base64".equals(pathSegments.get(0))) {
            return in;
        }

        if (pathSegments.size() < 2) {
            return Uri.parse("content://com.miui.player.hybrid");
        }

        String data = NetworkUtil.concat("/", pathSegments.subList(1, pathSegments.size()));
        String url = new String(Base64.decode(data, Base64.DEFAULT));
        return Uri.parse("content://com.miui.player.hybrid/" + url);
    }
}
