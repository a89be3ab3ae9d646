/*
 * Fetches configs over HTTP when the cache is stale and otherwise answers from cache. doRequest
 * counts a request per type and finds the shortest stored refresh interval. It starts a worker
 * thread only when no fetch time is stored, the interval has passed or some type has no cached
 * entry. performRequest posts device, app and tracking fields as form data. handleResponse records
 * the fetch time and tracking line, stores each returned config and interval, and ends by giving a
 * set listener getLocalConfig. Each instance serves one request, and its fields are set by the
 * constructor and the worker thread.
 */
package com.xiaomi.ad.mediationconfig.internal;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.ad.mediationconfig.internal.utils.AndroidUtil;
import com.xiaomi.ad.mediationconfig.internal.utils.HashUtils;
import com.xiaomi.ad.mediationconfig.internal.utils.MLog;
import com.xiaomi.ad.mediationconfig.internal.utils.NetworkUtils;
import com.xiaomi.ad.mediationconfig.internal.utils.gaid.AdvertisingIdHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过网络获取云控内容
 *
 */
class MediationConfigServer {
    private Context context;
    private int sdkVersion;
    private String channel;
    /**
     * Set on the worker thread just before the request; reportTrackInfo uses it to compute elapsed
     * milliseconds.
     */
    private long requestStartTime;
    /**
     * Kept so reportTrackInfo can include the HTTP status; stays 0 if no status was read.
     */
    private int responseCode;
    private String[] configKeys;
    private MediationConfigCache cache;
    private MediationConfigManager.OnGetConfigListener listener;


    /**
     * 通过SDK版本和ct列表生成配置内容
     *
     * @param context
     * @param sdkVersion
     * @param configKeys
     * @param channel
     * @param listener
     */
    public MediationConfigServer(Context context, int sdkVersion, String[] configKeys, String channel, MediationConfigManager.OnGetConfigListener listener) {
        this.context = context;
        this.sdkVersion = sdkVersion;
        this.configKeys = configKeys;
        this.channel = channel;
        this.listener = listener;
        this.cache = MediationConfigCache.getInstance(context);
    }

    public void doRequest() {
        // Without network the cached configs are returned at once, on the calling thread.
        if (!NetworkUtils.isNetAccessible(context)) {
            MLog.e(MediationConfigManager.TAG, "Network is not accessible !");
            listener.onGetConfig(MediationConfigManager.getLocalConfig(context, configKeys));
            return;
        }
        boolean cacheEmpty = false;
        int minInterval = Integer.MAX_VALUE;
        // A request is counted for every type before deciding whether to fetch, so cache-served
        // calls are counted too. Zero intervals mean none stored and are skipped; with stored
        // intervals 30 and 0 the minimum is 30.
        for (int i = 0; i < configKeys.length; i++) {
            cache.saveCountRequest(configKeys[i]);
            int interval = cache.getConfigInterval(configKeys[i]);
            if (minInterval > interval && interval != 0) {
                minInterval = interval;
            }
            if (!cache.containsKey(context.getPackageName() + configKeys[i])) {
                cacheEmpty = true;
            }

        }
        // Caps the interval at 1440 minutes. With no stored interval the minimum stays
        // Integer.MAX_VALUE and is capped the same way, giving a one-day default.
        if (minInterval > 1440) {
            minInterval = 1440;
        }
        // Computed in int arithmetic, which the cap keeps in range: 1440 × 60 × 1000 = 86,400,000
        // ms.
        long configInterval = minInterval * 60 * 1000;
        long lastClockTime = cache.getLastClockTime();
        // Example: with a 30-minute interval and a fetch 40 minutes ago the cache is expired and a
        // request starts; after 10 minutes with every type cached, the cache answers on this
        // thread.
        if (lastClockTime == 0 || isExpired(lastClockTime, configInterval) || cacheEmpty) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestStartTime = System.currentTimeMillis();
                    performRequest();
                }
            }).start();
        } else {
            String content = MediationConfigManager.getLocalConfig(context, configKeys);
            listener.onGetConfig(content);
        }
    }

    /***
     * 重置lastclocktime
     */
    public void resetTime() {
        cache.resetLastClockTime();
    }


    private void performRequest() {
        HttpURLConnection urlConnection = null;
        try {
            URL getdspconfig = new URL(getRequestUrl());
            urlConnection = (HttpURLConnection) getdspconfig.openConnection();
            // Form data goes in the POST body, with 10 s to connect and 20 s to read.
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(10000);
            StringBuffer params = new StringBuffer();
            // device
            params.append("d=").append(encode(Build.DEVICE));
            // model
            params.append("&").append("m=").append(encode(Build.MODEL));
            // region
            params.append("&").append("r=").append(encode(AndroidUtil.getRegion()));
            // locale
            params.append("&").append("l=").append(encode(AndroidUtil.getLocale()));
            // carrier
            params.append("&").append("c=").append(encode(AndroidUtil.getCarrierName()));
            // operator, mcc + mnc
            params.append("&").append("o=").append(encode(AndroidUtil.getMCCMNC(context)));
            // av
            params.append("&").append("av=").append(encode(AndroidUtil.getAndroidVersion()));
            // mv
            params.append("&").append("mv=").append(encode(AndroidUtil.getMIUIVersion()));
            // mvt
            params.append("&").append("mvt=").append(encode(AndroidUtil.getMIUIBuild()));
            // inter
            int inter = AndroidUtil.isInternationalBuild() ? 1 : 0;
            params.append("&").append("inter=").append(inter);
            // hid
            String gaid = AdvertisingIdHelper.getInstance().getGAId();
            // Only this hashed bucket of the advertising id is sent, not the id itself.
            int hid = getHashedGaid(gaid);
            params.append("&").append("hid=").append(hid);
            // asv
            params.append("&").append("asv=").append(String.valueOf(sdkVersion));
            // pn
            params.append("&").append("pn=").append(encode(context.getPackageName()));
            // apv
            params.append("&").append("apv=").append(String.valueOf(AndroidUtil.getAppVersion(context)));
            // ch
            params.append("&").append("ch=").append(encode(channel));
            // cfts
            params.append("&").append("cfts=")
                    .append(encode(joinConfigKeys()));
            // tk
            String trackinfo = cache.getTrackInfo(context.getPackageName());
            // The tracking line describes the previous request's outcome and the counters, so each
            // request reports on the one before it.
            params.append("&").append("tk=")
                    .append(encode(trackinfo));
            OutputStream os = urlConnection.getOutputStream();
            try {
                os.write(params.toString().getBytes());
                os.flush();
            } finally {
                os.close();
            }

            MLog.d(MediationConfigManager.TAG, "request url = " + urlConnection.getURL().toString() + " params = " + params.toString());
            responseCode = urlConnection.getResponseCode();
            // On 200 the counters are zeroed before the body is read, so counts already sent are
            // not sent again.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                for (int i = 0; i < configKeys.length; i++) {
                    cache.reset(configKeys[i]);
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                InputStream inputStream = urlConnection.getInputStream();
                try {
                    byte[] buffer = new byte[1024 * 2];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        response.write(buffer, 0, length);
                    }
                } finally {
                    inputStream.close();
                }
                handleResponse(response.toString());
            } else {
                // A non-200 status records code -1 with the HTTP status and answers from cache;
                // the fetch time is unchanged, so the next call retries.
                reportTrackInfo(-1);
                if (listener != null) {
                    listener.onGetConfig(MediationConfigManager.getLocalConfig(context, configKeys));
                }
            }


        } catch (Exception e) {
            // Any exception, including a timeout, answers from cache without updating the fetch
            // time or tracking line.
            MLog.e(MediationConfigManager.TAG, "buildRequest exception : ", e);
            listener.onGetConfig(MediationConfigManager.getLocalConfig(context, configKeys));
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static String encode(Object value) {
        try {
            // URL-encodes the string form of the value; a null value is sent as the text null.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Stores package,httpStatus,code,elapsedMs with a trailing comma, e.g. com.app,200,0,350, ;
     * getTrackInfo appends more fields after it.
     */
    private void reportTrackInfo(int code) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(context.getPackageName())
                .append(",")
                .append(responseCode)
                .append(",")
                .append(code)
                .append(",")
                .append(System.currentTimeMillis() - requestStartTime)
                .append(",");
        cache.saveTrackInfo(buffer.toString());
    }


    private void handleResponse(String response) {
        MLog.d(MediationConfigManager.TAG, "response = " + response);
        try {
            // An empty body returns here, but the finally block still hands the listener the
            // cached configs.
            if (TextUtils.isEmpty(response)) {
                MLog.e(MediationConfigManager.TAG, "response is empty!");
                reportTrackInfo(-1);
                return;
            }
            // The fetch time is saved before parsing, so a non-zero code or a parse error also
            // counts as a fresh fetch and delays the next request by the interval.
            cache.saveLastClockTime();
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            reportTrackInfo(code);
            // A non-zero code keeps the previously cached configs.
            if (code != 0) {
                MLog.i(MediationConfigManager.TAG, "code = " + code + " message = " + jsonObject.getString("message"));
                return;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if (jsonArray == null || TextUtils.isEmpty(jsonArray.toString())) {
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String ct = obj.getString("ct");
                String key = context.getPackageName() + ct;
                // Config JSON is stored under package name plus ct, while the interval is stored
                // under ct alone, the key doRequest reads.
                cache.save(key, obj.toString());
                int interval = obj.getInt("interval");
                cache.saveConfigInterval(ct, interval);
            }
        } catch (JSONException e) {
            MLog.e(MediationConfigManager.TAG, "parseResponse", e);
        } finally {
            // Runs on every outcome, including a JSON error partway through the loop, so the
            // listener receives the current cache with any entries saved before the error.
            if (listener != null) {
                String content = MediationConfigManager.getLocalConfig(context, configKeys);
                listener.onGetConfig(content);
            }
        }
    }


    /**
     * Comma-joins the types, e.g. banner and native give banner,native; a null array gives an
     * empty string.
     */
    private String joinConfigKeys() {
        if (configKeys != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < configKeys.length; i++) {
                buffer.append(configKeys[i]);
                if (i != configKeys.length - 1) {
                    buffer.append(",");
                }
            }
            return buffer.toString();
        }
        return "";
    }


    private String getRequestUrl() {
        String url;
        if (MediationConfigManager.sUseStaging) {
            url = "https://test.ads-config.example/config/v1.0/getdspconfig";
        } else {
            url = "https://api.ads-config.example/config/v1.0/getdspconfig";
        }
        return url;
    }


    private boolean isExpired(long lastClockTime, long interval) {
        long nowTime = System.currentTimeMillis();
        // The absolute difference also treats a clock moved back by more than the interval as
        // expired.
        return Math.abs(nowTime - lastClockTime) > interval;
    }

    private int getHashedGaid(String gaid) {

        int seed = 131;
        // Java's remainder keeps the sign of the hash, so the value lies between -9999 and 9999.
        int result = HashUtils.murmurHash(gaid.getBytes(), gaid.length(), seed) % 10000;

        return result;
    }
}
