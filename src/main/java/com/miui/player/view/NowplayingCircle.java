/*
 * Shows a now-playing circle with spinning album art and a progress ring, and lets a long press or
 * a drag fan out play/pause and next buttons that act when the finger is lifted over them. The
 * constructor inflates the layout and wires the touch listener, the background drawable and the
 * rotation animator. onResume registers the playback listeners and refreshes the state; onPause
 * undoes that and collapses the buttons. Album art arrives through onAlbumChanged and loadAlbum.
 * On the touch path, the listener starts startExpandAnimator and setState, and these hit-test
 * against rectangles computed once in onLayout. The mAnimatorStart/mAnimatorEnd flags and the
 * mAnimator array hold the gesture state that all of these share.
 */
package com.miui.player.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.view.LifecycleAwareLayout;
import com.miui.player.service.IServiceProxy;
import com.miui.player.util.Configuration;
import com.miui.player.util.NowplayingHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.core.BitmapLoader;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;
import com.xiaomi.music.widget.drawable.ColorSwitchDrawable;
import com.xiaomi.music.widget.drawable.EmptyDrawable;
import com.xiaomi.music.widget.drawable.RoundBitmapDrawable;

import java.lang.ref.WeakReference;

public class NowplayingCircle extends LifecycleAwareLayout {
    public static final String TAG = "NowplayingCircle";

    /**
     * Marks that no pointer is being tracked; ACTION_MOVE ignores events while mActivePointerId
     * holds it. INVALID_POSITION has the same value -1, so the check in isTouchPointInView agrees
     * with this one.
     */
    private static final int INVALID_POINTER = -1;

    /**
     * Delay in milliseconds between background colour fades; InnerHandler reposts itself at this
     * interval while playback continues.
     */
    private static final int FRAME_UPDATE_INTERVAL = 4000;
    private static final int MSG_COLOR_ANIMATION = 1;

    BitmapLoader mAlbumLoader = null;
    /**
     * Highest album version accepted so far; onAlbumChanged drops any version at or below it.
     * Starting at -1 lets version 0 through.
     */
    private int mAlbumUpdateVersion = -1;
    /**
     * Guards startAlbumAnim/stopAlbumAnim so repeated play notifications neither restart the spin
     * from 0° nor pause it twice.
     */
    private boolean mAnimIsStarting;
    private ObjectAnimator mAnim;

    /**
     * Sine and cosine of 49.6° split mTranslationBase into the side buttons' horizontal and
     * vertical offsets, so they land on a circle of that radius. With a base of 100 px, X ≈ 76.2
     * px and Y ≈ 64.8 px.
     */
    private final double mRatioX = Math.sin(Math.toRadians(49.6));
    private final double mRatioY = Math.cos(Math.toRadians(49.6));
    private float mTranslationBase;
    private float mTranslationX;
    private float mTranslationY;

    /**
     * When the finger is over an expanded button, that button is pushed a further 15 px outward
     * and scaled by 1.3. onLayout grows the hit rectangles by the same amounts.
     */
    private static final float PRESS_TRANSLATION = 15F;
    private static final float PRESS_SCALE = 1.3F;

    private static final int PRESS_DURATION = 150;
    private static final int EXPAND_DURATION = 150;

    // control buttons
    // center button: play / pause
    // side button: next (right, or left for RTL)
    private Drawable mFavoriteDrawable = null;
    private Drawable mFavoritedDrawable = null;
    private Drawable mPauseDrawable = null;
    private Drawable mPlayDrawable = null;

    /**
     * mAnimatorStart is true from the moment the expand begins until ACTION_UP collapses it.
     * mAnimatorEnd becomes true only when the expand finishes while still started, and setState
     * ignores moves until then.
     */
    private boolean mAnimatorStart = false;
    private boolean mAnimatorEnd = false;

    private final RectF mLeftRect = new RectF();
    private final RectF mPauseRect = new RectF();
    private final RectF mRightRect = new RectF();

    /**
     * Slots in mAnimator; PAUSE_INDEX and RIGHT_VIEW_INDEX also serve as child positions in
     * addView. Each flag records whether that button is currently enlarged, so setState animates
     * only on enter or exit.
     */
    private static final int RIGHT_VIEW_INDEX = 2;
    private static final int LEFT_VIEW_INDEX = 0;
    private static final int PAUSE_INDEX = 1;
    private final boolean[] mAnimator = {false, false, false};
    /**
     * Shared by both buttons: centred horizontally and aligned to the bottom, so both start from
     * the same anchor and only their translations move them apart.
     */
    private RelativeLayout.LayoutParams mParams = null;
    private AnimatorSet mAnimatorSet;

    /**
     * Set after the first onLayout; the hit rectangles are not recomputed if the size changes
     * later.
     */
    private boolean mInit = false;
    private float mDownX, mDownY;
    private final int mTouchSlop;
    private static final int LONG_PRESS_TIMEOUT = 500;

    private static final int INVALID_POSITION = -1;
    private int mActivePointerId;

    private final int mBgColor;
    private View mLeftView;
    private View mRightView;
    private final Handler mLongClickHandler = new Handler();
    /**
     * Posted on ACTION_DOWN; if no drag has expanded the buttons within 500 ms, the expand starts
     * here instead.
     */
    private Runnable mLongClickRunnable = () -> {
        if (!mAnimatorStart) {
            startExpandAnimator(true);
            mAnimatorStart = true;
        }
    };

    @BindView(R.id.content)
    FrameLayout mContent;

    /**
     * mNext and mPause are created lazily by initControlButtons on the first expand, so every user
     * checks them for null.
     */
    ImageView mNext;
    ImageView mPause;

    @BindView(R.id.song_progress)
    RefreshCircleProgressBar mCircleProgressBar;

    ImageView mNote;

    /**
     * A two-layer colour drawable that starts from an empty layer and the default circle; album
     * colours and the periodic fades are pushed into it.
     */
    private Drawable mDefaultDrawable;
    private ColorSwitchDrawable mTransition;

    public NowplayingCircle(Context context) {
        this(context, null);
    }

    public NowplayingCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NowplayingCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating and binding must come first, because every later step uses mContent or
        // mCircleProgressBar.
        inflate(context, R.layout.nowplaying_circle, this);
        ViewInjector.bind(this, this);

        Resources resources = getResources();
        mDefaultDrawable = resources.getDrawable(R.drawable.nowplaying_circle_default);
        Drawable[] drawables = new Drawable[]{EmptyDrawable.newDrawable(), mDefaultDrawable};
        mTransition = new ColorSwitchDrawable(drawables);
        mContent.setBackgroundDrawable(mTransition);

        mContent.setOnTouchListener(mTouchListener);
        mContent.setClickable(true);
        mContent.setContentDescription(context.getResources().getString(R.string.talkback_nowplaying_circle));

        mTranslationBase = getResources().getDimensionPixelSize(R.dimen.nowplaying_circle_translation);

        mTranslationY = (float) (mTranslationBase * mRatioY);
        mTranslationX = (float) (mTranslationBase * mRatioX);

        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mBgColor = getResources().getColor(R.color.nowplaying_circle_default);
        // initView must run before initAnim, because the rotation animator targets mNote, which
        // initView creates.
        initView();
        initAnim();
    }

    /**
     * mNote is inserted at index 0 of mContent so it sits beneath the other children. It stays
     * GONE until changeBackResource reveals it after the first album load.
     */
    private void initView() {
        mNote = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mNote.setLayoutParams(params);
        mNote.setImageResource(R.drawable.nowplaying_circle_note);
        mContent.addView(mNote, 0);
        mNote.setVisibility(View.GONE);

        // The progress ring queries playback through this view's getService rather than holding
        // its own reference.
        mCircleProgressBar.setOnGetMediaService(this::getService);
        mContent.setOnClickListener(v -> {
            MusicTrackEvent.buildCount("page_open_player", MusicTrackEvent.TO_FIREBASE).apply();
            NowplayingHelper.startPlaybackFragment(getService(), getContext(), "button_playcircle", "NowplayingCircle_");
        });
    }

    /**
     * Loads each button drawable only once, so repeated expands reuse the same instances.
     */
    private void initDrawable() {
        if (mFavoriteDrawable == null) {
            mFavoriteDrawable = getResources().getDrawable(R.drawable.nowplaying_circle_favorite);
        }

        if (mFavoritedDrawable == null) {
            mFavoritedDrawable = getResources().getDrawable(R.drawable.nowplaying_circle_favorited);
        }

        if (mPauseDrawable == null) {
            mPauseDrawable = getResources().getDrawable(R.drawable.nowplaying_circle_pause);
        }

        if (mPlayDrawable == null) {
            mPlayDrawable = getResources().getDrawable(R.drawable.nowplaying_circle_play);
        }
    }

    /**
     * Safe to call on every expand: it creates the buttons once, adds them to this layout rather
     * than to mContent, and picks the play or pause icon from the current state.
     */
    private void initControlButtons() {
        initDrawable();

        if (mParams == null) {
            mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        if (mPause == null) {
            mPause = new ImageView(getContext());
            mPause.setContentDescription(getResources().getString(R.string.talkback_play));
            addView(mPause, PAUSE_INDEX);
            mPause.setLayoutParams(mParams);
            mPause.setImageDrawable(ServiceProxyHelper.isPlaying(getDisplayContext()) ? mPauseDrawable : mPlayDrawable);
        }

        if (mNext == null) {
            mNext = new ImageView(getContext());
            mNext.setContentDescription(getResources().getString(R.string.talkback_next));
            addView(mNext, RIGHT_VIEW_INDEX);
            mNext.setLayoutParams(mParams);
            mNext.setImageDrawable(getResources().getDrawable(R.drawable.selector_nowplaying_circle_next));
        }

        // Only one of mLeftView/mRightView is ever assigned; the other stays null, so
        // isTouchPointInView returns false for it and setState never enlarges it.
        if (Configuration.isSupportRTL()) {
            mLeftView = mNext;
        } else {
            mRightView = mNext;
        }

    }

    /**
     * Passes the colour value to the background's scale animation and reveals the album image.
     */
    private void changeBackResource(int colorId) {
        mTransition.changeScaleColor(colorId);
        mNote.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getObserverFlags() {
        return super.getObserverFlags()
                | 1
                | 4;
    }

    /**
     * Besides registering the listeners and refreshing, this clears both gesture flags so a
     * gesture cut off by onPause does not leave the view half expanded.
     */
    @Override
    public void onResume() {
        super.onResume();
        ServiceProxyHelper.addPlayChangeListener(getDisplayContext(), mPlayChangeListener);
        ServiceProxyHelper.addDataRequestListener(getDisplayContext(), mDataRequestListener);
        refreshPlayState();
        notifyAlbumAnim();
        requestAlbumChange(mAlbumUpdateVersion);
        mAnimatorStart = false;
        mAnimatorEnd = false;
    }

    private final IServiceProxy.DataRequestListener mDataRequestListener = new IServiceProxy.DataRequestListener() {
        @Override
        public void onServiceDataReady() {
            mCircleProgressBar.resumeRefresh();
        }
    };

    /**
     * A metadata change refreshes the icon, and a track change also reveals the next button. Every
     * event re-evaluates the spin, and completion, play-state or queue changes restart the
     * progress ring's refresh.
     */
    private final IServiceProxy.ServicePlayChangeListener mPlayChangeListener = new IServiceProxy.ServicePlayChangeListener() {
        @Override
        public void onPlayChanged(String action, String type) {
            if ("com.miui.player.metachanged".equals(action)) {
                refreshPlayState();
                if ("meta_changed_track".equals(type)) {
                    refreshButtonStatus();
                }
            }
            if ("com.miui.player.playstatechanged".equals(action)) {
                refreshPlayState();
            }

            notifyAlbumAnim();

            if ("com.miui.player.playbackcomplete".equals(action)
                    || "com.miui.player.playstatechanged".equals(action)
                    || "com.miui.player.queuechanged".equals(action)) {
                mCircleProgressBar.resumeRefresh();
            }
        }
    };

    /**
     * Mirrors onResume: it unregisters the listeners, pauses the ring, shrinks the buttons to
     * scale 0, stops the colour loop, pauses the spin and cancels any expand in flight.
     */
    @Override
    public void onPause() {
        ServiceProxyHelper.removePlayChangeListener(getDisplayContext(), mPlayChangeListener);
        ServiceProxyHelper.removeDataRequestListener(getDisplayContext(), mDataRequestListener);
        mCircleProgressBar.pauseRefresh();
        resetAnimator();
        refreshABUI(false);
        stopAlbumAnim();
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * Shows the next button only when a service is bound and the button already exists.
     */
    private void refreshButtonStatus() {
        if (getService() == null || mNext == null) {
            return;
        }
        mNext.setVisibility(View.VISIBLE);
    }

    /**
     * One full turn every 5000 ms with a linear interpolator, repeating forever; it is built once
     * and then paused and resumed.
     */
    private void initAnim() {
        if (mAnim != null) {
            return;
        }

        ObjectAnimator anim = ObjectAnimator.ofFloat(mNote, "rotation", 0F, 360F);
        anim.setDuration(5000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(ValueAnimator.INFINITE);

        mAnim = anim;
    }

    private void notifyAlbumAnim() {
        if (NowplayingHelper.isPlaying(getService(), getContext())) {
            startAlbumAnim();
        } else {
            stopAlbumAnim();
        }
    }

    /**
     * Resuming a paused animator keeps the current angle; only the very first call starts from 0°.
     */
    private void startAlbumAnim() {
        if (mAnimIsStarting) {
            return;
        }

        if (mAnim.isPaused()) {
            mAnim.resume();
        } else {
            mAnim.start();
        }

        mAnimIsStarting = true;
    }

    /**
     * Pauses rather than cancels, so the next startAlbumAnim continues from the same angle.
     */
    private void stopAlbumAnim() {
        if (!mAnimIsStarting) {
            return;
        }

        mAnim.pause();

        mAnimIsStarting = false;
    }

    @Override
    public void onConnected() {
        refreshPlayState();
    }

    /**
     * Stale or duplicate versions are rejected: with 3 stored, versions 2 and 3 return early and
     * version 4 is loaded. While not resumed, the loader is dropped and the version is not stored,
     * so the same version is still accepted later.
     */
    @Override
    public void onAlbumChanged(ResourceSearchInfo resourceInfo, BitmapLoader loader, final int version) {
        if (mAlbumUpdateVersion >= version) {
            return;
        }

        if (!isResumed()) {
            mAlbumLoader = null;
            return;
        }

        mAlbumUpdateVersion = version;

        mAlbumLoader = loader;
        loadAlbum(loader);
    }

    /**
     * Clips album bitmaps to a circle, with one clip operation shared by every drawable made; a
     * null bitmap gives null.
     */
    private final ImageBuilder.DrawableFactory mDrawableFactory = new ImageBuilder.DrawableFactory() {
        final RoundBitmapDrawable.CanvasOP op = RoundBitmapDrawable.createCircleClip();

        @Override
        public Drawable create(Resources resources, Bitmap bitmap) {
            return bitmap == null ? null : new RoundBitmapDrawable(bitmap, op);
        }
    };

    private final Handler mColorHandler = new InnerHandler(this);

    /**
     * Holds the view through a WeakReference so a pending delayed message does not keep it alive.
     * Each message fades the colour and schedules the next one only while playing, so the loop
     * ends by itself when playback stops.
     */
    private static class InnerHandler extends Handler {
        WeakReference<NowplayingCircle> circleRef;

        InnerHandler(NowplayingCircle circle) {
            circleRef = new WeakReference<>(circle);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NowplayingCircle circle = circleRef.get();
            if (circle == null) {
                return;
            }
            switch (msg.what) {
                case MSG_COLOR_ANIMATION:
                    if (ServiceProxyHelper.isPlaying(circle.getDisplayContext())) {
                        this.sendEmptyMessageDelayed(MSG_COLOR_ANIMATION, FRAME_UPDATE_INTERVAL);
                        circle.mTransition.changeFadeColor();
                    }
                    break;
            }
        }
    }

    /**
     * Only onIconLoad is acted on. An icon gives round album art, its colour and the
     * primary-coloured ring; no icon gives the note image, the default colour and a translucent
     * white ring.
     */
    private void loadAlbum(BitmapLoader loader) {
        loader.loadIconAsync(new BitmapLoader.BitmapLoadListener() {

            @Override
            public void onCancelled(BitmapLoader loader) {
            }

            @Override
            public void onLoad(BitmapLoader loader, Bitmap bitmap, int bkColor) {
            }

            @Override
            public void onIconLoad(BitmapLoader loader, Bitmap icon, int color) {

                if (icon != null) {
                    changeAlbum(mDrawableFactory.create(getResources(), icon));
                    changeBackResource(color);
                    mCircleProgressBar.setProgressColor(getResources().getColor(R.color.primary_color));
                } else {
                    changeAlbum(R.drawable.nowplaying_circle_note);
                    changeBackResource(mBgColor);
                    mCircleProgressBar.setProgressColor(getResources().getColor(R.color.white_60_transparent));
                }
            }

        });
    }

    private void changeAlbum(Drawable drawable) {
        if (mNote != null) {
            mNote.setImageDrawable(drawable);
        }
    }

    private void changeAlbum(int drawableId) {
        if (mNote != null) {
            mNote.setImageResource(drawableId);
        }
    }

    /**
     * Computes the hit rectangles in this layout's coordinates. With s = 100, base = 100, r = 20,
     * margin 10, height 300 and width 400, the pause rectangle spans x 135–265 and y 40–190.
     * rectPressValue / 2 is integer division, so 21 gives 10.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mInit) {
            return;
        }

        final int circleSize = getResources().getDimensionPixelSize(R.dimen.nowplaying_circle_size);
        final int circleMargin = getResources().getDimensionPixelSize(R.dimen.bottom_nowplaying_circle_margin);
        final int controlHeight = getHeight();
        final int controlWidth = getWidth();
        final int rectPressValue = getResources().getDimensionPixelSize(R.dimen.nowplaying_circle_touch_expand_size);

        // touch areas of the expanded buttons, sized for the pressed state plus the touch expand size
        mLeftRect.left = controlWidth * 0.5f - mTranslationX - PRESS_SCALE * circleSize * 0.5f - PRESS_TRANSLATION - rectPressValue / 2;
        mLeftRect.right = mLeftRect.left + circleSize * PRESS_SCALE + rectPressValue / 2;
        mLeftRect.top = controlHeight - circleMargin - circleSize * 0.5f - mTranslationY - PRESS_SCALE * circleSize * 0.5f - PRESS_TRANSLATION - rectPressValue;
        mLeftRect.bottom = mLeftRect.top + circleSize * PRESS_SCALE + rectPressValue;

        mPauseRect.left = controlWidth * 0.5f - PRESS_SCALE * circleSize * 0.5f;
        mPauseRect.right = mPauseRect.left + circleSize * PRESS_SCALE;
        mPauseRect.top = controlHeight - circleMargin - circleSize * 0.5f - mTranslationBase - PRESS_SCALE * circleSize * 0.5f - PRESS_TRANSLATION - rectPressValue;
        mPauseRect.bottom = mPauseRect.top + circleSize * PRESS_SCALE + rectPressValue;

        mRightRect.left = controlWidth * 0.5f + mTranslationX - PRESS_SCALE * circleSize * 0.5f + PRESS_TRANSLATION;
        mRightRect.right = mRightRect.left + circleSize * PRESS_SCALE + rectPressValue / 2;
        mRightRect.top = controlHeight - circleMargin - circleSize * 0.5f - mTranslationY - PRESS_SCALE * circleSize * 0.5f - PRESS_TRANSLATION - rectPressValue;
        mRightRect.bottom = mRightRect.top + circleSize * PRESS_SCALE + rectPressValue;

        mInit = true;
    }

    /**
     * The colour loop runs only while both playing and resumed; otherwise any pending fade is
     * cancelled.
     */
    private void refreshPlayState() {
        final boolean isPlaying = ServiceProxyHelper.isPlaying(getDisplayContext());
        if (mPause != null) {
            mPause.setImageDrawable(isPlaying ? mPauseDrawable : mPlayDrawable);
        }

        if (mContent != null) {
            if (isPlaying && isResumed()) {
                refreshABUI(true);
            } else {
                refreshABUI(false);
            }
        }
    }

    /**
     * Removes pending messages before posting, so repeated calls keep a single fade loop instead
     * of stacking several.
     */
    private void refreshABUI(boolean isPlaying) {
        if (isPlaying) {
            mColorHandler.removeMessages(MSG_COLOR_ANIMATION);
            mColorHandler.sendEmptyMessageDelayed(MSG_COLOR_ANIMATION, FRAME_UPDATE_INTERVAL);
        } else {
            mColorHandler.removeMessages(MSG_COLOR_ANIMATION);
        }
    }

    /**
     * Returns false except for an ACTION_UP that ends an expand gesture. Consuming that event
     * stops mContent's click listener from opening the player after a button gesture.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Every new gesture starts with hidden buttons and no enlarged slots.
                    resetAnimator();
                    for (int i = 0; i < mAnimator.length; i++) {
                        mAnimator[i] = false;
                    }
                    mAnimatorEnd = false;
                    mActivePointerId = event.getPointerId(0);
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mLongClickHandler.postDelayed(mLongClickRunnable, LONG_PRESS_TIMEOUT);
                    break;

                case MotionEvent.ACTION_UP:
                    mLongClickHandler.removeCallbacks(mLongClickRunnable);
                    // Collapses the buttons and fires the controller action for the button under
                    // the finger: one code for pause and another for next, whose rectangle depends
                    // on the layout direction.
                    if (mAnimatorStart) {
                        mAnimatorEnd = false;
                        startExpandAnimator(false);
                        mAnimatorStart = false;

                        if (isTouchPointInView(mPause, event)) {
                            NowplayingHelper.handlePlayController(getService(), getContext(), 2);
                        } else if (isTouchPointInView(mNext, event)) {
                            NowplayingHelper.handlePlayController(getService(), getContext(), 0);
                        }

                        // The pointer is invalidated only after the hit tests above, because
                        // isTouchPointInView needs a valid pointer id.
                        mActivePointerId = INVALID_POINTER;
                        return true;
                    }
                    mActivePointerId = INVALID_POINTER;
                    break;

                // A drag beyond the touch slop expands the buttons at once and cancels the pending
                // long press; every move then updates the enlarged states.
                case MotionEvent.ACTION_MOVE:
                    final int pointerId = mActivePointerId;
                    if (pointerId == INVALID_POINTER) {
                        break;
                    }
                    int pointerIndex = event.findPointerIndex(pointerId);
                    if (pointerIndex < 0) {
                        MusicLog.e(TAG, "Invalid pointerId=" + pointerId
                                + " in onInterceptTouchEvent");
                        break;
                    }

                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);
                    final float xDiff = x - mDownX;
                    final float yDiff = y - mDownY;
                    if (!mAnimatorStart) {
                        if (Math.abs(xDiff) > mTouchSlop || Math.abs(yDiff) > mTouchSlop) {
                            startExpandAnimator(true);
                            mAnimatorStart = true;
                            mLongClickHandler.removeCallbacks(mLongClickRunnable);
                        }
                    }
                    setState(event);
                    break;
            }
            return false;
        }
    };

    /**
     * Applies at most one enter or exit per event, with all enters checked before any exit. If the
     * finger jumps from pause to right in one move, the right button grows now and pause shrinks
     * on the next move.
     */
    private void setState(MotionEvent event) {
        if (!mAnimatorEnd) {
            return;
        }
        AnimatorSet set = null;
        final boolean isVisibleLeft = isTouchPointInView(mLeftView, event);
        final boolean isVisibleCenter = isTouchPointInView(mPause, event);
        final boolean isVisibleRight = isTouchPointInView(mRightView, event);

        if (isVisibleLeft && !mAnimator[LEFT_VIEW_INDEX]) {
            set = createAnimatorSet(mLeftView, true, 1F, PRESS_SCALE, -mTranslationX, -mTranslationX - PRESS_TRANSLATION, -mTranslationY, -mTranslationY - PRESS_TRANSLATION);
            mAnimator[LEFT_VIEW_INDEX] = true;
        } else if (isVisibleCenter && !mAnimator[PAUSE_INDEX]) {
            set = createAnimatorSet(mPause, true, 1F, PRESS_SCALE, 0F, 0F, -mTranslationBase, -mTranslationBase - PRESS_TRANSLATION);
            mAnimator[PAUSE_INDEX] = true;
        } else if (isVisibleRight && !mAnimator[RIGHT_VIEW_INDEX]) {
            set = createAnimatorSet(mRightView, true, 1F, PRESS_SCALE, mTranslationX, mTranslationX + PRESS_TRANSLATION, -mTranslationY, -mTranslationY - PRESS_TRANSLATION);
            mAnimator[RIGHT_VIEW_INDEX] = true;
        } else if (!isVisibleLeft && mAnimator[LEFT_VIEW_INDEX]) {
            set = createAnimatorSet(mLeftView, false, 1F, PRESS_SCALE, -mTranslationX, -mTranslationX - PRESS_TRANSLATION, -mTranslationY, -mTranslationY - PRESS_TRANSLATION);
            mAnimator[LEFT_VIEW_INDEX] = false;
        } else if (!isVisibleCenter && mAnimator[PAUSE_INDEX]) {
            set = createAnimatorSet(mPause, false, 1F, PRESS_SCALE, 0F, 0F, -mTranslationBase, -mTranslationBase - PRESS_TRANSLATION);
            mAnimator[PAUSE_INDEX] = false;
        } else if (!isVisibleRight && mAnimator[RIGHT_VIEW_INDEX]) {
            set = createAnimatorSet(mRightView, false, 1F, PRESS_SCALE, mTranslationX, mTranslationX + PRESS_TRANSLATION, -mTranslationY, -mTranslationY - PRESS_TRANSLATION);
            mAnimator[RIGHT_VIEW_INDEX] = false;
        }

        if (set != null) {
            set.setDuration(PRESS_DURATION);
            set.start();
        }
    }

    /**
     * Adds mContent's left and top offsets to the event coordinates, because the listener reports
     * positions relative to mContent while the rectangles are in this layout's frame.
     */
    private boolean isTouchPointInView(View view, MotionEvent event) {
        if (view == null) {
            return false;
        }

        final int pointerId = mActivePointerId;
        if (pointerId == INVALID_POSITION || view.getVisibility() == GONE) {
            return false;
        }

        int pointerIndex = event.findPointerIndex(pointerId);
        if (pointerIndex < 0) {
            MusicLog.e(TAG, "Invalid pointerId=" + pointerId
                    + " in onInterceptTouchEvent");
            return false;
        }

        final float x;
        final float y;

        x = event.getX(pointerIndex) + mContent.getLeft();
        y = event.getY(pointerIndex) + mContent.getTop();

        if (view == mLeftView) {
            return mLeftRect.contains(x, y);
        } else if (view == mPause) {
            return mPauseRect.contains(x, y);
        } else if (view == mRightView) {
            return mRightRect.contains(x, y);
        }

        return false;
    }

    /**
     * Expanding animates each button from the anchor to its fan position. Collapsing animates from
     * the current translation back to 0, so a right button enlarged to mTranslationX + 15 returns
     * from there. The scale stays 1 both ways.
     */
    private void startExpandAnimator(boolean expand) {
        initControlButtons();
        // Cancelling runs the old listener's onAnimationEnd, which sets mAnimatorSet to null; the
        // new set is assigned afterwards so it is not cleared.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        mAnimatorSet = new AnimatorSet();
        // only one side view is set, depending on the layout direction
        mAnimatorSet.playTogether(
                createAnimatorSet(mLeftView, expand, 1F, 1F, 0F, expand ? -mTranslationX : (mLeftView != null ? mLeftView.getTranslationX() : 0F), 0F, expand ? -mTranslationY : (mLeftView != null ? mLeftView.getTranslationY() : 0F)),
                createAnimatorSet(mPause, expand, 1F, 1F, 0F, 0F, 0F, expand ? -mTranslationBase : mPause.getTranslationY()),
                createAnimatorSet(mRightView, expand, 1F, 1F, 0F, expand ? mTranslationX : (mRightView != null ? mRightView.getTranslationX() : 0F), 0F, expand ? -mTranslationY : (mRightView != null ? mRightView.getTranslationY() : 0F))
        );
        mAnimatorSet.setDuration(EXPAND_DURATION);
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // An expand that ends while the gesture is still active enables setState. A
                // collapse that ends with no new gesture shrinks the buttons to scale 0.
                if (expand && mAnimatorStart) {
                    mAnimatorEnd = true;
                }
                if (!expand && !mAnimatorStart) {
                    resetAnimator();
                }
                mAnimatorSet = null;
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        mAnimatorSet.start();
    }

    /**
     * The same from/to values describe both directions: expand plays from→to, collapse plays
     * to→from. fromScaleX and toScaleX drive both scale axes.
     */
    private AnimatorSet createAnimatorSet(View view, boolean expand, float fromScaleX, float toScaleX, float fromW, float toW, float fromH, float toH) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", expand ? new float[]{fromScaleX, toScaleX} : new float[]{toScaleX, fromScaleX}),
                ObjectAnimator.ofFloat(view, "scaleY", expand ? new float[]{fromScaleX, toScaleX} : new float[]{toScaleX, fromScaleX}),
                ObjectAnimator.ofFloat(view, "translationX", expand ? new float[]{fromW, toW} : new float[]{toW, fromW}),
                ObjectAnimator.ofFloat(view, "translationY", expand ? new float[]{fromH, toH} : new float[]{toH, fromH})
        );
        return set;
    }

    /**
     * Scale 0 hides the buttons while keeping them in the layout; mNext covers whichever side view
     * is set.
     */
    private void resetAnimator() {
        reset(mPause);
        reset(mNext);
    }

    private void reset(View view) {
        if (view == null) {
            return;
        }

        view.clearAnimation();
        view.setScaleX(0F);
        view.setScaleY(0F);
        view.setTranslationX(0F);
        view.setTranslationY(0F);
    }

    @Override
    protected void onRecycle() {
        super.onRecycle();
        if (mAnim != null) {
            mAnim.cancel();
            mAnimIsStarting = false;
        }
    }
}
