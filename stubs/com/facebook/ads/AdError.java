// Plain stand-in for Facebook Audience Network 5.1.0's AdError (see README): why an ad failed.
package com.facebook.ads;

public class AdError {
    /** What every load gets here: there is no ad network to fill it. */
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
