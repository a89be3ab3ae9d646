/*
 * Measures the serialized size of data. Bundles are measured through an Android Parcel, and other
 * objects through Java object serialization.
 */
package com.xiaomi.music.util;

import android.os.Bundle;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class MemoryUtils {
    private MemoryUtils() {
    }

    public static int getBundleSizeInBytes(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        // writeValue also writes a type tag ahead of the bundle, so the count covers a little more
        // than the bundle's own contents.
        parcel.writeValue(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes.length;
    }

    /**
     * The count includes the object-stream header. A null argument gives -1, and an object that is
     * not Serializable makes writeObject throw an IOException.
     */
    public static int sizeOf(Object javaObject) throws IOException {
        if (javaObject == null) {
            return -1;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buffer);
        out.writeObject(javaObject);
        out.flush();
        out.close();
        return buffer.toByteArray().length;
    }
}
