/*
 * Shows a similar video. The item's image is drawn at the aspect ratio given by the aspect_ratio
 * parameter of the item's ui type, with a loading drawable as placeholder and error image. The
 * image is registered with the card through registerImageUser. Tapping the cell converts the bound
 * item's data to a Video and dispatches it on the event bus as dispatched_event_similar_video.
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
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class SimilarVideoItemCell extends BaseLinearLayoutCard {
    @BindView(R.id.image)
    AspectSwitchImage mImage;

    public SimilarVideoItemCell(Context context) {
        this(context, null);
    }

    public SimilarVideoItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimilarVideoItemCell(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onFinishInflate() {
        // This override only calls the base class and makes no ViewInjector call of its own.
        super.onFinishInflate();
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        ImageBuilder.ImageLoader loader = getDisplayContext().getImageLoader();
        mImage.setRatio(item.uiType.getParamDouble("aspect_ratio"));
        mImage.setUrl(item.img.url, loader, R.drawable.card_mv_loading, R.drawable.card_mv_loading);
        registerImageUser(mImage);

        // The listener reads getDisplayItem() when the cell is tapped, so it acts on whichever
        // item is bound at that moment.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Video video = getDisplayItem().data.toVideo();
                getDisplayContext().getEventBus().dispatchDispatchedEvent("dispatched_event_similar_video", video);
            }
        });
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
    }

}
