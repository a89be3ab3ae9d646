/*
 * Shows a native ad inside this frame while a download runs, fading it in and out. getPlayAd
 * requests the ad for a fixed position through GlobalAdLoader unless the frame is paused or the
 * position is blocked. On success it stores the ad and posts a ShowAdRunnable, which tells the
 * listener, inflates the ad view into the root layout and fades in. onEndDownloadAd fades out;
 * when that ends, the views are removed, the frame is hidden and the ad is unregistered.
 * clearAdRequest, called on recycle, on a new request and on an ad click, ends animations, drops
 * views and the pending runnable, and releases the ad.
 */
package com.miui.player.phone.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;
import com.miui.player.display.view.BaseFrameLayoutCard;
import com.miui.player.recommend.AdImageHelper;
import com.miui.player.recommend.GlobalAdHelper;
import com.miui.player.recommend.GlobalAdLoader;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class DownloadingAdFrame extends BaseFrameLayoutCard {
    static final String TAG = "DownloadingAdFrame";

    private ViewGroup mRootView;
    private AnimatorSet mADInAnim;
    /**
     * The animators are built lazily on the first shown ad and then reused. onStartDownloadAd and
     * onEndDownloadAd use them without null checks, so they rely on showDownloadAd having run
     * first.
     */
    private boolean mIsAdAnimInit;
    private ObjectAnimator mADOutAnim;
    private boolean mIsFromPause;
    private INativeAd mNativeAdInfo;
    private OnAdLoadFinishListener mListener;

    /**
     * Set by ShowAdRunnable to the phase it last ran and reset to false in clearDownloadAd.
     */
    private boolean mShowingDownloadAd;
    private ShowAdRunnable mShowAdRunnable;

    private AdImageHelper mAdImageHelper;
    private ImageBuilder.ImageLoader mImageLoader;

    public interface OnAdLoadFinishListener {
        void onAdLoadFinished(boolean success);
    }

    public DownloadingAdFrame(Context context) {
        this(context, null);
    }

    public DownloadingAdFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated straight into this frame, so mRootView is a child of it, and the
     * image loader is created before any ad arrives.
     */
    public DownloadingAdFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.nowplaying_ad_frame, this, true);

        mRootView = (ViewGroup) findViewById(R.id.root);

        mImageLoader = VolleyHelper.newImageLoader();
        mAdImageHelper = new AdImageHelper(this, mImageLoader);
    }

    public void setAdLoadFinishedListener(OnAdLoadFinishListener listener) {
        MusicLog.i(TAG, "setAdLoadFinishedListener listener = " + listener);
        mListener = listener;
    }

    public void onResume() {
        super.onResume();
        mIsFromPause = false;
        mAdImageHelper.resume();
    }

    @Override
    public void onStop() {
        mAdImageHelper.stop();
        super.onStop();
    }

    public void onPause() {
        super.onPause();
        // Until onResume clears this flag, every getPlayAd call returns without
        // loading.
        mIsFromPause = true;
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        mAdImageHelper.clear();
        clearAdRequest();
    }

    /**
     * Each accepted call first clears any earlier ad, views and pending runnable, so only the
     * latest request can show. A blocked position reports failure to the listener at once, without
     * a request.
     */
    public void getPlayAd() {
        MusicLog.i(TAG, "--getPlayAd()--");
        if (mIsFromPause) {
            MusicLog.i(TAG, "--getPlayAd()-- mIsFromPause return.");
            return;
        }
        String adPositionId = "1.310.1.7";

        if (GlobalAdLoader.getInstance().isNativeAdBlocked(adPositionId)) {
            MusicLog.i(TAG, "NativeAdBlocked, return." + " for adPositionId = " + adPositionId);
            callAdLoadFinished(false);
            return;
        }

        MusicLog.i(TAG, "Begin clearAdRequest and loadNativeAd.");

        clearAdRequest();

        // onSuccess reports a page view for the position before fetching the loaded ad from the
        // loader.
        GlobalAdLoader.NativeAdLoadListener adLoadListener = new GlobalAdLoader.NativeAdLoadListener() {

            @Override
            public void onSuccess(String positionId) {
                MusicLog.e(TAG, "Ad DownloadingAdFrame loadAd success, positionId = " + positionId);
                GlobalAdHelper.reportPV(positionId);
                mNativeAdInfo = GlobalAdLoader.getInstance().getNativeAd(positionId);

                if (mNativeAdInfo == null) {
                    MusicLog.w(TAG, "ad " + positionId + " is null!");
                    return;
                }

                showDownloadAd(mNativeAdInfo);
            }

            @Override
            public void onFailed(String positionId) {
                MusicLog.e(TAG, "Ad DownloadingAdFrame loadAd fail, positionId = " + positionId);
                callAdLoadFinished(false);
            }

        };
        GlobalAdLoader.getInstance().loadNativeAd(adPositionId, adLoadListener);
    }

    private void callAdLoadFinished(boolean success) {
        if (mListener != null) {
            mListener.onAdLoadFinished(success);
        }
    }

    /**
     * getHandler returns null while the view is detached, in which case the runnable is never
     * posted and nothing is shown.
     */
    private void showDownloadAd(INativeAd nativeAd) {
        if (nativeAd == null) {
            return;
        }
        if (!mIsAdAnimInit) {
            initAdAnimIn();
            initAdAnimOut();
            mIsAdAnimInit = true;
        }
        // A new runnable replaces the stored one, so clearDownloadAd removes only this latest post
        // from the handler.
        mShowAdRunnable = new ShowAdRunnable(true);

        if (getHandler() != null) {
            getHandler().post(mShowAdRunnable);
        }
    }

    /**
     * The listener is told of success before the ad view is built. The layout is picked by ad
     * network: one for Admob, one for Facebook, and a default for the rest.
     */
    public void onStartDownloadAd() {
        MusicLog.i(TAG, "onStartDownloadAd");
        if (mNativeAdInfo == null) {
            callAdLoadFinished(false);
            return;
        }

        callAdLoadFinished(true);

        MusicLog.i(TAG, "onStartDownloadAd  mRootView.addView ");
        int layoutId = R.layout.nowplaying_ad_album;
        if (GlobalAdHelper.isAdmobAd(mNativeAdInfo)) {
            layoutId = R.layout.nowplaying_ad_album_admob;
        } else if (GlobalAdHelper.isFacebookAd(mNativeAdInfo)) {
            layoutId = R.layout.nowplaying_ad_album_fb;
        }
        if (mImageLoader == null) {
            mImageLoader = VolleyHelper.newImageLoader();
        }
        MusicLog.i(TAG, "onStartDownloadAd " + "ADTypeName:" + mNativeAdInfo.getAdTypeName());
        // Clicking the ad clears the whole request, which removes the ad views and unregisters the
        // ad.
        mRootView.addView(GlobalAdHelper.getWrappedNativeAdView(layoutId, mNativeAdInfo,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearAdRequest();
                    }
                }, null, mImageLoader, false));
        mADInAnim.start();
    }

    public void onEndDownloadAd() {
        MusicLog.i(TAG, "onEndDownloadAd");
        mADOutAnim.start();
    }

    /**
     * end() on a running animation jumps it to its final value and fires its end listener, so a
     * fade-out in progress still hides the frame and releases the ad.
     */
    public void onClearDownloadAd() {
        GlobalAdLoader.getInstance().addLoadAdListener(
                "1.310.1.7", null);
        if (mADInAnim != null) {
            mADInAnim.end();
        }
        if (mADOutAnim != null) {
            mADOutAnim.end();
        }
        mRootView.removeAllViews();
    }

    /**
     * Fades alpha from 1 to 0 over AD_ANIMATION_DURATION. Only when the fade finishes are the
     * views removed, the frame set to GONE and the ad released, so the ad stays visible while
     * fading.
     */
    private void initAdAnimOut() {
        mADOutAnim = ObjectAnimator.ofFloat(this, "alpha", ALPHA_MAX_VALUE, ALPHA_MIN_VALUE);
        mADOutAnim.setDuration(AD_ANIMATION_DURATION);
        mADOutAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mRootView.removeAllViews();

                setVisibility(GONE);

                clearNativeAdInfo();
            }

        });
    }

    /**
     * The frame becomes visible as the fade starts, so the alpha rise from 0 to 1 is seen rather
     * than skipped while the frame is hidden.
     */
    private void initAdAnimIn() {

        Animator alpha = ObjectAnimator.ofFloat(this, "alpha", ALPHA_MIN_VALUE, ALPHA_MAX_VALUE);

        mADInAnim = new AnimatorSet();
        mADInAnim.setDuration(AD_ANIMATION_DURATION);
        mADInAnim.playTogether(alpha);

        mADInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                setVisibility(VISIBLE);
            }

        });
    }

    /**
     * Alternates between showing and ending the ad: it is built with true, so its first run shows,
     * and each run flips the flag for the next run.
     */
    private class ShowAdRunnable implements Runnable {
        private boolean mShowAd;

        ShowAdRunnable(boolean showAd) {
            mShowAd = showAd;
        }

        public void setLoadAd(boolean loadAd) {
            mShowAd = loadAd;
        }

        @Override
        public void run() {
            mShowingDownloadAd = mShowAd;
            if (mShowingDownloadAd) {
                onStartDownloadAd();
            } else {
                onEndDownloadAd();
            }
            setLoadAd(!mShowAd);
        }
    }

    /**
     * Views and the pending runnable are cleared before the ad is released, so unregisterView runs
     * after its view has left the layout.
     */
    public void clearAdRequest() {
        clearDownloadAd();
        clearNativeAdInfo();
    }

    private void clearDownloadAd() {
        onClearDownloadAd();
        mShowingDownloadAd = false;

        if (mShowAdRunnable != null) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(mShowAdRunnable);
            }
        }
    }

    /**
     * Nulls the ad after unregistering it, so repeated calls from the fade-out end and from
     * clearAdRequest are harmless no-ops.
     */
    private void clearNativeAdInfo() {
        if (mNativeAdInfo != null) {
            mNativeAdInfo.unregisterView();
            mNativeAdInfo = null;
        }
    }

    /**
     * The alpha range for both fades; the duration is in milliseconds, as Animator.setDuration
     * expects.
     */
    public static final float ALPHA_MIN_VALUE = 0;
    public static final float ALPHA_MAX_VALUE = 1;
    public static final int AD_ANIMATION_DURATION = 400;
}
