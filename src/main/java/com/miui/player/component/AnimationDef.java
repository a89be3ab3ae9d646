/*
 * Describes a page-transition animation by name, for use on fragment transactions and for passing
 * through a Bundle or a Uri. Each name maps to four negative codes in the enter, exit, pop-enter,
 * pop-exit order of FragmentTransaction.setCustomAnimations, and setAnimators puts those codes on
 * a transaction. getAnimtor turns one code into an Animator through a table of creators: it either
 * inflates an XML animator or, for the scale codes, builds one from the anchor rectangle. guess
 * rebuilds an instance from the Bundle entry written by toBundle, and falls back to the Uri.
 */
package com.miui.player.component;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.miui.player.R;
import com.miui.player.hybrid.feature.JsFeatureField;
import com.miui.player.hybrid.feature.JsFeatureType;
import com.xiaomi.music.parser.BundleObjectParser;
import com.xiaomi.music.parser.UriObjectParser;

import java.util.Collections;
import java.util.Map;

@JsFeatureType
public class AnimationDef {
    private static final String EXTRA_ANIM_DEF = "anim_def";

    /**
     * These negative codes are the keys of ANIMATION_CREATORS and the values stored in ANIMATIONS.
     */
    public static final int ANIM_HOLD = -1;
    public static final int ANIM_SLIDE_LEFT_ENTER = -2;
    public static final int ANIM_SLIDE_RIGHT_EXIT = -3;
    public static final int ANIM_SLIDE_LEFT_EXIT = -4;
    public static final int ANIM_SLIDE_RIGHT_ENTER = -5;
    public static final int ANIM_SCALE_IN = -6;
    public static final int ANIM_SCALE_OUT = -7;
    public static final int ANIM_SLIDE_BOTTOM_ENTER = -8;
    public static final int ANIM_SLIDE_BOTTOM_EXIT = -9;
    public static final int ANIM_ALPHA_IN = -10;
    public static final int ANIM_ALPHA_OUT = -11;

    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public static final String NAME_SLIDE = "slide";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public static final String NAME_SCALE = "scale";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public static final String NAME_BOTTOM_OVERLAP = "nowplaying";
    @JsFeatureField(APILevel = 2, type = JsFeatureField.Type.CONSTANTS)
    public static final String NAME_OVERLAP = "overlap";
    @JsFeatureField(APILevel = 2, type = JsFeatureField.Type.CONSTANTS)
    public static final String NAME_ALPHA = "alpha";

    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.STRING)
    public String anim;          // name

    /**
     * Only the scale codes read it, and ScaleParams needs all four values even for the exit
     * animation, because its constructor reads them first.
     */
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.INT_ARRAY)
    public int[] anchor; //Left, Top, Right and Bottom

    /**
     * Builds an Animator for one code; def gives access to data held per instance, such as anchor.
     */
    private interface AnimatorCreator {
        Animator create(Context context, View view, AnimationDef def);
    }

    /**
     * Inflates a fixed XML animator; it does not use the view or the definition.
     */
    private static class ResourceAnimator implements AnimatorCreator {
        private final int mResId;

        public ResourceAnimator(int resId) {
            mResId = resId;
        }

        @Override
        public Animator create(Context context, View view, AnimationDef def) {
            return AnimatorInflater.loadAnimator(context, mResId);
        }
    }

    private static final class HoldAnimator implements AnimatorCreator {
        @Override
        public Animator create(Context context, View view, AnimationDef def) {
            return AnimatorInflater.loadAnimator(context, R.anim.hold_on);
        }
    }

    private static final class ScaleAnimator implements AnimatorCreator {
        private final boolean mEnter;

        public ScaleAnimator(boolean in) {
            mEnter = in;
        }

        @Override
        public Animator create(Context context, View view, AnimationDef def) {
            // A new ScaleParams is made on each call because the anchor belongs to the definition,
            // not to the shared creator.
            ScaleParams p = new ScaleParams(mEnter, def.anchor);
            return p.create(context, view);
        }
    }

    private static final class ScaleParams {
        private final float mScaleX;
        private final float mScaleY;
        private final float mTranslationX;
        private final float mTranslationY;
        private boolean mEnter;

        public ScaleParams(boolean in, int[] anchor) {
            mEnter = in;
            float ix = anchor[2] - anchor[0];// 宽
            float iy = anchor[3] - anchor[1];// 高

            // Uses the full display size in pixels, so the math treats the view as filling the
            // screen and scaled about its centre.
            DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
            float ox = m.widthPixels;
            float oy = m.heightPixels;


            // This offset moves the view's centre from the screen centre to the anchor's centre,
            // and the scale maps the screen onto the anchor's size. Example: anchor {100, 200,
            // 300, 400} on a 1080x1920 screen gives ix = iy = 200, translationX = 100 + 100 - 540
            // = -340, translationY = 200 + 100 - 960 = -660, scaleX = 200/1080 ≈ 0.185 and scaleY
            // = 200/1920 ≈ 0.104.
            float translationX = anchor[0] + 0.5f * ix - 0.5f * ox;
            float translationY = anchor[1] + 0.5f * iy - 0.5f * oy;
            float scaleX = 1.0F * ix / ox;
            float scaleY = 1.0F * iy / oy;

            mScaleX = scaleX;
            mScaleY = scaleY;
            mTranslationX = translationX;
            mTranslationY = translationY;
        }

        /**
         * On enter the view grows from the anchor rectangle to full size while fading in; on exit
         * it shrinks to half size and fades out, without using the computed anchor values.
         */
        public Animator create(Context context, final View view) {
            ObjectAnimator[] values;
            if (mEnter) {
                values = new ObjectAnimator[5];
                values[0] = ObjectAnimator.ofFloat(view, "scaleX", mScaleX, 1.0F);
                values[1] = ObjectAnimator.ofFloat(view, "scaleY", mScaleY, 1.0F);
                values[2] = ObjectAnimator.ofFloat(view, "translationX", mTranslationX, 0);
                values[3] = ObjectAnimator.ofFloat(view, "translationY", mTranslationY, 0);
                values[4] = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
            } else {
                values = new ObjectAnimator[3];
                values[0] = ObjectAnimator.ofFloat(view, "scaleX", 1.0F, 0.5F);
                values[1] = ObjectAnimator.ofFloat(view, "scaleY", 1.0F, 0.5F);
                values[2] = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
            }
            AnimatorSet set = new AnimatorSet();
            // When this set comes through getAnimtor, that method replaces this duration with the
            // short animation time.
            set.setDuration(context.getResources().getInteger(R.integer.scale_up_anim_time));
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.playTogether(values);
            // A hardware layer is used while the animation runs and is dropped again in
            // onAnimationEnd.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            return set;
        }
    }

    /**
     * Table from code to creator. It is unmodifiable, so any code not listed here makes getAnimtor
     * return null.
     */
    private static final Map<Integer, AnimatorCreator> ANIMATION_CREATORS;

    static {
        Map<Integer, AnimatorCreator> creators = new ArrayMap<Integer, AnimatorCreator>();
        creators.put(ANIM_HOLD, new HoldAnimator());
        creators.put(ANIM_SLIDE_LEFT_ENTER, new ResourceAnimator(R.anim.slide_left_enter));
        creators.put(ANIM_SLIDE_RIGHT_EXIT, new ResourceAnimator(R.anim.slide_right_exit));
        creators.put(ANIM_SLIDE_LEFT_EXIT, new ResourceAnimator(R.anim.slide_left_exit));
        creators.put(ANIM_SLIDE_RIGHT_ENTER, new ResourceAnimator(R.anim.slide_right_enter));
        creators.put(ANIM_SCALE_IN, new ScaleAnimator(true));
        creators.put(ANIM_SCALE_OUT, new ScaleAnimator(false));

        creators.put(ANIM_SLIDE_BOTTOM_ENTER, new ResourceAnimator(R.anim.slide_bottom_enter));
        creators.put(ANIM_SLIDE_BOTTOM_EXIT, new ResourceAnimator(R.anim.slide_bottom_exit));

        creators.put(ANIM_ALPHA_IN, new ResourceAnimator(R.anim.appear));
        creators.put(ANIM_ALPHA_OUT, new ResourceAnimator(R.anim.disappear));

        ANIMATION_CREATORS = Collections.unmodifiableMap(creators);
    }

    private static final Map<String, int[]> ANIMATIONS;

    static {
        Map<String, int[]> animations = new ArrayMap<String, int[]>();
        // Each array is ordered {enter, exit, popEnter, popExit}, the order setAnimators passes it
        // in. With scale, the page being covered and the page being uncovered both get ANIM_HOLD.
        animations.put(NAME_SLIDE, new int[]{ANIM_SLIDE_RIGHT_ENTER, ANIM_SLIDE_LEFT_EXIT, ANIM_SLIDE_LEFT_ENTER, ANIM_SLIDE_RIGHT_EXIT});
        animations.put(NAME_SCALE, new int[]{ANIM_SCALE_IN, ANIM_HOLD, ANIM_HOLD, ANIM_SCALE_OUT});
        animations.put(NAME_BOTTOM_OVERLAP, new int[]{ANIM_SLIDE_BOTTOM_ENTER, ANIM_HOLD, ANIM_HOLD, ANIM_SLIDE_BOTTOM_EXIT});
        animations.put(NAME_OVERLAP, new int[]{ANIM_SLIDE_RIGHT_ENTER, ANIM_HOLD, ANIM_HOLD, ANIM_SLIDE_RIGHT_EXIT});
        animations.put(NAME_ALPHA, new int[]{ANIM_ALPHA_IN, ANIM_HOLD, ANIM_HOLD, ANIM_ALPHA_OUT});
        ANIMATIONS = Collections.unmodifiableMap(animations);
    }

    /**
     * Shared instances for the names that need no anchor.
     */
    public static final AnimationDef SLIDE = new AnimationDef(NAME_SLIDE);
    public static final AnimationDef BOTTOM_OVERLAP = new AnimationDef(NAME_BOTTOM_OVERLAP);
    public static final AnimationDef OVERLAP = new AnimationDef(NAME_OVERLAP);
    public static final AnimationDef ALPHA = new AnimationDef(NAME_ALPHA);

    public AnimationDef() {

    }

    private AnimationDef(String anim) {
        this.anim = anim;
    }

    /**
     * Stores this definition under EXTRA_ANIM_DEF, the key that guess reads back. A null source
     * yields a new Bundle; an existing one is changed in place and returned.
     */
    public Bundle toBundle(Bundle source) {
        if (source == null) {
            source = new Bundle();
        }
        source.putBundle(EXTRA_ANIM_DEF, BundleObjectParser.toBundle(this));
        return source;
    }

    public Uri toUri(Uri source) {
        return UriObjectParser.toUri(source, this);
    }

    /**
     * The Bundle entry takes precedence over the Uri. If neither is present, or neither parses
     * into a definition, the result is null, and AndroidFragmentManager.addFragment then sets no
     * animations.
     */
    public static AnimationDef guess(Bundle bundle, Uri uri) {
        AnimationDef animationDef = null;
        if (bundle != null) {
            Bundle extraBundle = bundle.getBundle(EXTRA_ANIM_DEF);
            if (extraBundle != null) {
                animationDef = BundleObjectParser.parse(extraBundle, AnimationDef.class);
            }
        }

        if (animationDef == null && uri != null) {
            animationDef = UriObjectParser.parse(uri, AnimationDef.class);
        }
        return animationDef;
    }

    /**
     * Example: type ANIM_HOLD inflates R.anim.hold_on and gets the medium animation time, while
     * ANIM_SCALE_IN builds the anchor-based set and gets the short time. An unknown type returns
     * null.
     */
    public Animator getAnimtor(Context context, int type, View view) {
        AnimatorCreator creator = ANIMATION_CREATORS.get(type);
        Animator animtor = null;
        if (creator != null) {
            animtor = creator.create(context, view, this);
        }
        if (animtor != null) {
            animtor.setDuration(type == ANIM_HOLD ? getHoldOnDuration(context) : getDuration(context));
        }
        return animtor;
    }

    /**
     * Returns the hold animation with the hold duration, whatever type and view are passed.
     */
    public static Animator getDefaultAnimator(Context context, int type, View view) {
        Animator animator = AnimatorInflater.loadAnimator(context, R.anim.hold_on);
        animator.setDuration(getHoldOnDuration(context));
        return animator;
    }

    public static long getDuration(Context context) {
        return context.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }

    public static long getHoldOnDuration(Context context) {
        return context.getResources().getInteger(
                android.R.integer.config_mediumAnimTime);
    }

    /**
     * Null when anim is null or is not one of the NAME_ constants, and then setAnimators and
     * setExitAnimators do nothing.
     */
    public int[] getAnim() {
        return ANIMATIONS.get(anim);
    }

    public void setAnimators(FragmentTransaction trans) {
        int[] anim = getAnim();
        if (anim != null) {
            trans.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
        }
    }

    /**
     * Uses only the pop pair, as the enter and exit of the transaction; for slide that pair is
     * ANIM_SLIDE_LEFT_ENTER and ANIM_SLIDE_RIGHT_EXIT.
     */
    public void setExitAnimators(FragmentTransaction trans) {
        int[] anim = getAnim();
        if (anim != null) {
            trans.setCustomAnimations(anim[2], anim[3]);
        }
    }
}
