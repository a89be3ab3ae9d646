/*
 * Runs the full BucketItemCell bind first. It then converts the item's data with toVideo and fills
 * in a number and a plural label from moviecount.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.online.model.Video;

/**
 * Bucket cell that also shows the video count of a video playlist.
 */
public class BucketVideoPlaylistGridItemCell extends BucketItemCell {

    @BindView(R.id.video_count)
    TextView mVideCount;

    @BindView(R.id.video_count_desc)
    TextView mVideoCountDesc;

    public BucketVideoPlaylistGridItemCell(Context context) {
        this(context, null);
    }

    public BucketVideoPlaylistGridItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BucketVideoPlaylistGridItemCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(final DisplayItem tmpItem, int position,
                           Bundle extra) {
        super.onBindItem(tmpItem, position, extra);

        Video video = tmpItem.data.toVideo();
        // If the data does not convert, both text views keep their current text.
        if (video != null) {
            mVideCount.setText(Integer.toString(video.moviecount));
            // getQuantityString picks the plural form for the count, for example the "one" form
            // for 1 and the "other" form for 5 in English. The number itself goes into mVideCount.
            mVideoCountDesc.setText(getContext().getResources().getQuantityString(R.plurals.video_count, video.moviecount));
        }
    }
}
