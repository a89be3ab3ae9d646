/*
 * Card that shows a billboard made of a background image, a coloured strip and an inner card built
 * from the item's first child. Binding sets the colours and the image, hands the child to the
 * inner card, and registers this card on the shared event bus for click events. Each lifecycle
 * call (pause, stop, recycle, resume) runs the superclass step first and then forwards the same
 * call to the inner card, so the nested card follows the outer one.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.view.NetworkSwitchImage;

public class BillboardFrameCard extends BaseFrameLayoutCard {
    private static final String TAG = "BillboardFrameCard";

    @BindView(R.id.inner)
    protected BillboardInnerCard mInnerCard;
    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;
    @BindView(R.id.mask)
    protected View mMask;
    @BindView(R.id.primary)
    protected View mPrimary;

    public BillboardFrameCard(Context context) {
        this(context, null);
    }

    public BillboardFrameCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BillboardFrameCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        // The background is reset to transparent on every bind, whatever the layout set.
        setBackgroundColor(Color.TRANSPARENT);
        // The strip colour comes from the ui type's extra map. Without extras the strip keeps its
        // previous colour, which matters when the view is reused for another item.
        if (item.uiType.extra != null) {
            String color = item.uiType.extra.get("text_background_color");
            mPrimary.setBackgroundColor(Color.parseColor(color));
        }
        String url = item.img != null ? item.img.url : null;
        if (!TextUtils.isEmpty(url)) {
            mImage.setUrl(url, getDisplayContext().getImageLoader(), 0, 0);
        }

        DisplayItem child = item.children.get(0);
        mInnerCard.bindItem(child, 0, params);

        getDisplayContext().getEventBus().register("click",
                BillboardFrameCard.this, item.subscription);
    }

    @Override
    public void onPause() {
        super.onPause();

        mInnerCard.pause();
    }

    @Override
    public void onStop() {
        super.onStop();

        mInnerCard.stop();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        mInnerCard.recycle();
    }

    @Override
    public void onResume() {
        super.onResume();

        mInnerCard.resume();
    }
}
