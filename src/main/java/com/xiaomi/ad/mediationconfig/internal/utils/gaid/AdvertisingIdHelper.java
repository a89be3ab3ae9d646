package com.xiaomi.ad.mediationconfig.internal.utils.gaid;

/**
 * The mediation config's handle on the advertising id; it reads it through the SDK's
 * com.xiaomi.utils.device.gaid.AdvertisingIdHelper.
 */
public class AdvertisingIdHelper {
    private static final AdvertisingIdHelper sInstance = new AdvertisingIdHelper();

    private AdvertisingIdHelper() {
    }

    public static AdvertisingIdHelper getInstance() {
        return sInstance;
    }

    public String getGAId() {
        return com.xiaomi.utils.device.gaid.AdvertisingIdHelper.getInstance().getGaid();
    }
}
