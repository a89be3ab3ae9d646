/*
 * Caches the country code and store ID from the store API in one shared StoreInfo, loaded from
 * preferences when the class loads. getStoreInfo refreshes it when it is stale or incomplete. The
 * refresh sends a blocking request, and StoreApiParser turns the JSON reply into an
 * "updateDate,storeId,countryCode" string that StoreInfo parses and saves. If the fetched pair
 * differs from the cached one, the VolleyHelper cache is cleared first. A separate
 * "previous_store_info" preference holds another StoreInfo, which callers read and write
 * explicitly.
 */
package com.miui.player.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.online.impl.hungama.HungamaRequest;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;

public class StoreApiHelper {
    /**
     * 86,400,000 ms is one day, so this is 43,200,000 ms.
     */
    private static long TWELVE_HOURS = 86400000 / 2;
    /**
     * Also serves as the lock for reset and refresh.
     */
    private static final StoreInfo STORE_INFO = new StoreInfo(true);

    /**
     * Reset country code and store ID
     */
    public static void reset() {
        synchronized (STORE_INFO) {
            STORE_INFO.reset();
        }
    }

    /**
     * Get country code and store ID. If the cached data is expired, get it online.
     * Be careful, this should not be called in UI thread.
     */
    public static StoreInfo getStoreInfo() {
        // The unlocked check is the fast path, and the recheck under the lock lets only one thread
        // issue the request.
        if (!STORE_INFO.isValid()) {
            synchronized (STORE_INFO) {
                if (!STORE_INFO.isValid()) {
                    String stringData = request();
                    StoreInfo netStoreInfo = new StoreInfo(false);
                    netStoreInfo.parse(stringData);
                    // toString is empty only when both fields are empty, so a failed request (null
                    // data) never clears the cache.
                    if (!TextUtils.isEmpty(netStoreInfo.toString()) && !STORE_INFO.equals(netStoreInfo)) {
                        VolleyHelper.get().getCache().clear();
                    }
                    // A null or malformed string leaves the current fields untouched, so save then
                    // rewrites the old values.
                    STORE_INFO.parse(stringData);
                    STORE_INFO.save();
                }
            }
        }

        return STORE_INFO;
    }

    private static String request() {
        FutureRequest future = (FutureRequest) VolleyHelper.get().add(
                new HungamaRequest<String>(ApplicationHelper.instance().getContext(),
                        AddressConstants.MUSIC_GET_STORE_API, true, new StoreApiParser(), null, null));
        // Blocks until the parser's string or null arrives.
        return (String)future.waitForResultSilently();
    }

    /**
     * Get country code and store ID. The values returned don't respect the time
     * expiration, and they are cached data.
     */
    public static StoreInfo getStoreInfoMayInvalid() {
        return STORE_INFO;
    }

    /**
     * Get previous country code and store ID. The values returned don't respect
     * the time expiration, and they are cached data. Besides, they may be empty.
     */
    public static StoreInfo getPreviousStoreInfo() {
        String stringData = PreferenceCache.get(ApplicationHelper.instance().getContext()).getString(
                "previous_store_info", null);
        StoreInfo info = new StoreInfo();
        // With no stored entry the fields stay null and toString returns "".
        info.parse(stringData);

        return info;
    }

    public static void updatePreviousStoreInfo(StoreInfo info) {
        String data = info.toString();
        PreferenceCache.get(ApplicationHelper.instance().getContext()).edit()
                .putString("previous_store_info", data).apply();
    }

    static class StoreApiParser implements Parser<String, String> {
        @Override
        public String parse(final String from) throws Throwable {
            if (TextUtils.isEmpty(from)) {
                return null;
            }

            // The wrapper's response field is mapped onto StoreInfo through its JSONField names.
            RawResponse<StoreInfo> response = JSON.parseObject(from, new TypeReference<RawResponse<StoreInfo>>() {
            });
            StoreInfo storeInfo = response.response;
            if (storeInfo == null) {
                return null;
            }

            // Stamped with local time so that isValid measures age from the fetch.
            storeInfo.mUpdateDate = System.currentTimeMillis();

            return storeInfo.toString();
        }
    }

    public static class StoreInfo {
        @JSONField(name = "country_code")
        public String mCountryCode;
        @JSONField(name = "store_id")
        public String mStoreId;
        public long mUpdateDate;

        public StoreInfo() {

        }

        public StoreInfo(boolean fromPreference) {
            if (fromPreference) {
                parse(PreferenceCache.get(ApplicationHelper.instance().getContext()).getString(
                        "store_info", null));
            }
        }

        public void parse(String data) {
            if (!TextUtils.isEmpty(data)) {
                // Only exactly three fields are accepted; for example "5000,12,IN" gives date
                // 5000, store "12" and country "IN". A non-numeric first field makes parseLong
                // throw.
                String[] arrays = data.split(",");
                if (arrays.length == 3) {
                    mUpdateDate = Long.parseLong(arrays[0]);
                    mStoreId = arrays[1];
                    mCountryCode = arrays[2];
                }
            }
        }

        public void save() {
            String data = toString();
            PreferenceCache.get(ApplicationHelper.instance().getContext()).edit()
                    .putString("store_info", data).apply();
        }

        public void reset() {
            PreferenceCache.get(ApplicationHelper.instance().getContext()).edit()
                    .putString("store_info", "").apply();
            // The zero date and empty strings make isValid false, so the next getStoreInfo fetches
            // again.
            mUpdateDate = 0;
            mStoreId = "";
            mCountryCode = "";
        }

        boolean isValid() {
            // Valid only when the age is between 0 and twelve hours and both IDs are non-empty. A
            // date later than now, such as after the clock moves back, is invalid.
            long duration = System.currentTimeMillis() - mUpdateDate;
            return duration <= TWELVE_HOURS && mUpdateDate <= System.currentTimeMillis()
                    && !TextUtils.isEmpty(mStoreId) && !TextUtils.isEmpty(mCountryCode);
        }

        public String getStoreId() {
            return mStoreId;
        }

        public String getCountryCode() {
            return mCountryCode;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Writes all three parts if either ID is set, so a null partner is written as "null".
            if (!TextUtils.isEmpty(mStoreId) || !TextUtils.isEmpty(mCountryCode)) {
                sb.append(mUpdateDate);
                sb.append(",");
                sb.append(mStoreId);
                sb.append(",");
                sb.append(mCountryCode);
            }
            return sb.toString();
        }

        @Override
        public int hashCode() {
            // Hashes both IDs only when both are set; otherwise it falls back to the identity
            // hash.
            if (!TextUtils.isEmpty(mCountryCode) && !TextUtils.isEmpty(mStoreId)) {
                return (mStoreId + mCountryCode).hashCode();
            }
            return super.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof StoreInfo) {
                final StoreInfo si = (StoreInfo)o;
                return TextUtils.equals(si.mCountryCode, mCountryCode)
                        && TextUtils.equals(si.mStoreId, mStoreId);
            }
            return super.equals(o);
        }
    }

}
