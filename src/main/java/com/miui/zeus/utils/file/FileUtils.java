/*
 * Widens file permissions: passing false for ownerOnly grants read, or read and execute, to every
 * user.
 */
package com.miui.zeus.utils.file;

import java.io.File;

public final class FileUtils {
    public static void makeReadableExecutable(File file) {
        file.setReadable(true, false);
        file.setExecutable(true, false);
    }

    public static void makeReadable(File file) {
        file.setReadable(true, false);
    }
}
