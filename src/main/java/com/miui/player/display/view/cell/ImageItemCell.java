/*
 * Shows one image card, with an optional arrow and play icon. The image comes from an
 * android.resource URI, a network URL through the image loader, or a fallback drawable taken from
 * the view's attributes. Each bind registers the cell for "click" events on the item's
 * subscription and applies the image before calling the parent's onBindItem. getImageUrl is the
 * hook that chooses the URL.
 */
package com.miui.player.display.view.cell;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseRelativeLayoutCard;
import com.miui.player.view.AspectSwitchImage;
import com.miui.player.view.NetworkSwitchImage;

public class ImageItemCell extends BaseRelativeLayoutCard {

    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;

    @BindView(R.id.right_row)
    protected ImageView mArrow;

    @BindView(R.id.play)
    protected ImageView mPlay;

    /**
     * First attribute of the ImageItemCell styleable, used as the placeholder, the error image and
     * the no-URL fallback. It is 0 when the attribute is absent, which means there is no fallback.
     */
    private final int mDefaultImageId;

    /**
     * Scale type from the layout, captured after inflation. It is restored for network images
     * because resource URIs switch the view to CENTER_INSIDE.
     */
    private ImageView.ScaleType mDefaultScaleType;

    public ImageItemCell(Context context) {
        this(context, null);
    }

    public ImageItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImageItemCell);
        mDefaultImageId = array.getResourceId(0, 0);
        array.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDefaultScaleType = mImage.getScaleType();
        if (mArrow != null) {
            // The arrow is optional; auto-mirroring flips it in right-to-left layouts.
            mArrow.getDrawable().setAutoMirrored(true);
        }
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        getDisplayContext().getEventBus().register("click", this, item.subscription);

        String imgUrl = getImageUrl(item);
        if (!TextUtils.isEmpty(imgUrl)) {
            // The ratio changes only when the parameter is present; otherwise the ratio from an
            // earlier bind stays.
            if ((mImage instanceof AspectSwitchImage) &&
                    item.uiType.containsParam("aspect_ratio")) {
                ((AspectSwitchImage) mImage).setRatio(
                        item.uiType.getParamDouble("aspect_ratio"));
            }

            // android.resource URIs are decoded locally and fitted inside the view. Any other URL
            // goes through the network loader with the default image as placeholder and error
            // image.
            if (imgUrl.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
                mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mImage.setImageURI(Uri.parse(imgUrl));
            } else {
                mImage.setScaleType(mDefaultScaleType);
                mImage.setUrl(imgUrl, getDisplayContext().getImageLoader(),
                        mDefaultImageId, mDefaultImageId);
                registerImageUser(mImage);
            }
        } else if (mDefaultImageId != 0) {
            mImage.switchNextDrawable(getResources().getDrawable(mDefaultImageId), false);
        }

        super.onBindItem(item, position, extra);
    }

    /**
     * Subclasses may override this to take the URL from elsewhere. This version returns null when
     * the item has no img.
     */
    protected String getImageUrl(DisplayItem item) {
        String imageUrl = null;
        if (item.img != null) {
            imageUrl = item.img.url;
        }
        return imageUrl;
    }
}
