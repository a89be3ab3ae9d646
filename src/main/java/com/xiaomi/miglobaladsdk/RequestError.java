package com.xiaomi.miglobaladsdk;

/**
 * Why an SDK HTTP request failed, handed to HttpUtils.Callback.onFailure.
 */
public class RequestError {
    public final int code;
    public final String message;

    public RequestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "RequestError{code=" + code + ", message=" + message + "}";
    }
}
