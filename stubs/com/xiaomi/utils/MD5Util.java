// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): the MD5 of a text as
// 32 hex digits, handing on to the tree's MD5.
package com.xiaomi.utils;

import com.xiaomi.music.util.MD5;

public final class MD5Util {

    public static String md5(String text) {
        return MD5.MD5_32(text);
    }
}
