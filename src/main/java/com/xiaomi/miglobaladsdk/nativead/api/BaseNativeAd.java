/*
 * Holds the common state of a native ad: display text and image URLs, star rating, extra pictures,
 * flags, a priority index, extra report parameters and five optional event listeners. Code that
 * fills an ad calls the setters, and the INativeAd getters hand the same values back unchanged.
 * Each notify method forwards an event to the listener stored for it, so that listener must be set
 * first or the event is dropped. Expiry compares the time since construction with the cache time.
 * Subclasses must still supply getAdTypeName, getAdObject, the single-view
 * registerViewForInteraction and unregisterView.
 */
package com.xiaomi.miglobaladsdk.nativead.api;

import android.view.View;

import java.util.List;
import java.util.Map;

public abstract class BaseNativeAd implements INativeAd {

    /** 广告 AppId */
    public static final String KEY_APP_ID = "appid";
    /** 广告 PlacementId */
    public static final String KEY_PLACEMENT_ID = "placementid";
    /** 广告位ID */
    public static final String KEY_POSITIONID = "positionid";
    /** 广告类型 */
    public static final String KEY_AD_TYPE_NAME = "ad_type_name";
    /** 附加对象 */
    public static final String KEY_EXTRA_OBJECT = "extra_object";

    /** 是否是 instream */
    public static final String KEY_IS_INSTREAM = "is_instream";
    /** instream 容器View */
    public static final String KEY_INSTREAM_CONTAINER_VIEW = "isv_container_view";
    /** instream 宽度 */
    public static final String KEY_INSTREAM_WIDTH = "isv_width";
    /** instream 高度 */
    public static final String KEY_INSTREAM_HEIGHT = "isv_height";
    /** check view 参数 */
    public static final String KEY_CHECK_VIEW = "cm_check_view";
    /** 上报结果参数 */
    public static final String KEY_RCV_REPORT_RES = "rcv_report_res";
    /** 是否要过滤掉 AdmobContentAd 类型广告 */
    public static final String KEY_FILTER_ADMOB_CONTENT_AD = "FILTER_ADMOB_CONTENT_AD";
    /** 是否要过滤掉 AdmobInstallAd 类型广告 */
    public static final String KEY_FILTER_ADMOB_INSTALL_AD = "FILTER_ADMOB_INSTALL_AD";
    /** 广告请求的数量 */
    public static final String KEY_LOAD_SIZE = "load_size";
    /** 本次请求的广告列表 */
    public static final String KEY_LOAD_LIST = "ad_load_list";

    /** 缓存时间 */
    public static final String KEY_CACHE_TIME = "cache_time";
    /** 加载配置 */
    public static final String KEY_LOAD_CONFIG_ADAPTER = "load_config_adapter";
    /** 上报参数包名 */
    public static final String KEY_REPORT_PKGNAME = "report_pkg_name";

    /** 广告展示监听器*/
    private INativeAd.ImpressionListener impressionListener;
    /** 广告点击监听器*/
    private INativeAd.IAdOnClickListener adOnClickListener;
    /** 广告激励广告奖励事件监听器*/
    private INativeAd.IOnAdRewardedListener onAdRewardedListener;
    /** 广告激励广告完成事件监听器*/
    private INativeAd.IOnAdCompletedListener onAdCompletedListener;
    /** 广告激励广告关闭事件监听器*/
    private INativeAd.IOnAdDismissedListener onAdDismissedListener;

    /** 广告标题*/
    private String title;
    /** 广告封面图地址 */
    private String coverImageUrl;
    /** 广告图标地址 */
    private String iconUrl;
    /** 广告按钮文案*/
    private String callToAction;
    /** 广告社交背景*/
    private String socialContext;
    /** 广告简短描述*/
    private String body;
    /** 广告评分*/
    private double starRating;
    /** 附加图片地址*/
    private List<String> extPics;

    /** 是否为下载类广告*/
    private boolean downloadApp = false;
    /** 是否测试的广告*/
    private boolean testAd = false;
    /** 广告对象创建时间*/
    private long createTime = System.currentTimeMillis();
    /** 广告缓存时间，单位：毫秒*/
    private long cacheTime;

    /** 广告优先级索引*/
    private int adPriorityIndex;
    /** 额外上报参数*/
    protected Map<String, String> mExtraReportParams;

    /**
     * Only one listener per event is kept: a new call replaces the old one, and passing null turns
     * impression events off.
     */
    public void setImpressionListener(INativeAd.ImpressionListener listener){
        this.impressionListener = listener;
    }

    /**
     * Passes the given ad on, which need not be this object; with no listener set the call does
     * nothing.
     */
    public void notifyNativeAdImpression(INativeAd ad){
        if(impressionListener!=null){
            impressionListener.onLoggingImpression(ad);
        }
    }

    public void setAdOnClickListener(INativeAd.IAdOnClickListener listener){
        this.adOnClickListener = listener;
    }

    public void notifyNativeAdClick(INativeAd ad){
        if(adOnClickListener!=null){
            adOnClickListener.onAdClick(ad);
        }
    }

    /**
     * 用于 Rewarded 广告激励事件
     * @param listener
     */
    public void setOnAdRewardedListener(INativeAd.IOnAdRewardedListener listener) {
        this.onAdRewardedListener = listener;
    }

    /**
     * The rewarded, completed and dismissed notifications follow the same pattern: forward when a
     * listener is set, otherwise drop silently.
     */
    public void notifyRewardedAdRewarded(INativeAd ad) {
        if (onAdRewardedListener!=null) {
            onAdRewardedListener.onAdRewarded(ad);
        }
    }

    /**
     * 用于 Rewarded 广告完成事件
     * @param listener
     */
    public void setOnAdCompletedListener(INativeAd.IOnAdCompletedListener listener) {
        this.onAdCompletedListener = listener;
    }

    public void notifyRewardedAdCompleted(INativeAd ad) {
        if (onAdCompletedListener!=null) {
            onAdCompletedListener.onAdCompleted(ad);
        }
    }

    /**
     * 用于 Rewarded 广告关闭事件
     * @param listener
     */
    public void setOnAdDismissedListener(INativeAd.IOnAdDismissedListener listener) {
        this.onAdDismissedListener = listener;
    }

    public void notifyRewardedAdDismissed(INativeAd ad) {
        if (onAdDismissedListener!=null) {
            onAdDismissedListener.onAdDismissed(ad);
        }
    }

    @Override
    public String getAdTitle() {
        return title;
    }

    @Override
    public String getAdCoverImageUrl() {
        return coverImageUrl;
    }

    @Override
    public String getAdIconUrl() {
        return iconUrl;
    }

    @Override
    public String getAdSocialContext() {
        return socialContext;
    }

    @Override
    public String getAdCallToAction() {
        return callToAction;
    }

    public boolean isDownLoadApp() {
        return downloadApp;
    }

    @Override
    public boolean isTestAd() { return testAd; }

    /**
     * Download and test flags start false and change only through these setters.
     */
    public void setIsDownloadApp(boolean downLoadApp) {
        this.downloadApp = downLoadApp;
    }

    public void setIsTestAd(boolean isTest) {this.testAd = isTest; }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Setters store values as given, without checks, so null or empty strings pass straight
     * through to the getters.
     */
    public void setAdCoverImageUrl(String adCoverImageUrl) {
        this.coverImageUrl = adCoverImageUrl;
    }

    public void setAdIconUrl(String adIconUrl) {
        this.iconUrl = adIconUrl;
    }

    public void setAdCallToAction(String adCallToAction) {
        this.callToAction = adCallToAction;
    }

    public void setAdSocialContext(String adSocialContext) {
        this.socialContext = adSocialContext;
    }

    public void setAdBody(String body) {
        this.body = body;
    }

    @Override
    public String getAdBody() {
        return body;
    }

    @Override
    public double getAdStarRating() {
        return starRating;
    }

    /**
     * The rating starts at 0.0 until set, and no range is enforced.
     */
    public void setAdStarRate(double starRate) {
        this.starRating = starRate;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show through getExtPics;
     * null is accepted.
     */
    public void setExtPics(List<String> extPics) {
        this.extPics = extPics;
    }

    public List<String> getExtPics(){
        return extPics;
    }

    /**
     * Returns true unless a subclass overrides it.
     */
    public boolean isNativeAd() {
        return true;
    }

    /**
     * The default returns false without touching the views; subclasses override it to bind them.
     */
    @Override
    public boolean registerViewForInteraction(View view, List<View> views) {
        return false;
    }

    /**
     * 注册广告view，并附带额外上报参数
     * @param list
     * @param views
     * @param extraReportParams
     * @return
     */
    public boolean registerViewForInteraction_withExtraReportParams(View list, List<View> views, Map<String, String> extraReportParams) {
        // The default ignores all three arguments and returns false; the extra params passed here
        // are not stored in mExtraReportParams.
        return false;
    }

    /**
     * 注册广告view，并附带额外上报参数
     * @param list
     * @param extraReportParams
     * @return
     */
    public boolean registerViewForInteraction_withExtraReportParams(View list, Map<String, String> extraReportParams) {
        return false;
    }

    /**
     * Cache time is in milliseconds and starts at 0, which makes hasExpired true from the moment
     * the ad is built.
     */
    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    /**
     * Stores the map reference as given; getExtraReportParams returns that same map, or null if
     * none was set.
     */
    public void setExtraReportParams(Map<String, String> extraReportParams){
        this.mExtraReportParams = extraReportParams;
    }

    public Map<String, String> getExtraReportParams(){
        return this.mExtraReportParams;
    }

    @Override
    public boolean hasExpired() {
        // Age is measured from createTime, which is set when the object is constructed. For
        // example, an ad created at 1000 with cacheTime 5000 is still valid at 5999 (age 4999) and
        // expired at 6000, because equality counts as expired.
        long now = System.currentTimeMillis();
        long time = now-createTime;
        return time >= cacheTime;
    }

    /**
     * The default returns an empty string whatever the index.
     */
    public String getRawString(int index) {
        return "";
    }

    /**
     * The priority index starts at 0 and is only stored and returned here; nothing in this class
     * reads it.
     */
    public void setAdPriorityIndex(int adPriorityIndex) {
        this.adPriorityIndex = adPriorityIndex;
    }

    public int getAdPriorityIndex(){
        return adPriorityIndex;
    }
}
