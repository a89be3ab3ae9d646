/*
 * Shows a single banner image from the item's img.url, falling back to the default banner
 * drawable, and registers that image with the display helper. When the item qualifies, it also
 * sends a click statistics event at bind time.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.BaseFrameLayoutCard;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.util.MusicTrackEvent;

public class BannerItemCell extends BaseFrameLayoutCard {
    @BindView(R.id.image)
    NetworkSwitchImage mImage;

    public BannerItemCell(Context context) {
        this(context, null);
    }

    public BannerItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle bundle) {
        // The same default drawable is passed for both fallback arguments.
        mImage.setUrl(item.img.url, getDisplayContext().getImageLoader(), R.drawable.default_banner_bg, R.drawable.default_banner_bg);
        registerImageUser(mImage);

        // The event fires on bind, and only for items that have a subscription but no stat_info.
        // It goes to Firebase under the name online_banner_click.
        if(item.subscription != null && item.stat_info == null){
            DisplayItemUtils.subscriptionClickStatEvent(item, "online_banner_click", MusicTrackEvent.TO_FIREBASE);
        }
    }
}
