/*
 * Immutable load options: a native-banner flag and an AdChoices corner. Values are collected on
 * the Builder and copied once into final fields, and anything never set arrives as false or null.
 * The constructor is package-private, so callers outside this package go through build, and each
 * build call returns a new instance holding the builder's current values.
 */
package com.xiaomi.miglobaladsdk.nativead.api;

/**
 * Load 时的配置类
 */
public class LoadConfigBean {

    public enum NativeAdOptions {
        ADCHOICES_TOP_LEFT, ADCHOICES_TOP_RIGHT, ADCHOICES_BOTTOM_RIGHT, ADCHOICES_BOTTOM_LEFT
    }

    /**
     * 是否使用Native Banner
     */
    public final boolean isNativeBannerAd;

    LoadConfigBean(final Builder builder) {
        this.positionAB = builder.positionAB;
        this.isNativeBannerAd = builder.isNativeBannerAd;
    }
    /**
     * AdChoices 位置
     */
    public final NativeAdOptions positionAB;

    /**
     * 配置构建器
     */
    public static final class Builder {
        private NativeAdOptions positionAB;
        private boolean isNativeBannerAd;
        /**
         * 设置是否使用NativeBanner
         * @param nativeBannerAd
         * @return
         */
        public Builder setNativeBannerAd(boolean nativeBannerAd){
            isNativeBannerAd = nativeBannerAd;
            return this;
        }
        /**
         * 设置 AdChoices 位置
         * @param adChoicesPosition
         * @return
         */
        public Builder setAdChoicesPosition(NativeAdOptions adChoicesPosition){
            positionAB = adChoicesPosition;
            return this;
        }
        public LoadConfigBean build() {
            return new LoadConfigBean(this);
        }
    }
}
