/*
 * Shows a large image card for one display item with a play control over it, and tints the left
 * half of the cell with a gradient when the item asks for one. onFinishInflate sets up the play
 * icons, the image click and the gradient shape once. onBindItem loads the image, sets the
 * gradient colours from the image callback and places the play control around the image. onDraw
 * paints the gradient while mDrawGradient is set, and onRecycle clears that flag. Resume, pause
 * and stop are passed on to the play control.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseConstraintLayout;
import com.miui.player.view.AspectSwitchImage;
import com.miui.player.view.SwitchImage;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class BigImgFMListItemCell extends BaseConstraintLayout {
    static final String TAG = "BigImgFMListItemCell";

    @BindView(R.id.cell_img)
    AspectSwitchImage mImage;

    @BindView(R.id.playcontroller)
    PlayControlCell mPlayController;

    /**
     * Kept across binds: shape, orientation and corner radius are set once in onFinishInflate, and
     * only the colours change per item, inside the image callback.
     */
    GradientDrawable mDrawable = new GradientDrawable();
    /**
     * Set by the image callback once a colour is applied and reset in onRecycle; onDraw paints
     * mDrawable only while it is true.
     */
    private boolean mDrawGradient = false;

    public BigImgFMListItemCell(Context context) {
        super(context);
    }

    public BigImgFMListItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigImgFMListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The play control may be missing from the layout, so every use of it in this class is
        // null-checked.
        if (mPlayController != null) {
            mPlayController.setPlayStateResId(R.drawable.fm_play, R.drawable.fm_pause);
        }
        mImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayController != null) {
                    mPlayController.togglePause();
                }
            }
        });
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        // LEFT_RIGHT puts the first colour at the left edge and fades toward the last colour at
        // the right edge.
        mDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        Resources res = getContext().getResources();
        mDrawable.setCornerRadius(res.getDimensionPixelSize(R.dimen.roundrect_corner_radii));
    }

    @Override
    public void onBindItem(final DisplayItem tmpItem, int position, Bundle extra) {
        super.onBindItem(tmpItem, position, extra);
        getDisplayContext().getEventBus().register("click", this, tmpItem.subscription);
        ImageBuilder.ImageLoader imageLoader = getDisplayContext().getImageLoader();
        mImage.setUrl(tmpItem.img.url, imageLoader, R.drawable.card_fm_loading,
                R.drawable.card_fm_loading,
                new ImageBuilder.ImageBinder() {
                    @Override
                    public void bindImage(View view, Drawable drawable, boolean hasImage,
                                          boolean fromCache) {
                        SwitchImage tmpImg = (SwitchImage) view;
                        // The second argument is true only for a real image that did not come from
                        // the cache; placeholders and cached images pass false.
                        tmpImg.switchNextDrawable(drawable, hasImage && !fromCache);
                        // The gradient is switched on only when the binder reports hasImage;
                        // fromCache is not consulted here.
                        if (hasImage) {
                            String color = tmpItem.uiType.getParamString("gradient_color");
                            if (!TextUtils.isEmpty(color)) {
                                // The gradient runs from the item's colour to 0, which is fully
                                // transparent, so "#FF0000" gives opaque red at the left fading to
                                // nothing at the right.
                                int colors[] = new int[]{Color.parseColor(color), 0};
                                mDrawable.setColors(colors);
                                mDrawGradient = true;
                                invalidate();
                            }
                        }
                    }
                });
        registerImageUser(mImage);
        if (mPlayController != null) {
            mPlayController.bindItem(tmpItem, position, extra);
            mPlayController.refreshPlayState();
        }

        if (mPlayController == null) {
            return;
        }

        // 0: center, 1: top left, 2: top right, 3: bottom right, 4: bottom left
        int gravity = tmpItem.uiType.getParamInt("play_icon_gravity");
        // The layout params are edited in place, and each case sets all four edges so anchors from
        // a recycled cell's previous bind do not remain. For example, gravity 2 ties top and end
        // to the image and unsets start and bottom, which pins the control to the top right
        // corner.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mPlayController
                .getLayoutParams();
        switch (gravity) {
            case 0:
                lp.startToStart = R.id.cell_img;
                lp.topToTop = R.id.cell_img;
                lp.endToEnd = R.id.cell_img;
                lp.bottomToBottom = R.id.cell_img;
                break;
            case 1:
                lp.startToStart = R.id.cell_img;
                lp.topToTop = R.id.cell_img;
                lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                break;
            case 2:
                lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
                lp.topToTop = R.id.cell_img;
                lp.endToEnd = R.id.cell_img;
                lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                break;
            case 3:
                lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
                lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                lp.endToEnd = R.id.cell_img;
                lp.bottomToBottom = R.id.cell_img;
                break;
            case 4:
                lp.startToStart = R.id.cell_img;
                lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomToBottom = R.id.cell_img;
                break;
            // Any other value leaves the constraints as the layout file or the previous bind left
            // them.
            default:
                break;
        }
    }

    @Override
    public void onRecycle() {
        if (mPlayController != null) {
            mPlayController.recycle();
        }
        // Cleared so a recycled cell does not paint the previous item's gradient before its new
        // image arrives.
        mDrawGradient = false;
        super.onRecycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayController != null) {
            mPlayController.resume();
        }
    }

    @Override
    public void onPause() {
        // Pause and stop reach the play control before the base class does; onResume runs in the
        // opposite order.
        if (mPlayController != null) {
            mPlayController.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mPlayController != null) {
            mPlayController.stop();
        }
        super.onStop();
    }

    protected void onDraw(Canvas canvas) {
        if (mDrawGradient) {
            int paddingStart = getPaddingStart();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();
            // Covers the padded area from the start padding to the horizontal middle. A 1000×400
            // cell with 20 px padding on every side gets bounds (20, 20, 500, 380).
            mDrawable.setBounds(paddingStart, paddingTop, getWidth() / 2, getHeight() - paddingBottom);
            mDrawable.draw(canvas);
        }
        // Drawn before super.onDraw, so everything the view draws afterwards sits on top of the
        // gradient.
        super.onDraw(canvas);
    }

}
