/*
 * Computes MD5 and other MessageDigest hashes and renders MD5 results as lowercase hex text.
 * Strings are hashed in one update; files and streams are read in 4096-byte chunks by digest().
 * MD5Sum and checkMD5 build on digest() to verify a file against an expected hash, and byte2Hex is
 * the shared encoder for every hex result.
 */
package com.xiaomi.music.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static final String ALGORITHM_MD5 = "MD5";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Turns a signed byte into its unsigned 0..255 value and writes two lowercase hex digits.
     * Examples: -1 gives 127 + 128 = 255, which is "ff"; 10 gives "0a" because values below 16 get
     * a leading zero.
     */
    private static String byte2Hex(byte src) {
        int i = src & 127;
        if (src < 0) {
            i += 128;
        }
        String stmp = Integer.toHexString(i);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(i < 16 ? "0" : "");
        stringBuilder.append(stmp.toLowerCase());
        return stringBuilder.toString();
    }

    public static String MD5_32(String src) {
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM_MD5);
            StringBuffer cStringBuffer = new StringBuffer();
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently under another default encoding.
            byte[] b = src.getBytes();
            digest.update(b, 0, b.length);
            byte[] messageDigest = digest.digest();
            for (byte b2 : messageDigest) {
                cStringBuffer.append(byte2Hex(b2));
            }
            return cStringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Keeps hex characters 8 to 23 of the 32-character digest, which are digest bytes 4 through
     * 11.
     */
    public static String MD5_16(String src) {
        return MD5_32(src).subSequence(8, 24).toString();
    }

    /**
     * Reads until read() returns zero or less and then finishes the hash. The stream is left open
     * for the caller to close. An unknown algorithm name is rethrown unchecked.
     */
    public static byte[] digest(InputStream data, String algorithm) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[4096];
            while (true) {
                int read = data.read(buffer);
                int read2 = read;
                if (read <= 0) {
                    return digest.digest();
                }
                digest.update(buffer, 0, read2);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
    }

    /**
     * Any failure is only logged, so the result is then an empty string rather than an exception.
     */
    public static String MD5Sum(File file) {
        StringBuilder hexString = new StringBuilder();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] digest = digest(in, ALGORITHM_MD5);
            for (byte b : digest) {
                hexString.append(byte2Hex(b));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamHelper.closeSafe(in);
        }
        return hexString.toString();
    }

    public static boolean checkMD5(File file, String md5) {
        // MD5Sum produces lowercase hex, so the expected value is lowercased before the exact
        // comparison, which makes the check case-insensitive.
        if (file == null || !file.exists() || md5 == null || !MD5Sum(file).equals(md5.toLowerCase())) {
            return false;
        }
        return true;
    }
}
