/*
 * Walks a directory tree with java.io.File and hands each audio file and each visited folder to a
 * FileScannerClient, which does the importing.
 */
package com.miui.player.scanner;

import com.xiaomi.music.scanner.FileScannerClient;

import java.io.File;

final class JavaFileScannerImpl extends FileScannerImpl {
    // maximum depth of nested folders to scan
    private static final int MAX_RECUSION = 10;

    /**
     * Depth 0 is the start path, so levels 0 to 9 are visited and hidden entries are skipped. A
     * folder with a nonzero white-list state is reported with skipSubFolder set, and its children
     * are not walked, when forceScan is on or the folder holds .nomedia. Children are therefore
     * always walked with forceScan false. The method returns 1 only when the client skips the
     * folder, and results of nested calls are ignored.
     */
    private int processDirectory(File srcDir, FileScannerClient client, boolean forceScan, int recursionLevel) {
        if (recursionLevel >= MAX_RECUSION) {
            return 0;
        }

        if (srcDir.isHidden()) {
            return 0;
        }

        if (srcDir.isFile()) {
            String path = srcDir.getAbsolutePath();
            if (client.isAudioExtension(path)) {
                client.scanFile(path, srcDir.lastModified(), srcDir.length(), false, forceScan);
            }
        } else if (srcDir.isDirectory()) {
            // the white list and the skip list hold folders with a trailing separator
            String folder = FileScanStrategy.getInstance().ensureDirectorySuffix(srcDir.getAbsolutePath());
            boolean inWhiteList = client.getStateInWhiteList(folder) != 0;
            boolean skipSubFolder = inWhiteList && (forceScan || new File(srcDir, ".nomedia").exists());
            if (!client.shouldSkipDirectory(folder)) {
                String path = srcDir.getAbsolutePath();
                client.scanFile(path, srcDir.lastModified(), srcDir.length(), true, skipSubFolder);

                if (!skipSubFolder) {
                    // list() returns null on an I/O error, which leaves the folder without
                    // children.
                    String[] children = srcDir.list();
                    if (children != null) {
                        for (String child : children) {
                            processDirectory(new File(srcDir, child), client, skipSubFolder, recursionLevel + 1);
                        }
                    }
                }
                return 0;
            } else {
                return 1;
            }
        }

        return 0;
    }

    @Override
    protected int processDirectory(String srcDirPath, FileScannerClient client) {
        return processDirectory(new File(srcDirPath), client, false, 0);
    }

    @Override
    protected int processFile(String filePath, FileScannerClient client) {
        // Single files are not walked here; this constant is returned as is.
        return 3;
    }
}
