/*
 * Fills the image views inside the imagegroup container from the item's children, matching them by
 * index. Each child gives its image's aspect ratio and URL. Views without a URL, or without a
 * matching child, are made INVISIBLE, so the layout keeps their space.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseRelativeLayoutCard;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.AspectSwitchImage;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class ImageGroupItemCell extends BaseRelativeLayoutCard {

    @BindView(R.id.imagegroup)
    ViewGroup mImageGroup;

    public ImageGroupItemCell(Context context) {
        super(context);
    }

    public ImageGroupItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageGroupItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ViewInjector.bind(this, this);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);

        getDisplayContext().getEventBus().register("click", this, item.subscription);

        // With no children, the images keep whatever they showed for the previous item.
        if (item.children == null) {
            return;
        }
        final ImageBuilder.ImageLoader imageLoader = getDisplayContext().getImageLoader();
        // Only as many pairs as both sides have are filled. With 4 views and 2 children, views 0
        // and 1 are set and views 2 and 3 are hidden by the loop below.
        int size = Math.min(mImageGroup.getChildCount(), item.children.size());
        for (int i = 0; i < size; i++) {
            // Every child of the container is expected to be an AspectSwitchImage.
            AspectSwitchImage image = (AspectSwitchImage) mImageGroup.getChildAt(i);
            DisplayItem child = item.children.get(i);
            image.setRatio(child.uiType.getParamDouble("aspect_ratio"));
            if (child.img != null && !TextUtils.isEmpty(child.img.url)) {
                // Shown again explicitly, because a reused cell may have hidden this view for an
                // earlier item.
                image.setUrl(child.img.url, imageLoader, R.drawable.card_img_loading, R.drawable.card_img_loading);
                image.setVisibility(VISIBLE);
            } else {
                image.setVisibility(INVISIBLE);
            }
        }

        // Hides leftover views, so images from a previous item with more children do not stay on
        // screen.
        for (int i = mImageGroup.getChildCount() - 1; i >= size; i--) {
            ((AspectSwitchImage) mImageGroup.getChildAt(i)).setVisibility(INVISIBLE);
        }
    }
}
