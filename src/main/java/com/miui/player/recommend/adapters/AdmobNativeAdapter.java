/*
 * Loads native ads through the Google Mobile Ads SDK for the ad framework's NativeAdAdapter
 * contract. loadNativeAd checks the extras, then on an IO thread resolves the test-mode flag from
 * the build type and starts an AdmobNativeAd request. The inner ad picks an AdChoices corner from
 * the position id, mirrored for right-to-left layouts, fills its fields from the loaded
 * UnifiedNativeAd, and reports loaded, failed, click and impression events through the outer
 * adapter's notify methods. mAdmobTestmode is shared by every load on this adapter and is only
 * resolved while it is still null.
 */
package com.miui.player.recommend.adapters;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.miui.player.R;
import com.miui.player.util.recommend.BackgroundThread;
import com.xiaomi.miglobaladsdk.nativead.api.BaseNativeAd;
import com.xiaomi.miglobaladsdk.nativead.api.NativeAdAdapter;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RemoteConfigHelper;
import com.xiaomi.utils.Commons;
import com.xiaomi.utils.MD5Util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdmobNativeAdapter extends NativeAdAdapter {

    private static final String TAG = "AdmobNativeAdapter";


    /**
     * Three states: null means not yet resolved, and isTestMode counts null as test mode, so any
     * read before startRequestConfig runs sees true.
     */
    private Boolean mAdmobTestmode;
    private static final String ROM_ALPHA = "alpha";
    private static final String ROM_DEV = "development";
    private static final String ROM_STABLE = "stable";

    @Override
    public void loadNativeAd(final Context context, final Map<String, Object> extras) {
        MusicLog.i(TAG, "native ad AdmobNativeAd loadNativeAd");

        if (!extrasAreValid(extras)) {
            // Invalid extras fail at once with no background work; the second argument is the
            // current test flag, which is true if it has not been resolved yet.
            notifyNativeAdFailed(String.valueOf(10009), String.valueOf(isTestMode()));
            return;
        }

        // The config lookup and the start of the load run off the caller's thread.
        BackgroundThread.postOnIOThread(new Runnable() {
            @Override
            public void run() {
                // Resolving first matters because the flag is read on the next line; skipping it
                // would leave null and force test mode.
                startRequestConfig();
                boolean isTestMode = isTestMode();
                AdmobNativeAd nativeAd = new AdmobNativeAd(context, extras, isTestMode);
                nativeAd.loadAd();
            }
        });
    }


    private boolean isTestMode(){
        return mAdmobTestmode == null||mAdmobTestmode;
    }

    /**
     * Mapping: alpha gives true, development reads the remote switch "dev_admob_test_switch", and
     * stable or any other build type gives false. For example, a build type of "stable" sets
     * false, so loadAd sends a request without a test device.
     */
    private void startRequestConfig(){
        if(mAdmobTestmode == null){
            String buildType = Commons.getBuildType();
            if(ROM_ALPHA.equals(buildType)){
                 mAdmobTestmode = true;
                MusicLog.d(TAG,"alpha branch");
            }else if(ROM_DEV.equals(buildType)){
                 mAdmobTestmode = RemoteConfigHelper.getBoolean("dev_admob_test_switch");
                MusicLog.d(TAG,"dev branch");
            }else if(ROM_STABLE.equals(buildType)){
                 mAdmobTestmode = false;
                MusicLog.d(TAG,"stable branch");
            }else{
                 mAdmobTestmode = false;
                MusicLog.d(TAG,"is not miui os");
            }
            MusicLog.d(TAG,"value is "+mAdmobTestmode);
        }

    }

    /**
     * Handles one load: builds the request, receives the loaded UnifiedNativeAd as its own
     * listener, and exposes its content through the BaseNativeAd setters.
     */
    private class AdmobNativeAd extends BaseNativeAd implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        private Context mContext;
        private UnifiedNativeAd mNativeAd;
        private Set<String> mTopLeft = new HashSet<>();
        private Set<String> mTopRight = new HashSet<>();
        private Set<String> mBottomRight = new HashSet<>();
        private Set<String> mBottomLeft = new HashSet<>();
        private Map<String, Object> mExtras;
        private boolean mIsTestMode;

        public AdmobNativeAd(Context context, Map<String, Object> extras, boolean isTestMode) {
            // The application context is stored in place of the one passed in; it serves the
            // loader, the ANDROID_ID lookup and the RTL resource.
            mContext = context.getApplicationContext();
            mExtras = extras;
            mIsTestMode = isTestMode;
            initAdChoicesPlacement();
        }

        /**
         * Position ids put in these sets choose the AdChoices corner in getAdChoicesPlacement; an
         * id found in no set falls through to top right.
         */
        private void initAdChoicesPlacement() {
            //show adChoices in bottom left
            mBottomLeft.add("1.310.1.1");
            mBottomLeft.add("1.310.1.3");
            mBottomLeft.add("1.310.1.7");
            mBottomLeft.add("1.310.1.6");

            //show adChoices in top left
            mTopLeft.add("1.310.1.8");
            mTopLeft.add("1.310.1.9");

            //show adChoices in bottom left
            mBottomLeft.add("1.310.1.10");
            mBottomLeft.add("1.310.1.11");
        }

        /**
         * "placementid" becomes the ad unit and "positionid" picks the AdChoices corner; both are
         * cast to String, so any other value type throws ClassCastException.
         */
        public void loadAd() {
            String unitId = (String) mExtras.get("placementid");
            String position_id = (String) mExtras.get("positionid");
            MusicLog.i(TAG, "ADMOB: mUnitId:" + unitId);

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setAdChoicesPlacement(getAdChoicesPlacement(position_id))
                    .build();
            AdLoader adLoader = new AdLoader.Builder(mContext, unitId)
                    .forUnifiedNativeAd(this)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            MusicLog.e(TAG, "ADMOB: errorCode:" + errorCode);
                            // Failures go to the outer adapter with the SDK's numeric error code
                            // as a string.
                            AdmobNativeAdapter.this.notifyNativeAdFailed(String.valueOf(errorCode));
                        }

                        @Override
                        public void onAdOpened() {
                            // An opened ad is reported as a click on this ad.
                            notifyNativeAdClick(AdmobNativeAd.this);
                        }

                    })
                    .withNativeAdOptions(adOptions)
                    .build();

            AdRequest adRequest;

            // In test mode the request adds this device as a test device, using the upper-cased
            // MD5 of Settings.Secure.ANDROID_ID as its id.
            if(mIsTestMode) {
                String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String deviceId = MD5Util.md5(android_id).toUpperCase();
                adRequest = new AdRequest.Builder()
                        .addTestDevice(deviceId)
                        .build();
            }else{
                adRequest = new AdRequest.Builder().build();
            }


            adLoader.loadAd(adRequest);

        }

        /**
         * No view binding happens; the impression is reported as soon as the host registers a
         * view, and the result is always true.
         */
        @Override
        public boolean registerViewForInteraction(View view) {
            //no need register
            notifyNativeAdImpression(this);
            return true;
        }

        @Override
        public void unregisterView() {
            // mNativeAd stays null until a load succeeds, so unregistering before then does
            // nothing.
            if(mNativeAd != null) {
                mNativeAd.destroy();
            }
        }

        @Override
        public String getAdTypeName() {
            return "ab";
        }

        @Override
        public Object getAdObject() {
            return mNativeAd;
        }


        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
            // Fields are filled before the ad is stored and loaded is notified, so the listener
            // sees title, body, images and call to action already set.
            setUpData(nativeAd);
            mNativeAd = nativeAd;
            AdmobNativeAdapter.this.notifyNativeAdLoaded(this);
        }

        /**
         * Only the first image becomes the cover; a missing image list, image, icon or URI leaves
         * that field unset.
         */
        private void setUpData(UnifiedNativeAd nativeAd){
            setTitle(nativeAd.getHeadline());
            setAdBody(nativeAd.getBody());
            List<NativeAd.Image> adImages = nativeAd.getImages();
            if(adImages != null && !adImages.isEmpty()){
                NativeAd.Image adImage = adImages.get(0);
                if (adImage != null && adImage.getUri() != null) {
                    setAdCoverImageUrl(adImage.getUri().toString());
                }
            }
            NativeAd.Image adIcon = nativeAd.getIcon();
            if (adIcon != null && adIcon.getUri() != null) {
                setAdIconUrl(adIcon.getUri().toString());
            }
            setAdCallToAction(nativeAd.getCallToAction());
        }

        private int getAdChoicesPlacement(String positionId){
            if(mBottomLeft.contains(positionId)){
                //adChoices in bottom left
                return isRTL() ? NativeAdOptions.ADCHOICES_BOTTOM_RIGHT :
                        NativeAdOptions.ADCHOICES_BOTTOM_LEFT;
            }
            if(mBottomRight.contains(positionId)){
                //adChoices in bottom right
                return isRTL() ? NativeAdOptions.ADCHOICES_BOTTOM_LEFT :
                        NativeAdOptions.ADCHOICES_BOTTOM_RIGHT;
            }
            if(mTopLeft.contains(positionId)){
                //adChoices in top left
                return isRTL() ? NativeAdOptions.ADCHOICES_TOP_RIGHT :
                        NativeAdOptions.ADCHOICES_TOP_LEFT;
            }
            //default adChoices in top right
            return isRTL() ? NativeAdOptions.ADCHOICES_TOP_LEFT :
                    NativeAdOptions.ADCHOICES_TOP_RIGHT;
        }

        private boolean isRTL(){
            // Direction comes from the app's is_right_to_left boolean resource, not from any
            // view's layout direction.
            return mContext.getResources().getBoolean(R.bool.is_right_to_left);
        }
    }

    @Override
    public String getAdKeyType() {
        // Matches the "ab" returned by the inner ad's getAdTypeName and by getReportPkgName.
        return "ab";
    }

    @Override
    public String getReportPkgName(String posId) {
        return "ab";
    }

    @Override
    public int getReportRes(String posId) {
        return 0;
    }

    @Override
    public long getDefaultCacheTime() {
        // 3,600,000 ms is 60 minutes.
        return 3600000L;
    }

}
