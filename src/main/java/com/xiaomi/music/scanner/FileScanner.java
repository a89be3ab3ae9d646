/*
 * Defines the scanning contract: scans of a directory or a single file with a force flag,
 * trimming, and per-path processing that reports to a FileScannerClient. Subclasses implement all
 * of it.
 */
package com.xiaomi.music.scanner;

import android.content.Context;

public abstract class FileScanner {
	protected long mNativeContext;

	public FileScanner() {
	}

	protected abstract int processDirectory(String path, FileScannerClient client);

	protected abstract int processFile(String path, FileScannerClient client);

	/**
	 * Initiates the scan of the given directory.
	 */
	public abstract int scanDirectory(Context ctx, String path,
                                      boolean forceScan);

	public abstract int scanFile(Context ctx, String path, boolean forceScan);

	public abstract int trim(Context ctx);
}
