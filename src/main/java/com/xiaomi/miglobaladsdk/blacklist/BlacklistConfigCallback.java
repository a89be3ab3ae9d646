/*
 * Reports a blacklist config load: the loaded config, or an int error code.
 */
package com.xiaomi.miglobaladsdk.blacklist;

public interface BlacklistConfigCallback {
    void onSuccess(BlacklistConfig config);

    void onFailure(int errorCode);
}
