package com.xiaomi.music.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the charset of raw tag text, which old players often wrote in a local encoding.
 */
public final class CharsetUtils {
    private static final String[] CANDIDATES = {"UTF-8", "GBK", "Big5"};

    private CharsetUtils() {
    }

    /**
     * The first of UTF-8, GBK and Big5 that decodes all the bytes without error; null when none
     * does.
     */
    public static String detectCharset(byte[] data) {
        if (data == null) {
            return null;
        }
        for (String name : CANDIDATES) {
            try {
                Charset.forName(name).newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data));
                return name;
            } catch (CharacterCodingException e) {
                // try the next charset
            }
        }
        return null;
    }
}
