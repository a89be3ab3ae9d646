package com.xiaomi.music.util;

/**
 * Packs strings, nulls included, into one string that StringDecoder reads back in order.
 * Each field ends with ';'. In a field '\' and ';' are escaped with '\', and a null field is
 * written as "\0": [a;b, null, ""] gives "a\;b;\0;;".
 */
public class StringEncoder {
    static final char ESCAPE = '\\';
    static final char SEPARATOR = ';';
    static final char NULL_MARK = '0';

    private StringBuilder mOut;

    public StringEncoder begin() {
        return begin(new StringBuilder(), null);
    }

    /**
     * Starts over, writing into out; the second builder is not needed by this format.
     */
    public StringEncoder begin(StringBuilder out, StringBuilder unused) {
        out.setLength(0);
        mOut = out;
        return this;
    }

    public void write(String field) {
        if (field == null) {
            mOut.append(ESCAPE).append(NULL_MARK);
        } else {
            for (int i = 0; i < field.length(); i++) {
                char c = field.charAt(i);
                if (c == ESCAPE || c == SEPARATOR) {
                    mOut.append(ESCAPE);
                }
                mOut.append(c);
            }
        }
        mOut.append(SEPARATOR);
    }

    public String end() {
        String s = mOut.toString();
        mOut = null;
        return s;
    }
}
