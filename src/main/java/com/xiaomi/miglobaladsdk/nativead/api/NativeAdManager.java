/*
 * Public entry point that forwards ad setup, loading and retrieval to a NativeAdLoader. The loader
 * is created only when MiAdManager.isAdEnableInEURegion() is true at construction. Otherwise
 * adDelegate stays null, so every setter and loadAd does nothing and getAd returns null. Load
 * results reach the caller through the NativeAdManagerListener handed to the loader.
 */
package com.xiaomi.miglobaladsdk.nativead.api;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.miglobaladsdk.MiAdManager;
import com.xiaomi.miglobaladsdk.nativead.NativeAdLoader;
import com.xiaomi.utils.CallableRunner;

import java.util.concurrent.Callable;

public class NativeAdManager {

    private NativeAdLoader adDelegate = null;

    /**
     * 构建请求广告数据的管理类
     *
     * @param context
     * @param placementId
     */
    public NativeAdManager(Context context, String placementId) {
        if (!MiAdManager.isAdEnableInEURegion()) {
            return;
        }
        // An Activity is swapped for its application context so the loader keeps no reference to
        // it; any other context is passed as is.
        Context appContext = context instanceof Activity ? context.getApplicationContext() : context;
        adDelegate = new NativeAdLoader(appContext, placementId);
    }

    /**
     * 广告加载参数
     *
     * @param configBean
     */
    public void setLoadConfig(LoadConfigBean configBean) {
        if (adDelegate != null) {
            adDelegate.setLoadConfig(configBean);
        }
    }

    /**
     * 设置请求广告关联的监听器
     */
    public void setNativeAdManagerListener(NativeAdManagerListener listener) {
        if (adDelegate != null) {
            adDelegate.setNativeAdManagerListener(listener);
        }
    }

    /**
     * 加载广告，在广告加载完成后，会有对应的广告回调
     */
    public void loadAd() {
        // Always passes false for ignoreCache; nothing in this class passes true.
        loadAdInternal(false);
    }

    private void loadAdInternal(boolean ignoreCache) {
        if (adDelegate != null) {
            adDelegate.loadAd(ignoreCache);
        }
    }

    /**
     * 获取广告实例
     * @return 广告实例，没有时返回 null
     */
    public INativeAd getAd() {
        // The region check is repeated here, so null is returned even when a loader exists if the
        // check now fails.
        if (!MiAdManager.isAdEnableInEURegion()) {
            return null;
        }
        return CallableRunner.run(new Callable<INativeAd>() {
            @Override
            public INativeAd call() throws Exception {
                if (adDelegate != null) {
                    return adDelegate.getAd();
                }
                return null;
            }
        });
    }

    /**
     * 广告加载接口类
     */
    public interface NativeAdManagerListener {
        /**
         * 广告加载失败
         *
         * @param index
         */
        void adFailedToLoad(int index);

        /**
         * 广告加载完毕
         */
        void adLoaded();

        /**
         * 广告点击监听
         *
         * @param ad
         */
        void adClicked(INativeAd ad);

        /**
         * 广告展示事件
         *
         * @param ad
         */
        void adImpression(INativeAd ad);
    }
}
