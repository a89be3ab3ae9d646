/*
 * Keeps a cached blacklist configuration fresh from a remote endpoint. init must run first: it
 * creates the manager and parser and registers a connectivity receiver, and the other methods
 * dereference the manager it creates. Connectivity changes and retries call checkConfig, which
 * decides under the lock whether to fetch, marks a request in flight, then issues an HTTP request
 * carrying the cached version. The reply is handled on an executor task: the in-flight flag is
 * cleared, a non-empty body is parsed and handed to the manager, which stores it and notifies
 * observers, and an empty or failed reply schedules a delayed retry.
 */
package com.xiaomi.miglobaladsdk.blacklist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.logger.MLog;
import com.xiaomi.miglobaladsdk.RequestError;
import com.xiaomi.utils.HttpUtils;
import com.xiaomi.utils.NetworkUtils;
import com.xiaomi.utils.TaskExecutor;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public class BlacklistConfigLoader {
    
    /**
     * Version sent when the cache holds no stored version.
     */
    private static final Long INVALID_VERSION = Long.valueOf(-1);
    /**
     * 60 s before each retry, 30 min retry window, 3 retries per window, and 10 s minimum between
     * request starts.
     */
    private static long RETRY_DELAY_MS = 60000;
    private static long RETRY_WINDOW_MS = 1800000;
    private static int MAX_RETRY_COUNT = 3;
    private static long MIN_REQUEST_INTERVAL_MS = 10000;
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile BlacklistConfigLoader instance;
    private Context context;
    private BlacklistConfigManager configManager;
    private BlacklistParser parser;
    /**
     * Set under the lock when a request starts and cleared in onRequestFinished, which does not
     * take the lock.
     */
    private boolean requesting;
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private int retryCount;
    private long lastRetryTime;
    private long lastRequestTime;
    /**
     * Guards init, the start-of-request decision in checkConfig, and observer registration.
     */
    private final Object lock = new Object();

    private BlacklistConfigLoader() {
    }

    /**
     * A second call returns early, even with a different Context, because the flag is tested and
     * set inside the lock.
     */
    public void init(Context context) {
        synchronized (this.lock) {
            MLog.d("MiAdBlacklistConfig", "MiConfigLoader init");
            if (this.initialized.get()) {
                MLog.d("MiAdBlacklistConfig", "MiConfigLoader has been inited");
                return;
            }
            this.context = context;
            this.configManager = new BlacklistConfigManager(this.context);
            this.parser = new BlacklistParser();
            registerNetworkReceiver();
            this.initialized.set(true);
        }
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.context.registerReceiver(new NetworkChangeReceiver(), filter);
    }

    public static BlacklistConfigLoader getInstance() {
        if (instance == null) {
            synchronized (BlacklistConfigLoader.class) {
                if (instance == null) {
                    instance = new BlacklistConfigLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the cached configuration on a TaskExecutor thread, so the callback also runs on that
     * thread.
     */
    public void loadConfigAsync(final BlacklistConfigCallback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MLog.d("MiAdBlacklistConfig", "asyncLoadConfig");
                notifyCallback(callback, configManager.loadConfig());
            }
        });
    }

    /**
     * A null callback drops the result; a null config is reported as error 10012.
     */
    private void notifyCallback(BlacklistConfigCallback callback, BlacklistConfig config) {
        if (callback != null) {
            if (config == null) {
                MLog.d("MiAdBlacklistConfig", "onCallback failed");
                callback.onFailure(10012);
                return;
            }
            MLog.d("MiAdBlacklistConfig", "onCallback success");
            callback.onSuccess(config);
        }
    }

    /**
     * The check and the marking of the request happen together under the lock, so two concurrent
     * checks cannot both start a request. The network call itself runs outside the lock.
     * lastRequestTime is stamped at start, so the minimum interval counts from request starts, not
     * from completions.
     */
    public void checkConfig() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MLog.d("MiAdBlacklistConfig", "check config!");
                synchronized (BlacklistConfigLoader.this.lock) {
                    if (!BlacklistConfigLoader.this.shouldRequest()) {
                        return;
                    }
                    BlacklistConfigLoader.this.requesting = true;
                    BlacklistConfigLoader.this.lastRequestTime = System.currentTimeMillis();
                }
                BlacklistConfigLoader.this.requestRemoteConfig();
            }
        });
    }

    // Request only when idle, outside the minimum interval, online and the cache has expired.
    private boolean shouldRequest() {
        // These checks only log; the decision is made in the return expression.
        if (this.requesting) {
            MLog.d("MiAdBlacklistConfig", "last http url is loading");
        }
        long now = System.currentTimeMillis();
        // The interval must be strictly exceeded: with lastRequestTime 1000 and now 11000, 1000 +
        // 10000 < 11000 is false, so no request is made.
        boolean intervalEnough = this.lastRequestTime == 0 || this.lastRequestTime + MIN_REQUEST_INTERVAL_MS < now;
        if (!intervalEnough) {
            MLog.d("MiAdBlacklistConfig", "must be out of interval");
        }
        // Short-circuit order means the network and cache-expiry checks run only when idle and
        // outside the interval.
        return !this.requesting && intervalEnough && isNetworkAvailable() && this.configManager.isCacheExpired();
    }

    private boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(this.context);
    }

    /**
     * Both HTTP callbacks funnel into onRequestFinished; a failure passes null, which
     * handleResponse treats as an empty reply and so triggers a retry.
     */
    private void requestRemoteConfig() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MLog.d("MiAdBlacklistConfig", "start to request url");
                Map<String, String> params = buildRequestParams();
                HttpUtils.request("https://blacklist-api.example/filter/text?" + buildQuery(params), null, null, new HttpUtils.Callback() {
                    @Override
                    public void onSuccess(int errcode, HashMap<String, String> reshds, InputStream in, String encoding, int msg) {
                        onRequestFinished(HttpUtils.readString(in, encoding));
                    }

                    @Override
                    public void onFailure(int errorType, RequestError error) {
                        onRequestFinished(null);
                    }
                });
            }
        });
    }

    /**
     * Keys and values are URL-encoded as UTF-8, which every Java platform must support, so the
     * catch is not expected to run. Parameter order follows HashMap iteration and is not fixed.
     */
    private String buildQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        boolean first = true;
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!first) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                query.append('=');
                query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                first = false;
            }
            return query.toString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + query, e);
        }
    }

    /**
     * Clearing the flag before handling lets a later retry pass the requesting check in
     * shouldRequest.
     */
    private void onRequestFinished(final String stream) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BlacklistConfigLoader.this.requesting = false;
                BlacklistConfigLoader.this.handleResponse(stream);
            }
        });
    }

    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        long version = this.configManager.getVersion();
        params.put("clientInfo", "alpha");
        params.put("appKey", "YOUR_APP_KEY");
        // Any negative stored version is sent as -1; a stored 5 is sent as "5".
        params.put("version", (version < 0 ? INVALID_VERSION.longValue() : version) + "");
        return params;
    }

    /**
     * A null observer is ignored; requires init to have created the manager.
     */
    public void addObserver(Observer observer) {
        if (observer != null) {
            synchronized (this.lock) {
                MLog.d("MiAdBlacklistConfig", "add observer");
                this.configManager.addObserver(observer);
            }
        }
    }

    /**
     * A non-empty body resets retryCount before parsing, so the count resets even if the body
     * later fails to parse or validate.
     */
    private void handleResponse(String content) {
        MLog.d("MiAdBlacklistConfig", "handleResponse");
        if (TextUtils.isEmpty(content)) {
            scheduleRetry();
            return;
        }
        MLog.d("MiAdBlacklistConfig", "request retry : success reset times");
        this.retryCount = 0;
        applyConfig(this.parser.parseConfig(content));
    }

    // At most MAX_RETRY_COUNT retries within RETRY_WINDOW_MS, each after RETRY_DELAY_MS.
    private void scheduleRetry() {
        try {
            // Posts to the main Looper after RETRY_DELAY_MS. Any exception while
            // posting is only logged, and no retry happens.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Trace: after three retries, the last at time T, a failure handled at T + 10
                    // min stops here; one handled at T + 30 min or later resets the count to 0 and
                    // retries. The count and time are updated on the main thread, while
                    // handleResponse resets the count on an executor thread.
                    if (BlacklistConfigLoader.this.retryCount >= BlacklistConfigLoader.MAX_RETRY_COUNT) {
                        if (BlacklistConfigLoader.this.lastRetryTime + BlacklistConfigLoader.RETRY_WINDOW_MS <= System.currentTimeMillis()) {
                            BlacklistConfigLoader.this.retryCount = 0;
                            MLog.d("MiAdBlacklistConfig", "request retry : timeout reset times");
                        } else {
                            MLog.d("MiAdBlacklistConfig", "request retry : can't retry more than 3 times in 30 minutes!");
                            return;
                        }
                    }
                    // checkConfig still applies shouldRequest, so a retry fetches only if the
                    // cache has expired, the interval has passed and the network is up; the count
                    // rises even when it declines.
                    BlacklistConfigLoader.this.checkConfig();
                    BlacklistConfigLoader.this.retryCount = BlacklistConfigLoader.this.retryCount + 1;
                    BlacklistConfigLoader.this.lastRetryTime = System.currentTimeMillis();
                    MLog.d("MiAdBlacklistConfig", "request retry : " + BlacklistConfigLoader.this.retryCount);
                }
            }, RETRY_DELAY_MS);
        } catch (Exception e) {
            MLog.d("MiAdBlacklistConfig", "request retry exception " + e.getMessage());
        }
    }

    /**
     * A null or empty parsed map is dropped; the manager validates everything else.
     */
    private void applyConfig(Map<String, String> responseData) {
        if (responseData != null && !responseData.isEmpty()) {
            MLog.d("MiAdBlacklistConfig", "response parsed success");
            this.configManager.updateConfig(responseData);
        }
    }

    /**
     * Every connectivity broadcast triggers a check, and shouldRequest throttles the resulting
     * requests.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        private NetworkChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                MLog.d("MiAdBlacklistConfig", "MiConfigLoader network status change");
                checkConfig();
            }
        }
    }
}
