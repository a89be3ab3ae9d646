package com.miui.player.scanner;

/**
 * Common type of the scanner classes (FileScanHelper, FileScannerImpl, FileScannerService). The
 * scan request keys themselves live in FileScanActions.
 */
public interface FileScannerConstants {
}
