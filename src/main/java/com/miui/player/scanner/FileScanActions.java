/*
 * Bundle keys that FileScanHelper uses to pass the scan type, path, force flag and callback
 * binder.
 */
package com.miui.player.scanner;

public class FileScanActions {
    public static final String KEY_SCAN_TYPE = "scan_type";
    public static final String KEY_SCAN_PATH = "scan_path";
    public static final String KEY_SCAN_FORCE = "scan_force";
    public static final String KEY_SCAN_CALLBACK = "scan_callback";
}
