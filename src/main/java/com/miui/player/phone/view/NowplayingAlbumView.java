/*
 * Shows the now-playing album art in two stacked image views that swap roles, with a thin divider
 * line drawn on top during sliding transitions. Callers pass a BitmapLoader and a transition style
 * to setImageBitmapAsync. While a switch is running, only the newest request is parked in the
 * mNext* fields. That request is replayed once the current switch ends, whether by immediate
 * display, load cancellation or animation end. mCurrentViewIndex picks which of the first two
 * children is in front, and the animator's end listener flips it.
 */
package com.miui.player.phone.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.util.volley.VolleyHelper;
import com.miui.player.view.core.BitmapLoader;

public class NowplayingAlbumView extends FrameLayout {
    public static final int STYLE_INVALID = -1;
    public static final int STYLE_IMMEDIATE = 0;
    public static final int STYLE_FADE_IN = 1;
    public static final int STYLE_ANIMATION_LEFT = 2;
    public static final int STYLE_ANIMATION_RIGHT = 3;

    public static final int ANIMATION_DURATION = 1000;

    public static final int ANIMATION_DURATION_FADE = 1000;

    /**
     * Width in pixels of the divider. The right-slide animation offsets the line by this amount so
     * it sits just inside the edge.
     */
    private static final int DIVIDE_LINE_WIDTH = 3;
    /**
     * Index, 0 or 1, of the child shown as current; the other of the two is the next view.
     * Example: index 0 makes child 0 current and child 1 next, and after a slide or fade ends it
     * becomes 1 and the roles swap.
     */
    private int mCurrentViewIndex = 0;
    /**
     * Request that arrived while a switch was running. Later requests overwrite it, so only the
     * newest is replayed.
     */
    private BitmapLoader mNextAlbum = null;
    /**
     * Loader last started. A repeat request with the same instance is not loaded again.
     */
    private BitmapLoader mCurrentAlbum = null;
    /**
     * True from the start of a load until the image is shown or the load is cancelled. While it is
     * set, setImageBitmapAsync queues requests instead of loading them.
     */
    private boolean mAlbumSwitching = false;
    private int mNextStyle = -1;
    private boolean mNextIsAd = false;
    /**
     * Time of the last meta change in milliseconds, or -1 when none is pending.
     */
    private long mMetaChangeTime = -1;

    public NowplayingAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both inflations must come before addLine so the image views are children 0 and 1 and the
        // divider is child 2, the indices the getters below rely on. Adding the divider last also
        // draws it above both images.
        obtainView();
        obtainView();
        addLine();
    }

    private void obtainView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.nowplaying_album_image, this, true);
    }

    private void addLine() {
        ImageView viewDivider = new ImageView(getContext());
        viewDivider.setScaleType(ImageView.ScaleType.FIT_XY);
        viewDivider.setImageResource(R.drawable.media_album_divideline);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DIVIDE_LINE_WIDTH, LayoutParams.MATCH_PARENT);
        addView(viewDivider, lp);
        // Hidden until a slide animation shows it; the animation end listener hides it again.
        viewDivider.setVisibility(View.INVISIBLE);

    }

    private ImageView getNextView() {
        // (index + 1) % 2 maps 0 to 1 and 1 to 0.
        return (ImageView)getChildAt((mCurrentViewIndex + 1) % 2);
    }

    private ImageView getCurrentView() {
        return (ImageView)getChildAt(mCurrentViewIndex);
    }

    private View getDivideLine() {
        return getChildAt(2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Loads right away when idle; otherwise stores the request, replacing any earlier stored one.
     */
    public void setImageBitmapAsync(BitmapLoader albumLoader, int style,boolean isAd) {
        if (mAlbumSwitching) {
            mNextAlbum = albumLoader;
            mNextStyle = style;
            mNextIsAd = isAd;
        }
        else {
            setImageBitmap(albumLoader, style,isAd);
        }
    }

    /**
     * Returns the bundled default album bitmap. On OutOfMemoryError it compacts the Volley image
     * cache and returns null, so the caller may still end up with no bitmap.
     */
    private static Bitmap getDefaultBitmap() {
        Bitmap bitmap = null;
        try {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)ApplicationHelper.instance().getContext().getResources().getDrawable(R.drawable.nowplaying_album_default);
            bitmap = bitmapDrawable.getBitmap();
        }
        catch (OutOfMemoryError error) {
            error.printStackTrace();
            VolleyHelper.compactImageCache();
        }
        return bitmap;
    }

    private void setImageBitmap(BitmapLoader albumLoader, final int finalStyle,final boolean isAd) {
        // A null loader is ignored and leaves the switching state as it is.
        if (albumLoader == null) {
            return;
        }

        final ImageView currView = getCurrentView();
        final ImageView nextView = getNextView();
        // Same loader as the one already started: there is no reload, but any queued request is
        // drained so it is not stranded.
        if (mCurrentAlbum == albumLoader) {
            if (mNextAlbum != null) {
                BitmapLoader albumTmp = mNextAlbum;
                mNextAlbum = null;
                setImageBitmap(albumTmp, mNextStyle,mNextIsAd);
            }
            return;
        }

        mCurrentAlbum = albumLoader;
        // Set before the async load starts so calls arriving in the meantime get queued.
        mAlbumSwitching = true;


        albumLoader.loadAsync(new BitmapLoader.BitmapLoadListener() {
            @Override
            public void onLoad(BitmapLoader loader, Bitmap bitmap, int bkColor) {
                // Ads and failed loads do not count as valid albums; only valid ones trigger the
                // load-time stat.
                boolean validAlbum = !isAd;
                if (bitmap == null) {
                    bitmap = getDefaultBitmap();
                    validAlbum = false;
                }
                // The immediate style draws on the current view with no swap and ends the switch
                // here. Other styles go through startSwitchAnimator, whose end listener clears the
                // flag.
                if (finalStyle == STYLE_IMMEDIATE) {
                    mAlbumSwitching = false;
                    currView.setImageBitmap(bitmap);
                    if (mNextAlbum != null) {
                        BitmapLoader albumTmp = mNextAlbum;
                        mNextAlbum = null;
                        setImageBitmap(albumTmp, mNextStyle,mNextIsAd);
                    }
                }
                else {
                    nextView.setImageBitmap(bitmap);
                    startSwitchAnimator(finalStyle, currView, nextView, validAlbum);
                }
                if(validAlbum) {
                    statAlbumLoadTime();
                }
            }
            @Override
            public void onIconLoad(BitmapLoader loader, Bitmap bitmap, int bkColor) {
            }

            @Override
            public void onCancelled(BitmapLoader loader) {
                mAlbumSwitching = false;
                if (mNextAlbum != null) {
                    BitmapLoader albumTmp = mNextAlbum;
                    mNextAlbum = null;
                    setImageBitmap(albumTmp, mNextStyle,mNextIsAd);
                }
            }
        });
    }

    /**
     * Builds one AnimatorSet for the given style and starts it. When the set ends, the views swap
     * roles and any queued request runs.
     */
    private void startSwitchAnimator(int style, final ImageView currView, final ImageView nextView
                                    ,boolean recordStat) {
        AnimatorSet set = new AnimatorSet();
        final View divideLine = getDivideLine();
        final int w = getWidth();
        switch (style) {
            case STYLE_FADE_IN:{
                // Cross-fade: the next view goes from transparent to opaque while the current one
                // fades out, with no movement.
                ObjectAnimator nextScaleAnimator = ObjectAnimator.ofFloat(nextView, "alpha", 0.0f, 1.0f);
                ObjectAnimator currentScaleAnimator = ObjectAnimator.ofFloat(currView, "alpha", 1.0f, 0.0f);
                set.playTogether(nextScaleAnimator, currentScaleAnimator);
                set.setDuration(ANIMATION_DURATION_FADE);
            }
            break;
            case STYLE_ANIMATION_LEFT:{
                // An earlier switch's end listener may have left this view at alpha 0, so it is
                // made opaque before sliding.
                nextView.setAlpha(1.0f);
                Matrix matrixTarget = new Matrix(nextView.getImageMatrix());

                Matrix matrixStart = new Matrix(matrixTarget);
                // The image content starts two thirds of the width away from its final place and
                // is animated back. With w = 1080 the shift is 720 pixels; integer division
                // truncates, so w = 1000 gives 666.
                matrixStart.postTranslate(2 * w / 3, 0.0f);

                Matrix currentMatrixStart = new Matrix(currView.getImageMatrix());
                Matrix currentMatrixEnd = new Matrix(currentMatrixStart);
                currentMatrixEnd.postTranslate(-2 * w / 3, 0.0f);

                ObjectAnimator anim0 = ObjectAnimator.ofObject(nextView,
                        "imageMatrix",
                        new MatrixTypeEvaluator(),
                        matrixStart, matrixTarget);

                // While the image matrices shift, the views themselves move: the next view from -w
                // to 0 and the current one from 0 to w. The divider travels the full width with
                // them.
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(nextView, 
                        "translationX",
                        -w, 0);  

                ObjectAnimator anim2 = ObjectAnimator.ofObject(currView,
                        "imageMatrix",
                        new MatrixTypeEvaluator(),
                        currentMatrixStart, currentMatrixEnd);

                ObjectAnimator anim3 = ObjectAnimator.ofFloat(currView,
                        "translationX",
                        0.0f, w);

                ObjectAnimator anim4 = ObjectAnimator.ofFloat(divideLine,
                        "translationX",
                        0.0f, w);
                divideLine.setVisibility(View.VISIBLE);
                set.playTogether(anim0, anim1, anim2, anim3, anim4);
                set.setDuration(ANIMATION_DURATION);
            }
            break;
            case STYLE_ANIMATION_RIGHT: {
                nextView.setAlpha(1.0f);
                Matrix matrixTarget = new Matrix(nextView.getImageMatrix());

                Matrix matrixStart = new Matrix(matrixTarget);
                // Mirror of the other slide: the content shifts the opposite way, and the views
                // move from w to 0 and from 0 to -w.
                matrixStart.postTranslate(-2 * w / 3, 0.0f);

                Matrix currentMatrixStart = new Matrix(currView.getImageMatrix());
                Matrix currentMatrixEnd = new Matrix(currentMatrixStart);
                currentMatrixEnd.postTranslate(2 * w / 3, 0.0f);

                ObjectAnimator anim0 = ObjectAnimator.ofObject(nextView,
                        "imageMatrix",
                        new MatrixTypeEvaluator(),
                        matrixStart, matrixTarget);

                ObjectAnimator anim1 = ObjectAnimator.ofFloat(nextView,   // become (0, 0)
                        "translationX",
                        w, 0);  

                ObjectAnimator anim2 = ObjectAnimator.ofObject(currView,
                        "imageMatrix",
                        new MatrixTypeEvaluator(),
                        currentMatrixStart, currentMatrixEnd);

                ObjectAnimator anim3 = ObjectAnimator.ofFloat(currView,   // become (-w, 0)
                        "translationX",
                        0, -w);  

                ObjectAnimator anim4 = ObjectAnimator.ofFloat(divideLine,
                        "translationX",
                        w - DIVIDE_LINE_WIDTH, -DIVIDE_LINE_WIDTH);
                divideLine.setVisibility(View.VISIBLE);
                set.playTogether(anim1, anim3, anim0, anim2, anim4);
                set.setDuration(ANIMATION_DURATION);
            }
            break;
        }
        // A strong deceleration, so most of the movement happens early in the second.
        set.setInterpolator(new DecelerateInterpolator(3.0f));
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This runs before the index flips, so getCurrentView is still the outgoing view.
                // It is reset to no offset and hidden, ready to serve as the next view.
                mAlbumSwitching = false;
                getCurrentView().setTranslationX(0.0f);
                getCurrentView().setAlpha(0.0f);
                getDivideLine().setVisibility(View.INVISIBLE);

                // Swap roles; the view that was animated in is now current.
                mCurrentViewIndex = (mCurrentViewIndex + 1) % 2;

                if (mNextAlbum != null) {
                    BitmapLoader albumTmp = mNextAlbum;
                    mNextAlbum = null;
                    setImageBitmap(albumTmp, mNextStyle,mNextIsAd);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        set.start();
    }

    /**
     * Interpolates only the horizontal translation of an image matrix. The first call records the
     * x-translation gap between the end matrices (entry 2 of the nine values) and copies the start
     * matrix. Each call then posts the share of that gap covered since the previous fraction.
     * Example: with a gap of -720, fractions 0.5 then 1.0 post -360 twice. The evaluator holds
     * state and returns the same Matrix every time, so each animator gets a fresh instance.
     */
    private class MatrixTypeEvaluator implements TypeEvaluator<Matrix> {
        private float mDifference;
        private float mFraction = 0.0f;
        private Matrix mMatrix;
        @Override
        public Matrix evaluate(float fraction, Matrix arg0, Matrix arg1) {
            if (mMatrix == null) {
                float[] values0 = new float[9];
                float[] values1 = new float[9];
                arg0.getValues(values0);
                arg1.getValues(values1);
                mDifference = values1[2] - values0[2];
                mMatrix = new Matrix(arg0);
            }
            float x = mDifference * (fraction - mFraction);
            mMatrix.postTranslate(x, 0.0f);
            mFraction = fraction;
            return mMatrix;
        }
    }

    /**
     * Clears both loaders so a later request loads even if it repeats the last one, then detaches
     * the drawables from both image views.
     */
    public void recycleAllBitmap() {
        mCurrentAlbum = null;
        mNextAlbum = null;

        if (getCurrentView() != null) {
            getCurrentView().setImageDrawable(null);
        }
        if (getNextView() != null) {
            getNextView().setImageDrawable(null);
        }
    }

    /**
     * Clears the pending meta-change timestamp if one was recorded; it is called only after a
     * valid album loads.
     */
    private void statAlbumLoadTime() {
        if(mMetaChangeTime <= 0) {
            return;
        }
        mMetaChangeTime = -1;
    }
    /**
     * Records the current time as the start of a pending album load.
     */
    public void onMetaChange() {
        mMetaChangeTime = System.currentTimeMillis();
    }
}
