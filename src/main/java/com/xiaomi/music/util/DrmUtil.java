/*
 * Scrambles bytes by reversing the order of their four 2-bit groups and applies this to whole
 * files; the reversal undoes itself, so decode just calls encode.
 */
package com.xiaomi.music.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DrmUtil {

    private static final String TAG = "DrmUtil";

    public static byte decode(byte oc) {
        return encode(oc);
    }

    public static byte encode(byte oc) {

        // Example: 0x1B (00 01 10 11) becomes 0xE4 (11 10 01 00); the mask after each shift drops
        // the sign-extended bits of negative bytes.
        byte oc1 = (byte) ((oc << 6) & 0xC0);       // bits 1 0 -> bits 7 6
        byte oc2 = (byte) ((oc << 2) & 0x30);       // bits 3 2 -> bits 5 4
        byte comb = (byte) (oc1 | oc2);
        comb |= (byte)((oc >> 2) & 0xC);            // bits 5 4 -> bits 3 2
        comb |= (byte)((oc >> 6) & 0x3);            // bits 7 6 -> bits 1 0
        return comb;
    }

    /**
     * Streams path to targetPath through an 8000-byte buffer and transforms only the bytes
     * actually read; an error is printed and leaves a partial target.
     */
    public void encodeFile(String path, String targetPath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(path);
            outputStream = new FileOutputStream(targetPath);
            byte[] buffer = new byte[8000];
            int rawLen = inputStream.read(buffer);
            while (rawLen != -1) {
                if (rawLen != 0) {
                    for (int i = 0; i < rawLen; i++) {
                        buffer[i] = encode(buffer[i]);
                    }
                    outputStream.write(buffer, 0, rawLen);
                }
                rawLen = inputStream.read(buffer);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Logs each of the 256 byte values beside its encode-then-decode result, which should equal
     * the input.
     */
    public static void test() {
        byte o = -128;
        for (int i = 0;i < 256; i++) {
            Log.d(TAG, String.format("o%02x  %02x ", o, decode(encode(o))));
            o++;
        }
    }
}
