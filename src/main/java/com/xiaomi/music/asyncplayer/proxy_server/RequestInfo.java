/*
 * Immutable identity of a proxied request: an id, a url, an optional extra string, and a sequence
 * number from a counter shared by the whole process. encode and decode carry the four fields
 * through StringEncoder and StringDecoder in a fixed order. Equality ignores the sequence, so
 * requests with the same id, url and extra are equal even when their numbers differ.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import android.text.TextUtils;

import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.StringDecoder;
import com.xiaomi.music.util.StringEncoder;
import com.xiaomi.music.util.Strings;

public final class RequestInfo {
    /**
     * Marks a sequence that is missing or unparseable in decode.
     */
    public static final long SEQUENCE_INVALIDE = -1;

    /**
     * Guards the counter so that concurrent callers of nextSequence each get a distinct value.
     */
    private static final Object SEQUENCE_LOCK = new Object();
    private static long SEQUENCE_GENERATOR = 0;

    public final String mId;
    public final String mUrl;
    public final String mExtra;
    public final long mSequence;

    private RequestInfo(String id, String url, String extra, long sequence) {
        mId = id;
        mUrl = url;
        mExtra = extra;
        mSequence = sequence;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof RequestInfo)) {
            return false;
        }
        RequestInfo requestInfo = (RequestInfo) o;
        // The sequence is deliberately left out of the comparison.
        return TextUtils.equals(mId, requestInfo.mId)
            && TextUtils.equals(mUrl, requestInfo.mUrl)
            && TextUtils.equals(mExtra, requestInfo.mExtra);
    }

    @Override
    public int hashCode() {
        // create and decode both reject a null id, so this cannot see null. Objects that are equal
        // share an id, so their hash codes agree.
        return mId.hashCode();
    }

    public long sequence() {
        return mSequence;
    }

    /**
     * A null id or url gives null rather than an exception.
     */
    public static RequestInfo create(String id, String url, String extra) {
        if (id == null || url == null) {
            return null;
        }
        return new RequestInfo(id, url, extra, nextSequence());
    }

    private static long nextSequence() {
        synchronized (SEQUENCE_LOCK) {
            return SEQUENCE_GENERATOR++;
        }
    }

    public String encode() {
        StringEncoder encoder = new StringEncoder();
        encoder.begin(new StringBuilder(), new StringBuilder());
        encoder.write(mId);
        encoder.write(mUrl);
        encoder.write(mExtra);
        encoder.write(String.valueOf(mSequence));
        return encoder.end();
    }

    /**
     * The fields must be read in the order encode wrote them. A missing id or url gives null, and
     * an invalid sequence is replaced with a fresh counter value.
     */
    public static RequestInfo decode(String s) {
        StringDecoder decoder = new StringDecoder();
        decoder.begin(s);
        String id = decoder.read();
        String url = decoder.read();
        String extra = decoder.read();
        String sequenceStr = decoder.read();
        if (id == null || url == null) {
            return null;
        }
        long sequence = Numbers.toLong(sequenceStr, SEQUENCE_INVALIDE);
        if (sequence == SEQUENCE_INVALIDE) {
            sequence = nextSequence();
        }
        return new RequestInfo(id, url, extra, sequence);
    }

    @Override
    public String toString() {
        // The sequence is not shown.
        return Strings.formatStd("[%s, %s, %s]", mId, mUrl, mExtra);
    }
}
