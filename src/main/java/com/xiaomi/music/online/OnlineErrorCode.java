/*
 * Adds the success code OK = 1 to the inherited error codes.
 */
package com.xiaomi.music.online;

import com.xiaomi.music.MusicErrorCode;

public interface OnlineErrorCode extends MusicErrorCode {
    public static final int OK = 1;


}
