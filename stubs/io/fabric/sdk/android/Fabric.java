// Plain stand-in for Fabric (not served), the host of the Crashlytics kit. There is no reporting
// service to start: with() only hands back the one instance.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric sInstance = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return sInstance;
    }
}
