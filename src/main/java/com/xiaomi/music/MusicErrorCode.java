/*
 * Negative integer codes for the kinds of failure a music operation can report. Fields of an
 * interface are implicitly public static final, so callers read them as constants, and each value
 * here is distinct.
 */
package com.xiaomi.music;

public interface MusicErrorCode {

    int ERROR_UNKNOWN = -1;
    int ERROR_BAD_JSON = -2;
    int ERROR_BAD_FORMAT = -3;
    int ERROR_SEARCH_TYPE = -4;
    int ERROR_ILLEGAL_ARG = -5;
    int ERROR_ILLEGAL_STATE = -6;
    int ERROR_DATA_EMPTY = -7;
    int ERROR_UNACCEPT_SOURCE = -8;
    int ERROR_NOT_LOGIN = -9;
    int ERROR_SERVICE_TOKEN_BAD = -10;
    int ERROR_CP_TOKEN_BAD = -14;
    int ERROR_NETWORK_DISALLOW = -12;
    int ERROR_UNSUPPORTED = -13;
    int ERROR_RETRY_MANY_TIMES = -15;
    int ERROR_NETWORK_ERROR = -16;
    int ERROR_TIMEOUT = -17;
    int ERROR_VIP_REQUIRED = -18;
    int ERROR_VIP_UPGRADE = -19;
    int ERROR_VIP_DOWNLOAD_LIMITED = -20;
    int ERROR_ALAKA = -21;

    /**
     * The four deprecated codes keep their values from -22 to -25, so the codes from -26 onward
     * continue after them.
     */
    @Deprecated
    int ERROR_RESOURCE_NOT_FOUND = -22;

    @Deprecated
    int ERROR_CLOUD_AUTH_FAILED = -23;

    @Deprecated
    int ERROR_CLOUD_RETRIABLE_ERROR = -24;

    @Deprecated
    int ERROR_CLOUD_UNKNOW_ERROR = -25;

    int ERROR_ALERT_TARGET = -26;

    int ERROR_SERVER_INTERNAL = -27;
    int ERROR_SERVICE_TOKEN_EXPIRED = -28;
    int ERROR_CP_TOKEN_EXPIRED = -29;
    int ERROR_ONLINE_UNSUPPORT = -30;

}
