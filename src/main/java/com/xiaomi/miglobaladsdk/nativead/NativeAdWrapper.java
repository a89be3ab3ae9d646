/*
 * Wraps a loaded ad so callers see one object that copies the ad's display fields, takes report
 * settings from a map at construction and reports each lifecycle event. The constructor and
 * registerViewForInteraction install this object as the wrapped ad's listener. When the wrapped ad
 * fires an impression, click, reward, completion or dismissal, the matching on-method passes it to
 * the registered listeners with this wrapper as the argument. It then sends a report through
 * AdReportHelper. Impression, completion and dismissal times are kept so that finish and close
 * reports can carry an elapsed time, and wrappers order by priority index.
 */
package com.xiaomi.miglobaladsdk.nativead;

import android.text.TextUtils;
import android.view.View;

import com.miui.zeus.logger.MLog;
import com.xiaomi.miglobaladsdk.nativead.api.BaseNativeAd;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.miglobaladsdk.report.AdReportData;
import com.xiaomi.miglobaladsdk.report.AdReportHelper;

import java.util.List;
import java.util.Map;

public class NativeAdWrapper extends BaseNativeAd implements INativeAd, INativeAd.IAdOnClickListener, INativeAd.IOnAdCompletedListener, INativeAd.IOnAdDismissedListener, INativeAd.IOnAdRewardedListener, INativeAd.ImpressionListener, Comparable {
    private String adTypeName;

    private IAdOnClickListener adClickListener;
    /**
     * Click listener given to the constructor; onAdClick calls it before the one set through
     * setAdOnClickListener.
     */
    private IAdOnClickListener initialClickListener;

    private ImpressionListener impressionListener;
    /**
     * Impression listener given to the constructor; it is notified before the one set through
     * setImpressionListener.
     */
    private ImpressionListener initialImpressionListener;

    private IOnAdRewardedListener rewardedListener;
    private IOnAdCompletedListener completedListener;
    private IOnAdDismissedListener dismissedListener;

    /**
     * Wall-clock milliseconds of the last impression, completion and dismissal. Each stays zero
     * until its event occurs, and only the elapsed calculation in reportEvent reads them.
     */
    private long impressionTime;
    private long completionTime;
    private long dismissTime;
    private String positionId;
    private int rcvReportRes;
    private String reportPkgName;
    /**
     * The constructor reads from this ad directly, so it must be non-null.
     */
    private final BaseNativeAd wrappedAd;
    private String placementId;
    /**
     * A lower index means higher priority in compareTo.
     */
    private int priorityIndex;
    private String triggerId;
    private String dcId;

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public boolean isNativeAd() {
        // False when no ad is wrapped.
        return this.wrappedAd != null && this.wrappedAd.isNativeAd();
    }

    @Override // java.lang.Comparable
    public int compareTo(Object obj) {
        return comparePriority((NativeAdWrapper) obj);
    }

    private void recordImpression() {
        MLog.i("NativeAd", "TwoParams in recordImpression() mTriggerId: " + this.triggerId + ", mDCId: " + this.dcId);
        // The impression is stamped before reporting, so a later close or finish can measure from
        // it.
        this.impressionTime = System.currentTimeMillis();
        reportEvent("VIEW", false);
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd.IAdOnClickListener
    public void onAdClick(INativeAd iNativeAd) {
        // The wrapped ad's argument is ignored and listeners receive this wrapper. The report is
        // sent only after both listeners return, so an exception in a listener skips it.
        if (this.initialClickListener != null) {
            this.initialClickListener.onAdClick(this);
        }
        if (this.adClickListener != null) {
            this.adClickListener.onAdClick(this);
        }
        recordClick();
    }

    private void recordClick() {
        reportEvent("CLICK", false);
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd.IOnAdRewardedListener
    public void onAdRewarded(INativeAd iNativeAd) {
        if (this.rewardedListener != null) {
            this.rewardedListener.onAdRewarded(this);
        }
        recordReward();
    }

    private void recordReward() {
        // Reward reports carry no elapsed time.
        reportEvent("REWARDED_CALL", false);
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd.IOnAdCompletedListener
    public void onAdCompleted(INativeAd iNativeAd) {
        if (this.completedListener != null) {
            this.completedListener.onAdCompleted(this);
        }
        recordCompletion();
    }

    private void recordCompletion() {
        // The finish report includes an elapsed time; see reportEvent.
        this.completionTime = System.currentTimeMillis();
        reportEvent("VIDEO_FINISH", true);
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd.IOnAdDismissedListener
    public void onAdDismissed(INativeAd iNativeAd) {
        if (this.dismissedListener != null) {
            this.dismissedListener.onAdDismissed(this);
        }
        recordDismiss();
    }

    private void recordDismiss() {
        this.dismissTime = System.currentTimeMillis();
        // The close report includes an elapsed time, and afterwards this wrapper is detached as
        // the wrapped ad's dismiss listener.
        reportEvent("CLOSE", true);
        this.wrappedAd.setOnAdDismissedListener(null);
    }

    private void reportEvent(String event, boolean withElapsed) {
        // Every report carries the position, the report package name as ad type, the trigger,
        // placement and dc id. Fields never set are passed as null.
        AdReportData.Builder builder = new AdReportData.Builder().setEvent(event).setPositionId(this.positionId).setAdType(this.reportPkgName).setTriggerId(this.triggerId).setPlacementId(this.placementId).setDcId(this.dcId);
        if (withElapsed) {
            // shorter of the two durations since impression, in seconds
            builder = builder.setElapsed(Math.round((Math.abs(this.completionTime - this.impressionTime) < Math.abs(this.dismissTime - this.impressionTime) ? Math.abs(this.completionTime - this.impressionTime) : Math.abs(this.dismissTime - this.impressionTime)) / 1000.0f));
        }
        AdReportHelper.report(builder.build());
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public void setAdPriorityIndex(int priorityIndex) {
        this.priorityIndex = priorityIndex;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public int getAdPriorityIndex() {
        return this.priorityIndex;
    }

    public int comparePriority(NativeAdWrapper nativeAdWrapper) {
        // Difference of indexes: 2 against 5 gives -3, so the lower index sorts first.
        return getAdPriorityIndex() - nativeAdWrapper.getAdPriorityIndex();
    }

    /**
     * The map must be non-null. Each key is optional, but a present value must have the cast type
     * (Long, String or Integer), otherwise a ClassCastException is thrown.
     */
    public NativeAdWrapper(Map<String, Object> map, BaseNativeAd baseNativeAd, IAdOnClickListener iAdOnClickListener, ImpressionListener impressionListener) {
        this.wrappedAd = baseNativeAd;
        this.initialClickListener = iAdOnClickListener;
        this.initialImpressionListener = impressionListener;
        if (map.containsKey("cache_time")) {
            // The cache time is applied to both the wrapped ad and this wrapper.
            this.wrappedAd.setCacheTime((Long) map.get("cache_time"));
            setCacheTime((Long) map.get("cache_time"));
        }
        if (map.containsKey("positionid")) {
            setPositionId((String) map.get("positionid"));
        }
        if (map.containsKey("rcv_report_res")) {
            setRcvReportRes(((Integer) map.get("rcv_report_res")).intValue());
        }
        if (map.containsKey("report_pkg_name")) {
            setReportPkgName((String) map.get("report_pkg_name"));
        }
        if (map.containsKey("placementid")) {
            setPlacementId((String) map.get("placementid"));
        }
        if (map.containsKey("ad_type_name")) {
            this.adTypeName = (String) map.get("ad_type_name");
        }
        // Display fields are read from the wrapped ad once, here.
        setTitle(baseNativeAd.getAdTitle());
        setAdCoverImageUrl(baseNativeAd.getAdCoverImageUrl());
        setAdIconUrl(baseNativeAd.getAdIconUrl());
        setAdSocialContext(baseNativeAd.getAdSocialContext());
        setAdCallToAction(baseNativeAd.getAdCallToAction());
        setAdBody(baseNativeAd.getAdBody());
        setAdStarRate(baseNativeAd.getAdStarRating());
        setIsDownloadApp(baseNativeAd.isDownLoadApp());
        setIsTestAd(baseNativeAd.isTestAd());
        setExtPics(baseNativeAd.getExtPics());
        // Registered now, so impressions are forwarded even before a view is registered.
        registerImpressionListener();
    }

    private void registerImpressionListener() {
        if (this.wrappedAd != null) {
            this.wrappedAd.setImpressionListener(this);
        }
    }

    public void setDcId(String dcId) {
        this.dcId = dcId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public String getRawString(int i) {
        if (this.wrappedAd != null) {
            return this.wrappedAd.getRawString(i);
        }
        // An empty string is returned when no ad is wrapped.
        return "";
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public String getAdTypeName() {
        // A non-empty ad_type_name from the constructor map overrides the wrapped ad's own type
        // name.
        return !TextUtils.isEmpty(this.adTypeName) ? this.adTypeName : this.wrappedAd.getAdTypeName();
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void setRcvReportRes(int rcvReportRes) {
        this.rcvReportRes = rcvReportRes;
    }

    public void setReportPkgName(String reportPkgName) {
        this.reportPkgName = reportPkgName;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public void setImpressionListener(ImpressionListener impressionListener) {
        // Replaces only the set listener; the constructor's impression listener stays.
        this.impressionListener = impressionListener;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public void setAdOnClickListener(IAdOnClickListener iAdOnClickListener) {
        this.adClickListener = iAdOnClickListener;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public void setOnAdRewardedListener(IOnAdRewardedListener iOnAdRewardedListener) {
        this.rewardedListener = iOnAdRewardedListener;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public void setOnAdCompletedListener(IOnAdCompletedListener iOnAdCompletedListener) {
        this.completedListener = iOnAdCompletedListener;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public void setOnAdDismissedListener(IOnAdDismissedListener iOnAdDismissedListener) {
        this.dismissedListener = iOnAdDismissedListener;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public boolean registerViewForInteraction(View view) {
        // Delegates with no extra report params.
        return registerViewForInteraction_withExtraReportParams(view, null);
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public boolean registerViewForInteraction(View view, List<View> list) {
        return registerViewForInteraction_withExtraReportParams(view, list, null);
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public boolean registerViewForInteraction_withExtraReportParams(View containerView, Map<String, String> extraReportParams) {
        // Extra report params are stored here and passed to the wrapped ad before it registers the
        // view.
        this.mExtraReportParams = extraReportParams;
        this.wrappedAd.setExtraReportParams(extraReportParams);
        // Listeners are attached only if the wrapped ad accepts the view, yet the method returns
        // true either way.
        if (this.wrappedAd.registerViewForInteraction(containerView)) {
            this.wrappedAd.setImpressionListener(this);
            this.wrappedAd.setAdOnClickListener(this);
            this.wrappedAd.setOnAdRewardedListener(this);
            this.wrappedAd.setOnAdCompletedListener(this);
            this.wrappedAd.setOnAdDismissedListener(this);
        }
        return true;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public boolean registerViewForInteraction_withExtraReportParams(View containerView, List<View> clickableViews, Map<String, String> extraReportParams) {
        this.mExtraReportParams = extraReportParams;
        this.wrappedAd.setExtraReportParams(extraReportParams);
        // Same as the single-view form, but the wrapped ad also gets the list of clickable views.
        if (this.wrappedAd.registerViewForInteraction(containerView, clickableViews)) {
            this.wrappedAd.setImpressionListener(this);
            this.wrappedAd.setAdOnClickListener(this);
            this.wrappedAd.setOnAdRewardedListener(this);
            this.wrappedAd.setOnAdCompletedListener(this);
            this.wrappedAd.setOnAdDismissedListener(this);
        }
        return true;
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public void unregisterView() {
        if (this.wrappedAd != null) {
            // Detaches the view and four of the listeners. The dismiss listener is not reset here;
            // recordDismiss clears it after a close.
            this.wrappedAd.unregisterView();
            this.wrappedAd.setImpressionListener(null);
            this.wrappedAd.setAdOnClickListener(null);
            this.wrappedAd.setOnAdRewardedListener(null);
            this.wrappedAd.setOnAdCompletedListener(null);
        }
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public Object getAdObject() {
        return this.wrappedAd.getAdObject();
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd
    public boolean hasExpired() {
        // Expiry is decided by the wrapped ad, whose cache time was set from the constructor map
        // when given.
        return this.wrappedAd.hasExpired();
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.INativeAd.ImpressionListener
    public void onLoggingImpression(INativeAd iNativeAd) {
        // Order: the constructor's listener, then the set listener, then the timestamp and VIEW
        // report.
        if (this.initialImpressionListener != null) {
            this.initialImpressionListener.onLoggingImpression(this);
        }
        if (this.impressionListener != null) {
            this.impressionListener.onLoggingImpression(this);
        }
        recordImpression();
    }
}
