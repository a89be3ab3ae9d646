// Plain stand-in for the app maker's ad-SDK initializer (com.xiaomi.utils.sdk.init, not fetched).
// The shared components it would start belong to the maker's SDK and are not here, so init() has
// nothing to do.
package com.xiaomi.utils.sdk.init;

public class SdkInitializer {
    private static final SdkInitializer sInstance = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return sInstance;
    }

    public void init() {
    }
}
