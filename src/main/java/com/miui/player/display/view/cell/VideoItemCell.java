/*
 * Shows a video card. The constructor reads a placeholder drawable from styled attributes.
 * onBindItem wires image clicks to the item's subscription through the event bus, loads the image
 * URL at the UI type's aspect ratio and hides the album link. initViewAlbum can point that link at
 * an album page through the event bus; onBindItem does not call it.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.view.AspectSwitchImage;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.Locale;

public class VideoItemCell extends BaseLinearLayoutCard {

    private final String TAG = "VideoItemCard";
    /**
     * Serves as both the loading and the error placeholder for the image.
     */
    private final int mDefaultImageId;

    @BindView(R.id.image)
    AspectSwitchImage mImage;
    @BindView(R.id.view_album)
    View mViewAlbum;

    public VideoItemCell(Context context) {
        this(context, null);
    }

    public VideoItemCell(Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray resArray = context.obtainStyledAttributes(attrs, R.styleable.ImageItemCell);
        // Reads index 0 of the ImageItemCell styleable, falling back to card_mv_loading when it is
        // unset; the array is recycled right after the read.
        mDefaultImageId = resArray.getResourceId(0, R.drawable.card_mv_loading);
        resArray.recycle();
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle savedInstanceState) {
        super.onBindItem(item, position, savedInstanceState);
        // Image taps are sent as "click" events that carry this item's subscription.
        getDisplayContext().getEventBus().register("click", mImage, item.subscription);
        ImageBuilder.ImageLoader imageLoader = getDisplayContext().getImageLoader();
        mImage.setRatio(item.uiType.getParamDouble("aspect_ratio"));
        mImage.setUrl(item.img.url, imageLoader, mDefaultImageId, mDefaultImageId);
        registerImageUser(mImage);
        // The album link is hidden on every bind.
        mViewAlbum.setVisibility(GONE);
    }

    private void initViewAlbum(final Video video) {
        final Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("album")
                .appendPath(video.album_id)
                .appendQueryParameter("anim", "overlap")
                .appendQueryParameter("check_online_service", String.valueOf(true))
                .build();
        mViewAlbum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getDisplayContext().getEventBus().handleEvent(target);
                // English locale keeps the log format the same on every device language.
                MusicLog.i(TAG, String.format(Locale.ENGLISH, "Click => [Video-Id = %s], [Video-Title = %s], [Album-Id = %s], [Album-Name = %s]",
                        video.id, video.title, video.album_id, video.album_name));
            }
        });
    }
}
