/*
 * Builds sort keys for strings by turning each character into a short code: an uppercase letter
 * plus '_' for Latin letters, '_' plus the digit for digits, and the uppercase first pinyin letter
 * plus a space for other characters. Per-character codes are cached, and each thread reuses its
 * own StringBuilders.
 */
package com.xiaomi.music.util;

import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocaleSortUtils {

    public static final String DEFAULT_SORTKEY = "___";
    public static final char DEFAULT_SORTCHAR = '_';

    /**
     * Two builders are needed: getSortKey(String) holds STL_1's builder while each
     * getSortKey(char) call clears and fills STL_2's.
     */
    protected static final ThreadLocal<StringBuilder> STL_1 = new ThreadLocal();
    protected static final ThreadLocal<StringBuilder> STL_2 = new ThreadLocal();

    private static final Map<Character, String> sPinyinMap = new ConcurrentHashMap(50);

    private LocaleSortUtils() {
    }

    public static String getSortKey(String str) {
        String sortkey;
        if(str != null && !str.isEmpty()) {
            StringBuilder sb = buildString(STL_1);

            for(int i = 0; i < str.length(); ++i) {
                // Each code is followed by a space, so "a7" gives "A_ _7 "; null or empty input
                // gives "___".
                sb.append(getSortKey(str.charAt(i)));
                sb.append(' ');
            }

            sortkey = sb.toString();
        } else {
            sortkey = null;
        }

        return sortkey != null?sortkey:"___";
    }

    public static String getSortKey(char ch) {
        String pinyin = sPinyinMap.get(ch);
        if(pinyin != null) {
            return pinyin;
        }
        else{

            if(ch == DEFAULT_SORTCHAR) {
                pinyin = DEFAULT_SORTKEY;
            } else {
                if(Utils.isLetter(ch)) {
                    pinyin = buildString(STL_2).append(Character.toUpperCase(ch)).append('_').toString();
                } else if(Utils.isDigit(ch)) {
                    pinyin = buildString(STL_2).append('_').append(ch).toString();
                } else {

                    pinyin = Pinyin.toPinyin(ch);
                    // Characters whose pinyin does not start with a letter all share "__ "; a
                    // pinyin code such as "Z " differs from the Latin "Z_" only in its last
                    // character.
                    if(!TextUtils.isEmpty(pinyin) && Utils.isLetter(pinyin.charAt(0))) {
                        char sortChar = Character.toUpperCase(pinyin.charAt(0));
                        pinyin = buildString(STL_2).append(sortChar).append(' ').toString();
                    } else {
                        pinyin = buildString(STL_2).append("__ ").toString();
                    }
                }
            }

            sPinyinMap.put(ch, pinyin);
            return pinyin;
        }
    }

    /**
     * Returns the calling thread's builder, emptied; its contents last only until the next
     * buildString call on the same ThreadLocal.
     */
    private static StringBuilder buildString(ThreadLocal<StringBuilder> local) {
        StringBuilder sb = local.get();
        if(sb == null) {
            sb = new StringBuilder();
            local.set(sb);
        } else {
            sb.delete(0, sb.length());
        }

        return sb;
    }
}
