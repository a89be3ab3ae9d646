/*
 * Supplies native ads, either as a list for a requested count or singly.
 */
package com.xiaomi.miglobaladsdk.nativeloader;

import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;

import java.util.List;

public interface NativeAdSource {
	public List<INativeAd> getNativeAds(int num);
	public INativeAd getNativeAd();
}
