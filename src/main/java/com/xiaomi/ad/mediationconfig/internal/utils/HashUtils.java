package com.xiaomi.ad.mediationconfig.internal.utils;

public final class HashUtils {

    private HashUtils() {
    }

    /**
     * 32-bit MurmurHash2 of the first length bytes of data. Bytes are read little-endian in blocks
     * of four; the last one to three bytes are mixed in before the final avalanche.
     */
    public static int murmurHash(byte[] data, int length, int seed) {
        final int m = 0x5bd1e995;
        final int r = 24;
        int h = seed ^ length;
        int blocks = length / 4;
        for (int i = 0; i < blocks; i++) {
            int offset = i * 4;
            int k = (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                    | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
            k *= m;
            k ^= k >>> r;
            k *= m;
            h *= m;
            h ^= k;
        }
        int tail = blocks * 4;
        switch (length - tail) {
            case 3:
                h ^= (data[tail + 2] & 0xff) << 16;
                // fall through
            case 2:
                h ^= (data[tail + 1] & 0xff) << 8;
                // fall through
            case 1:
                h ^= data[tail] & 0xff;
                h *= m;
                break;
            default:
                break;
        }
        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;
        return h;
    }
}
