package com.miui.player.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can cross-fade from the drawable it shows to the next one.
 */
public class SwitchImage extends ImageView {
    private static final String TAG = "SwitchImage";

    /**
     * The transition this view made for the last animated switch, while it is still shown.
     */
    private TransitionDrawable mTransition;

    public SwitchImage(Context context) {
        this(context, null);
    }

    public SwitchImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows next, fading it in over the current drawable when animate is true and both exist;
     * otherwise it replaces the current one at once. A null next clears the image.
     */
    public void switchNextDrawable(Drawable next, boolean animate) {
        Drawable current = getDrawable();
        // The end of an earlier transition is what is seen, so it is what fades out.
        if (current != null && current == mTransition) {
            current = mTransition.getDrawable(1);
        }
        mTransition = null;
        if (animate && current != null && next != null && current != next) {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[] {current, next});
            transition.setCrossFadeEnabled(true);
            mTransition = transition;
            setImageDrawable(transition);
            transition.startTransition(getResources().getInteger(android.R.integer.config_shortAnimTime));
        } else {
            setImageDrawable(next);
        }
    }
}
