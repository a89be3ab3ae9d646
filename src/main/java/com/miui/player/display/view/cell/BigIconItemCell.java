/*
 * Shows a large image for an item, with an optional play control. On bind, the image URL and an
 * optional aspect ratio are taken from the item. A click event carrying the item's subscription is
 * registered on the display event bus. The play control is shown and bound to the item's parent
 * only when the UI type asks for it. Recycle, resume, pause and stop are passed on to the play
 * control whenever it is present.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.view.AspectSwitchImage;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class BigIconItemCell extends BaseLinearLayoutCard {
    static final String TAG = "BigIconItemCell";

    @BindView(R.id.image)
    AspectSwitchImage mImage;
    @BindView(R.id.playcontroller)
    PlayControlCell mPlayController;

    public BigIconItemCell(Context context) {
        super(context);
    }

    public BigIconItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigIconItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mPlayController != null) {
            // Sets the play and pause drawables once, after the child views exist.
            mPlayController.setPlayStateResId(R.drawable.songgroup_play, R.drawable.songgroup_pause);
        }
    }

    @Override
    public void onBindItem(DisplayItem data, int position, Bundle pickle) {
        super.onBindItem(data, position, pickle);
        getDisplayContext().getEventBus().register("click", this, data.subscription);

        ImageBuilder.ImageLoader imageLoader = getDisplayContext().getImageLoader();
        mImage.setUrl(data.img.url, imageLoader, R.drawable.banner_default, R.drawable.banner_default);

        {//适配不同的 比例。
            double ret = data.uiType.getParamDouble("aspect_ratio");
            // Only positive ratios are applied. For example, 2.0 is passed to setRatio, while 0 or
            // less keeps the image's current ratio.
            if(ret > 0){
                mImage.setRatio(ret);
            }
        }

        registerImageUser(mImage);

        if (mPlayController != null) {
            // The control is shown only when uiType.extra is set and player_btn equals 1. It is
            // bound to data.parent rather than to the item itself, and its play state is refreshed
            // right away.
            if (data.uiType.extra != null && data.uiType.getParamInt("player_btn") == 1) {
                mPlayController.setVisibility(View.VISIBLE);
                mPlayController.bindItem(data.parent, position, pickle);
                mPlayController.refreshPlayState();
            } else {
                mPlayController.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRecycle() {

        if (mPlayController != null) {
            mPlayController.recycle();
        }
        // Undoes any ratio set in onBindItem, so a reused view does not keep the previous item's
        // ratio.
        mImage.restoreRatio();
        super.onRecycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayController != null) {
            // Resume reaches the control after super, while pause and stop reach it before super,
            // in the reverse order.
            mPlayController.resume();
        }

    }

    @Override
    public void onPause() {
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

}
