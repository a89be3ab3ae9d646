/*
 * An image card for genres. It loads the item's img url through the display context's image
 * loader, with ic_genre_default as both the loading and error drawable. A custom binder sets how
 * each result is switched in. The image is then registered as an image user. When the item has a
 * subscription, the image view is also registered on the event bus for "click".
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseFrameLayoutCard;
import com.miui.player.view.NetworkSwitchImage;
import com.miui.player.view.SwitchImage;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class GenreItemCell extends BaseFrameLayoutCard {
    @BindView(R.id.cell_img)
    NetworkSwitchImage mImage;

    public GenreItemCell(Context context) {
        this(context, null);
    }

    public GenreItemCell(Context context, AttributeSet attrs) {
        // This constructor calls the superclass directly with defStyleAttr 0 instead of going
        // through the three-argument constructor; the result is the same here.
        super(context, attrs, 0);
    }

    public GenreItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        ImageBuilder.ImageLoader imageLoader = getDisplayContext().getImageLoader();
        // The custom binder passes true to switchNextDrawable only when hasImage is true and
        // fromCache is false. The genre default drawable is passed with false.
        mImage.setUrl(item.img.url, imageLoader, R.drawable.ic_genre_default, R.drawable.ic_genre_default, new ImageBuilder.ImageBinder() {
            @Override
            public void bindImage(View view, Drawable drawable, boolean hasImage, boolean fromCache) {
                ((SwitchImage) view).switchNextDrawable(drawable, hasImage && !fromCache);
            }
        });
        // Registration follows setUrl, so the image is registered with its new url in place.
        registerImageUser(mImage);
        // The image view, not the whole cell, is registered as the click source. With a null
        // subscription, no click registration is made.
        if (item.subscription != null) {
            getDisplayContext().getEventBus().register("click", mImage, item.subscription);
        }
    }
}
