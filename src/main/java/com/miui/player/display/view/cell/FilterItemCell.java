/*
 * An image cell for filter items. At construction it reads a default image resource from the
 * ImageItemCell styleable. On each bind it registers for clicks, sets the image's aspect ratio
 * from the uiType "aspect_ratio" parameter, and loads the item's image url through the display
 * context's image loader. The default resource serves as both the loading and the error image.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.view.AspectSwitchImage;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class FilterItemCell extends BaseLinearLayoutCard {
    @BindView(R.id.image) AspectSwitchImage mImage;
    private final int mDefaultImageId;

    public FilterItemCell(Context context) {
        this(context, null);
    }

    public FilterItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImageItemCell);
        // Index 0 of the styleable is read with a default of 0, so a missing attribute gives 0.
        // recycle returns the TypedArray once the id is copied into the final field.
        mDefaultImageId = array.getResourceId(0, 0);
        array.recycle();
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        getDisplayContext().getEventBus().register("click", this, item.subscription);
        ImageBuilder.ImageLoader imageLoader = getDisplayContext().getImageLoader();
        mImage.setRatio(item.uiType.getParamDouble("aspect_ratio"));
        // A missing img passes a null url on to setUrl.
        String url = item.img != null ? item.img.url : null;
        mImage.setUrl(url, imageLoader, mDefaultImageId, mDefaultImageId);
        // Registration comes after setUrl, so the image view is registered with its new url in
        // place.
        registerImageUser(mImage);
    }
}
