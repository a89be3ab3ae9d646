package com.xiaomi.music.util;

/**
 * Reads back the fields of a string made by StringEncoder.
 */
public class StringDecoder {
    private String mIn;
    private int mPos;
    private final StringBuilder mField = new StringBuilder();

    /**
     * Starts reading s; a null s has no fields.
     */
    public void begin(String s) {
        mIn = s;
        mPos = 0;
    }

    /**
     * The next field; null for a null field and when no field is left.
     */
    public String read() {
        if (mIn == null || mPos >= mIn.length()) {
            return null;
        }
        mField.setLength(0);
        boolean isNull = false;
        while (mPos < mIn.length()) {
            char c = mIn.charAt(mPos++);
            if (c == StringEncoder.SEPARATOR) {
                break;
            }
            if (c == StringEncoder.ESCAPE && mPos < mIn.length()) {
                char next = mIn.charAt(mPos++);
                if (next == StringEncoder.NULL_MARK) {
                    isNull = true;
                } else {
                    mField.append(next);
                }
            } else {
                mField.append(c);
            }
        }
        return isNull ? null : mField.toString();
    }

    public void end() {
        mIn = null;
        mPos = 0;
    }
}
