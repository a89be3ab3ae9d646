/*
 * Each load call fills an extras map with the network placement, position, label, cache time and
 * report values, installs a listener on the adapter, optionally arms a timeout, then starts the
 * adapter. Both the adapter's answer and the timeout post one shared finish runnable to the main
 * thread, and an AtomicBoolean lets only the first run call the OnLoadFinishedListener. The loaded
 * ad lands in a volatile field, which the adapter callback writes and getNativeAd reads and checks
 * for expiry.
 */
package com.xiaomi.miglobaladsdk.nativeloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.zeus.logger.MLog;
import com.xiaomi.miglobaladsdk.nativead.NativeAdWrapper;
import com.xiaomi.miglobaladsdk.nativead.api.BaseNativeAd;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.miglobaladsdk.nativead.api.LoadConfigBean;
import com.xiaomi.miglobaladsdk.nativead.api.NativeAdAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives one network adapter. Each load asks the adapter for one ad and keeps the latest one,
 * wrapped for reporting, until it expires.
 */
public class NativeAdLoader extends AdLoader {
    private static final String TAG = "NativeAdLoader";
    /**
     * One main-looper handler for all loaders, so the finish listener runs on the main thread
     * whatever thread the adapter answers on.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Context mContext;
    private final String mSenseId;
    private final String mConfig;
    private final String mSpaceId;
    private final int mTimeout;
    private final NativeAdAdapter mAdapter;
    private volatile INativeAd mAd;

    public NativeAdLoader(Context context, String senseId, String config, String spaceId, int timeout, NativeAdAdapter adapter) {
        mContext = context;
        mSenseId = senseId;
        mConfig = config;
        mSpaceId = spaceId;
        mTimeout = timeout;
        mAdapter = adapter;
    }

    /**
     * Finishes when the adapter answers or, with a positive timeout, after that many ms, whichever
     * comes first; a later answer is dropped.
     */
    @Override
    public void load(String positionId, LoadConfigBean loadConfig, final OnLoadFinishedListener listener) {
        final AtomicBoolean finished = new AtomicBoolean();
        final Map<String, Object> extras = new HashMap<>();
        extras.put(BaseNativeAd.KEY_PLACEMENT_ID, mSpaceId);
        extras.put(BaseNativeAd.KEY_POSITIONID, positionId);
        extras.put(BaseNativeAd.KEY_AD_TYPE_NAME, mConfig);
        extras.put(BaseNativeAd.KEY_CACHE_TIME, mAdapter.getDefaultCacheTime());
        extras.put(BaseNativeAd.KEY_REPORT_PKGNAME, mAdapter.getReportPkgName(positionId));
        extras.put(BaseNativeAd.KEY_RCV_REPORT_RES, mAdapter.getReportRes(positionId));
        if (loadConfig != null) {
            extras.put(BaseNativeAd.KEY_LOAD_CONFIG_ADAPTER, loadConfig);
        }
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                // Whichever of answer or timeout runs first wins; e.g. with a 3000 ms timeout and
                // an answer at 5000 ms, the timeout finishes the load and the later post does
                // nothing.
                if (finished.compareAndSet(false, true)) {
                    listener.onLoadFinished(mConfig);
                }
            }
        };
        mAdapter.setNativeAdLoadListener(new NativeAdAdapter.NativeAdLoadListener() {
            @Override
            public void onNativeAdLoaded(BaseNativeAd ad) {
                if (!finished.get()) {
                    mAd = new NativeAdWrapper(extras, ad, null, null);
                }
                sMainHandler.post(finish);
            }

            @Override
            public void onNativeAdFailed(String errorCode, String errorMessage) {
                MLog.i(TAG, mConfig + " (" + mSenseId + ") failed: " + errorCode + " " + errorMessage);
                sMainHandler.post(finish);
            }
        });
        // A timeout of zero or less arms no timer, so the load finishes only when the adapter
        // answers. An early answer does not remove the timer; when it fires, the flag makes it a
        // no-op.
        if (mTimeout > 0) {
            sMainHandler.postDelayed(finish, mTimeout);
        }
        mAdapter.loadNativeAd(mContext, extras);
    }

    @Override
    public INativeAd getNativeAd() {
        // Read once so the null and expiry checks test the same ad even if a load replaces it
        // meanwhile.
        INativeAd ad = mAd;
        return ad != null && !ad.hasExpired() ? ad : null;
    }

    @Override
    public List<INativeAd> getNativeAds(int num) {
        List<INativeAd> ads = new ArrayList<>();
        INativeAd ad = getNativeAd();
        // At most one ad is returned for any num above zero.
        if (num > 0 && ad != null) {
            ads.add(ad);
        }
        return ads;
    }
}
