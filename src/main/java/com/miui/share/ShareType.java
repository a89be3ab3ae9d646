/*
 * Returns the low 8 bits of a share flag as its type (0–255); for example, 0x0203 gives 3.
 */
package com.miui.share;

public class ShareType {

    public static int getShareType(int shareFlag) {
        return (shareFlag & 0xff) >> 0;
    }

}
