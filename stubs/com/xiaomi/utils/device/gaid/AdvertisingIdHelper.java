// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils.device.gaid, not fetched): the
// Google advertising id and its limit-ad-tracking flag, from the served Play services client
// (GlobalHolder's context). Blocking: not for the main thread.
package com.xiaomi.utils.device.gaid;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.miui.zeus.utils.GlobalHolder;

public class AdvertisingIdHelper {
    private static final AdvertisingIdHelper sInstance = new AdvertisingIdHelper();

    public static AdvertisingIdHelper getInstance() {
        return sInstance;
    }

    /** "" when Play services can't give one. */
    public String getGaid() {
        AdvertisingIdClient.Info info = info();
        return info != null ? info.getId() : "";
    }

    /** Tracking counts as limited unless Play services says it isn't. */
    public boolean getDoNotTrack() {
        AdvertisingIdClient.Info info = info();
        return info == null || info.isLimitAdTrackingEnabled();
    }

    private static AdvertisingIdClient.Info info() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(GlobalHolder.getContext());
        } catch (Exception e) {
            return null;
        }
    }
}
