package com.xiaomi.music.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StreamHelper {
    private static final String TAG = "StreamHelper";
    private static final int BUFFER_SIZE = 8192;

    private StreamHelper() {
    }

    /**
     * Closes without throwing. True when there was something to close and it closed cleanly.
     */
    public static boolean closeSafe(Closeable c) {
        if (c == null) {
            return false;
        }
        try {
            c.close();
            return true;
        } catch (IOException e) {
            MusicLog.w(TAG, "close failed", e);
            return false;
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        DirectlyOutputStream out = new DirectlyOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads the stream to its end as UTF-8 text.
     */
    public static String toString(InputStream in) throws IOException {
        return new String(toByteArray(in), StandardCharsets.UTF_8);
    }

    public static JSONObject toJSONObject(InputStream in) throws IOException, JSONException {
        return new JSONObject(toString(in));
    }

    /**
     * A memory sink whose toByteArray hands out its buffer without a copy when the buffer is
     * exactly full.
     */
    public static class DirectlyOutputStream extends ByteArrayOutputStream {
        @Override
        public synchronized byte[] toByteArray() {
            return count == buf.length ? buf : super.toByteArray();
        }
    }
}
