/*
 * Maps a Volley failure to an integer error code by its concrete type, and classifies connection
 * and network failures further by their cause. Only an IOException cause consults current network
 * availability, so the same failed request can map to different codes depending on connectivity at
 * the moment of parsing.
 */
package com.xiaomi.music.online;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.xiaomi.music.network.NetworkUtil;

import java.io.IOException;

public final class VolleyErrorParser {
    /**
     * 解析网络异常
     *
     * @param error volley请求返回的异常
     * @return 错误码
     *  1）AuthFailureError：-10;
     *  2）ParseError：-2;
     *  3) TimeoutError：-17;
     *  4) NoConnectionError、NetworkError：由 cause 解析;
     *  5) 其他异常：-1;
     */
    public static int parse(VolleyError error) {
        // A null error gets the same code as an unrecognized one.
        if (error == null) {
            return -1;
        }

        int errorCode;
        if (error instanceof AuthFailureError) {
            errorCode = -10;
        } else if (error instanceof ParseError) {
            errorCode = -2;
        } else if (error instanceof TimeoutError) {
            errorCode = -17;
        } else if (error instanceof NoConnectionError) {
            errorCode = parseException(error.getCause());
        } else if (error instanceof NetworkError) {
            errorCode = parseException(error.getCause());
        } else {
            errorCode = -1;
        }
        return errorCode;
    }

    /**
     * 解析 {@link NoConnectionError} 和 {@link NetworkError} 的 cause
     *
     * @param exception 网络请求异常
     *
     * @return 错误码
     *  1) IOException 且无网络：-12;
     *  2) IOException 且有网络：-16;
     *  3）其他异常：-1;
     */
    private static int parseException(Throwable exception) {
        int errorCode;
        // A null cause fails instanceof and falls to -1, as does any non-IO cause such as a
        // runtime exception.
        if (exception instanceof IOException) {
            // Availability is read now, not when the request failed; for example, an IOException
            // while the network is allowed gives -16.
            boolean isNetworkAvailable = NetworkUtil.isNetworkAllow();
            errorCode = isNetworkAvailable ?
                    -16 : -12;
        } else {
            errorCode = -1;
        }
        return errorCode;
    }
}
