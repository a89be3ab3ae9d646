/*
 * Shows a native ad for the main-page ad position inside a strip that expands and collapses.
 * Binding reports a page view, listens for ad loads and, after a short delay, tries to show an ad
 * already loaded; a load callback can show it sooner, and the held-ad check keeps it to one.
 * Showing adds the ad view, runs an expand-and-fade animation and later recolors the ad button,
 * while the ad's close click collapses the strip. onResume re-checks whether the position is
 * blocked and sets visibility; onRecycle releases the ad, its listener and pending runnables.
 */
package com.miui.player.display.view;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.recommend.AdImageHelper;
import com.miui.player.recommend.ExpandAnimation;
import com.miui.player.recommend.GlobalAdHelper;
import com.miui.player.recommend.GlobalAdLoader;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class LocalSubentryNativeAdCard extends LinearLayout{

    /**
     * Position id used for every loader, report and block check in this class.
     */
    private static final String MAIN_PAGE_AD_POSITION = "1.310.1.1";

    private static final long ANIMATION_INTERNAL = 600;
    private static final long DELAY_SHOW_TIME = 300;

    /**
     * The button recolor starts 20 ms after the 600 ms expand animation, at 620 ms.
     */
    private static final long DELAY_AD_BTN = ANIMATION_INTERNAL + 20;
    private static final long DURATION_AD_BTN = 400;

    /**
     * Passed as showMode and appended to the tracking event name: "main_add_show_mode_0" for a
     * load callback, "main_add_show_mode_1" for the delayed attempt.
     */
    private static final int AD_SHOW_MODE_CALLBACK = 0;
    private static final int AD_SHOW_MODE_NORMAL = 1;

    private View mNativeAdView;
    private INativeAd mNativeAd;

    private TextView mAdBtn;

    /**
     * Set once the close action is clicked; ignores repeat clicks and keeps the card hidden on
     * later resumes.
     */
    private boolean mClickedRemoveAd;
    /**
     * Makes startAdBtnAnim run at most once per card.
     */
    private boolean mHasStarted;
    /**
     * True when the position is not blocked; read at construction and again on every resume. When
     * false, listener, report and inflate steps are skipped.
     */
    private boolean mMainPageAdOpen;

    private ImageBuilder.ImageLoader mImageLoader;
    private AdImageHelper mAdImageHelper;
    private GlobalAdLoader.NativeAdLoadListener mOnAdLoadResultListener;

    public LocalSubentryNativeAdCard(Context context) {
        this(context, null);
    }

    public LocalSubentryNativeAdCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSubentryNativeAdCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMainPageAdOpen = !GlobalAdLoader.getInstance().isNativeAdBlocked(MAIN_PAGE_AD_POSITION);
        mImageLoader = VolleyHelper.newImageLoader();
        // The helper gets this card and the loader; onResume, onStop and onRecycle forward to it.
        mAdImageHelper = new AdImageHelper(this, mImageLoader);
    }

    public void onBindItem() {
        // The page view and listener happen at once; the inflate attempt runs 300 ms later on the
        // view's handler, and onRecycle removes it if it has not run.
        reportNativeAdPV();
        registerAdListener();

        postDelayed(mInflateRunnable, DELAY_SHOW_TIME);
    }

    private Runnable mInflateRunnable = new Runnable() {
        @Override
        public void run() {
            inflateNativeAd(AD_SHOW_MODE_NORMAL);
        }
    };

    private void reportNativeAdPV() {
        if (mMainPageAdOpen) {
            GlobalAdHelper.reportPV(MAIN_PAGE_AD_POSITION);
        }
    }

    public void setOnAdLoadListener(GlobalAdLoader.NativeAdLoadListener adLoadResultListener) {
        this.mOnAdLoadResultListener = adLoadResultListener;
    }

    private void registerAdListener() {
        if (!mMainPageAdOpen) return;
        GlobalAdLoader.getInstance().addLoadAdListener(MAIN_PAGE_AD_POSITION, mAdLoadListener);
    }

    private void releaseAdListener() {
        if (!mMainPageAdOpen) return;
        GlobalAdLoader.getInstance().addLoadAdListener(MAIN_PAGE_AD_POSITION, null);
    }

    private void releaseNativeAd() {
        // Returns early when no ad is held, so a second call does nothing; otherwise the ad is
        // unregistered and its view taken out of the container.
        if (null == mNativeAd) return;
        mNativeAd.unregisterView();
        mNativeAd = null;
        if (null != mNativeAdView) {
            ((ViewGroup) findViewById(R.id.ad_container)).removeView(mNativeAdView);
            mNativeAdView = null;
        }
    }

    private GlobalAdLoader.NativeAdLoadListener mAdLoadListener = new GlobalAdLoader.NativeAdLoadListener() {
        @Override
        public void onSuccess(String nativeAdPostitionId) {
            // If an ad is already shown, inflateNativeAd returns at once.
            inflateNativeAd(AD_SHOW_MODE_CALLBACK);
        }

        @Override
        public void onFailed(String nativeAdPostitionId) {
            // A failure is passed on only when a listener is set and the card is not currently
            // visible.
            if (mOnAdLoadResultListener != null && getVisibility() != View.VISIBLE) {
                mOnAdLoadResultListener.onFailed(nativeAdPostitionId);
            }
        }
    };

    private void inflateNativeAd(int showMode) {
        // Returns when the position is blocked or an ad is held. If the loader has no ad ready,
        // mNativeAd stays null and a later load callback can retry.
        if (!mMainPageAdOpen) return;
        if (null != mNativeAd) return;
        mNativeAd = GlobalAdLoader.getInstance().getNativeAd(MAIN_PAGE_AD_POSITION);

        if (null != mNativeAd) {
            if (null == mImageLoader) mImageLoader = VolleyHelper.newImageLoader();
            int layoutId = R.layout.local_card_native_ad_details;
            if (GlobalAdHelper.isFacebookAd(mNativeAd)) {
                layoutId = R.layout.local_card_native_ad_details_fb;
            }
            MusicLog.i("LocalSubentryNativeAdCard", "getAdView ADTypeName:" + mNativeAd.getAdTypeName());
            // This listener is the close action: it cancels the pending button animation and
            // collapses the card, and the flag ignores repeat clicks.
            mNativeAdView = GlobalAdHelper.getWrappedNativeAdView(layoutId, mNativeAd, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickedRemoveAd) return;
                    mClickedRemoveAd = true;
                    removeCallbacks(mAdBtnRunnable);
                    nativeAdViewAnimation(false);
                }
            }, null, mImageLoader, false);

            if (null != mNativeAdView) {
                ((ViewGroup) findViewById(R.id.ad_container)).addView(mNativeAdView);
                nativeAdViewAnimation(true);
                mAdBtn = (TextView) (findViewById(R.id.ad_btn));
                ((GradientDrawable) mAdBtn.getBackground()).setColor(0xffffffff);
                postDelayed(mAdBtnRunnable, DELAY_AD_BTN);
                // Counts one show per ad view added, named by showMode.
                MusicTrackEvent.buildCount("main_add_show_mode_" + showMode, MusicTrackEvent.TO_FIREBASE).apply();
            }
        }
    }

    /**
     * Runs a 600 ms ExpandAnimation on the card with a 600 ms fade on the ad view, in for show and
     * out for hide; only the hide path ends with the card GONE. mNativeAdView must be non-null
     * here.
     */
    private void nativeAdViewAnimation(final boolean show) {
        ExpandAnimation scaleAnimation = new ExpandAnimation(LocalSubentryNativeAdCard.this);
        scaleAnimation.setDuration(ANIMATION_INTERNAL);
        scaleAnimation.setAnimationType(show);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AlphaAnimation alphaAnimation;
        if (show) alphaAnimation = new AlphaAnimation(0, 1);
        else alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(600);
        mNativeAdView.startAnimation(alphaAnimation);
        this.startAnimation(scaleAnimation);
    }

    private Runnable mAdBtnRunnable = new Runnable() {
        @Override
        public void run() {
            startAdBtnAnim();
        }
    };

    private void startAdBtnAnim() {
        if (null == mAdBtn || mHasStarted) return;
        mHasStarted = true;
        // ArgbEvaluator blends each color channel; plain ofInt would interpolate the packed
        // integers and pass through wrong colors. Background goes white to accent, text accent to
        // white, both over 400 ms.
        ValueAnimator bgColor = ObjectAnimator.ofInt((GradientDrawable) mAdBtn.getBackground(),
                "color", 0xffffffff, getResources().getColor(R.color.color_0eaafd));
        bgColor.setEvaluator(new ArgbEvaluator());

        ValueAnimator textColor = ObjectAnimator.ofInt(mAdBtn,
                "textColor", getResources().getColor(R.color.color_0eaafd), 0xffffffff);
        textColor.setEvaluator(new ArgbEvaluator());

        AnimatorSet set = new AnimatorSet();
        set.playTogether(bgColor, textColor);
        set.setDuration(DURATION_AD_BTN);
        set.start();
    }

    private void refreshAdViewVisibility() {
        // Hidden when the position is blocked, no ad is held or the ad was closed; otherwise
        // shown, and the listener gets a success call with an empty position id.
        mMainPageAdOpen = !GlobalAdLoader.getInstance().isNativeAdBlocked(MAIN_PAGE_AD_POSITION);
        if (!mMainPageAdOpen || null == mNativeAd || mClickedRemoveAd) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            if (mOnAdLoadResultListener != null) {
                mOnAdLoadResultListener.onSuccess("");
            }
        }
    }

    public void onResume() {
        mAdImageHelper.resume();
        refreshAdViewVisibility();
    }

    public void onStop() {
        mAdImageHelper.stop();
    }

    public void onRecycle() {
        releaseAdListener();
        releaseNativeAd();
        mAdImageHelper.clear();
        // Removing both runnables keeps a delayed inflate or button animation from running after
        // recycling.
        removeCallbacks(mAdBtnRunnable);
        removeCallbacks(mInflateRunnable);
    }
}
