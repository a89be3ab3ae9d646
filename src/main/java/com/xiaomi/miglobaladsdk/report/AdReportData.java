/*
 * Holds the fields of one ad analytics event and renders them as a JSON string for logging.
 * Callers fill the event-specific fields through the nested Builder, and build copies them into a
 * new instance. The device and app fields stay unset until AdReportTask.fillCommonParams writes
 * them directly through package access on a worker thread. toString serializes whatever is set,
 * and AdReportTask reads the same fields when it builds the outgoing analytics action.
 */
package com.xiaomi.miglobaladsdk.report;

import com.xiaomi.miglobaladsdk.config.ConfigManager;

import org.json.JSONObject;

/**
 * Fields are package-private so AdReportTask can read all of them and overwrite the common ones
 * without getters. appId through region are set only there, and the installer, isPreInstall and
 * packageName values copied from the Builder are replaced there too.
 */
public class AdReportData {
    String event;
    String positionId;
    String adType;
    String error;
    String errorInfo;
    String appId;
    String channelId;
    String operator;
    String clientVersion;
    String sdkVersion;
    String adTime;
    String model;
    String gaid;
    String language;
    String buildSdkVersion;
    String doNotTrack;
    String buildType;
    String miuiVersion;
    String region;
    String adResourceData;
    String triggerId;
    String isPreload;
    /**
     * Boxed so that an unset value stays null, which both toString (through putOpt) and
     * addLongParam leave out instead of sending 0; dspStatus and adsCount work the same way.
     */
    Long loadLatency;
    String status;
    Long dspStatus;
    Long adsCount;
    String placementId;
    String dcId;
    String accType;
    String exception;
    String customKey;
    String customValue;
    String isSuccess;
    String installer;
    /**
     * Primitive ints, so unlike the fields above they are always serialized and always sent,
     * defaulting to 0.
     */
    int isPreInstall;
    int elapsed;

    String blackListAd;

    String packageName;

    @Override
    public String toString() {
        // putOpt skips any pair whose value is null, so unset fields are simply absent from the
        // output; blackListAd and packageName are not written here at all.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("mEvent", event);
            jsonObject.putOpt("mPositionId", positionId);
            jsonObject.putOpt("mAdType", adType);
            jsonObject.putOpt("mAppId", appId);
            jsonObject.putOpt("mChannelId", channelId);
            jsonObject.putOpt("mOperator", operator);
            jsonObject.putOpt("mClientVersion", clientVersion);
            jsonObject.putOpt("mSdkVersion", sdkVersion);
            jsonObject.putOpt("mAdTime", adTime);
            jsonObject.putOpt("mModel", model);
            jsonObject.putOpt("mGaid", gaid);
            jsonObject.putOpt("mLanguage", language);
            jsonObject.putOpt("mBuildSdkVersion", buildSdkVersion);
            jsonObject.putOpt("mDoNotTrack", doNotTrack);
            jsonObject.putOpt("mBuildType", buildType);
            jsonObject.putOpt("mMiuiVersion", miuiVersion);
            jsonObject.putOpt("mRegion", region);
            // The raw ad resource payload is included only when the config selects the "ads" log
            // key, the same gate DspLoadAction uses.
            if (ConfigManager.isSelectedLogKey("ads")) {
                jsonObject.putOpt("mAdResourceData", adResourceData);
            }
            jsonObject.putOpt("mTriggerId", triggerId);
            jsonObject.putOpt("mIsPreload", isPreload);
            jsonObject.putOpt("mLoadLatency", loadLatency);
            jsonObject.putOpt("mStatus", status);
            jsonObject.putOpt("mDspStatus", dspStatus);
            jsonObject.putOpt("mAdsCount", adsCount);
            jsonObject.putOpt("mPlacementId", placementId);
            jsonObject.putOpt("mDCId", dcId);
            jsonObject.putOpt("mAccType", accType);
            jsonObject.putOpt("mEx", exception);
            jsonObject.putOpt("mError", error);
            jsonObject.putOpt("mErrorInfo", errorInfo);
            jsonObject.putOpt("mCustomKey", customKey);
            jsonObject.putOpt("mCustomValue", customValue);
            jsonObject.putOpt("mIsSuccess", isSuccess);
            jsonObject.putOpt("mInstaller", installer);
            jsonObject.putOpt("mIsPreInstall", isPreInstall); // 1表示是预装
            jsonObject.putOpt("mElapsed", elapsed);
        } catch (Exception ex) {

        }
        // An exception part-way through is caught and ignored, so the returned string holds only
        // the pairs added before it.
        return jsonObject.toString();
    }

    /**
     * Copies the Builder values; the device and app fields are not touched here and are filled
     * later by AdReportTask.fillCommonParams.
     */
    private AdReportData(Builder builder) {
        event = builder.event;
        positionId = builder.positionId;
        adType = builder.adType;
        error = builder.error;
        errorInfo = builder.errorInfo;
        adResourceData = builder.adResourceData;
        triggerId = builder.triggerId;
        isPreload = builder.isPreload;
        loadLatency = builder.loadLatency;
        status = builder.status;
        dspStatus = builder.dspStatus;
        adsCount = builder.adsCount;
        placementId = builder.placementId;
        dcId = builder.dcId;
        accType = builder.accType;
        customKey = builder.customKey;
        customValue = builder.customValue;
        isSuccess = builder.isSuccess;
        packageName = builder.packageName;
        blackListAd = builder.blackListAd;
        installer = builder.installer;
        isPreInstall = builder.isPreInstall;
        elapsed = builder.elapsed;
    }

    //=================================Builder========================================================

    public static class Builder {
        /**
         * Builder fields default to null, or 0 for the ints, and every setter returns this so
         * calls chain, as in AdReportHelper.reportPV.
         */
        private String event;
        private String positionId;
        private String adType;
        private String error;
        private String errorInfo;
        private String adResourceData;
        private String triggerId;
        private String isPreload;
        private Long loadLatency;
        private String status;
        private Long dspStatus;
        private Long adsCount;
        private String placementId;//广告位ID
        private String dcId;
        private String accType;
        private String customKey;
        private String customValue;
        private String isSuccess;
        private String packageName;
        private String installer;
        private int isPreInstall;
        private int elapsed;

        public Builder() {
        }

        public Builder setEvent(String event) {
            this.event = event;
            return this;
        }

        public Builder setError(String error) {
            this.error = error;
            return this;
        }

        public Builder setErrorInfo(String errorInfo) {
            this.errorInfo = errorInfo;
            return this;
        }

        public Builder setPositionId(String positionId) {
            this.positionId = positionId;
            return this;
        }

        public Builder setAdType(String adType) {
            this.adType = adType;
            return this;
        }

        public Builder setAdResourceData(String adResourceData) {
            this.adResourceData = adResourceData;
            return this;
        }
        /**
         * Copied into the report like the private fields, and sent only inside the extra context
         * JSON that buildExtra builds.
         */
        String blackListAd;

        public Builder setBlackListAd(String blackListAd){
            this.blackListAd = blackListAd;
            return this;
        }

        public Builder setTriggerId(String triggerId) {
            this.triggerId = triggerId;
            return this;
        }

        /**
         * Stored as the text "true" or "false", which buildExtra puts under the "preload" key;
         * when this is never called the value stays null and the key is omitted.
         */
        public Builder setPreload(boolean isPreload) {
            this.isPreload = String.valueOf(isPreload);
            return this;
        }

        /**
         * The primitive argument is boxed, so once set the latency is always reported, including
         * 0.
         */
        public Builder setLoadLatency(long loadLatency) {
            this.loadLatency = loadLatency;
            return this;
        }

        /**
         * Accepts null, which leaves the count out of both toString and the action parameters.
         */
        public Builder setAdsCount(Long adsCount) {
            this.adsCount = adsCount;
            return this;
        }

        public Builder setPlacementId(String placementId){
            this.placementId = placementId;
            return this;
        }

        public Builder setDcId(String dcId){
            this.dcId = dcId;
            return this;
        }

        public Builder setAccType(String accType){
            this.accType = accType;
            return this;
        }

        public Builder setElapsed(int elapsed){
            this.elapsed = elapsed;
            return this;
        }

        public AdReportData build() {
            return new AdReportData(this);
        }
    }
}
