/*
 * A standard list row for a song group. Binding registers the cell for click events, fills up to
 * three numbered song lines, binds the play controller and loads the cover from two candidate URLs
 * after a staggered delay. Groups of the individuation-recommend list type skip the song lines. An
 * attribute from the grid cell's styleable decides whether the controller is clickable, and
 * lifecycle calls are passed to the controller and, on pause, also to the image.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;

import com.miui.player.R;
import com.miui.player.content.PlaylistType;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.BaseRelativeLayoutCard;
import com.miui.player.view.NetworkCoupleImage;
import com.xiaomi.music.online.model.SongGroup;

import java.util.ArrayList;
import java.util.List;

/**
 *  [song group] standard mode component
 */
public class SongGroupListItemCell extends BaseRelativeLayoutCard {
    private boolean mPlayDirectly = true;

    // Icon views
    @BindView(R.id.image)
    protected NetworkCoupleImage mImage;
    @BindView(R.id.arrow)
    protected ImageView mArrow;

    // Text views
    @BindViews({R.id.song1, R.id.song2, R.id.song3})
    List<TextView> mSongs;

    // Buttons
    @BindView(R.id.playcontroller)
    PlayControlCell mPlayController;

    private int mNumColor, mTrackColor, mArtistColor;

    public SongGroupListItemCell(Context context) {
        this(context, null);
    }

    public SongGroupListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongGroupListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Uses the SongGroupGridItemCell styleable, so both cells read the same attribute at index
        // 0, with a default of true.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SongGroupGridItemCell);
        try {
            mPlayDirectly = a.getBoolean(0, true);
        } finally {
            a.recycle();
        }
        mNumColor = getResources().getColor(R.color.black_70_transparent);
        mTrackColor = getResources().getColor(R.color.black_90_transparent);
        mArtistColor = getResources().getColor(R.color.black_60_transparent);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (mPlayController != null) {
            mPlayController.setPlayStateResId(R.drawable.songgroup_play, R.drawable.songgroup_pause);
            mPlayController.setClickable(mPlayDirectly);
        }
        if (mArrow != null) {
            mArrow.getDrawable().setAutoMirrored(true);
        }
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extras) {
        super.onBindItem(item, position, extras);

        // Registers this cell on the display context's event bus for "click" with the item's
        // subscription, on every bind.
        getDisplayContext().getEventBus().register(
                "click", 
                this, item.subscription);

        SongGroup group = null;
        if (item.data != null) {
            group = item.data.toSongGroup();
            if (group != null
                    && mSongs != null
                    && group.list_type != PlaylistType.TYPE_INDIVIDUATION_RECOMMEND) {
            	bindSongs(group);
            }
        }

        if (mPlayController != null) {
            mPlayController.bindItem(item, position, extras);
            mPlayController.refreshPlayState();
        }

        // The item image URL goes first and the group's large picture second; either may be null.
        String url1 = item.img != null ? item.img.url : null;
        String url2 = group != null ? group.pic_large_url : null;

        // Staggers the delay in a cycle of four positions: positions 0 to 3 get 4000, 4800, 5600
        // and 6400, and position 4 returns to 4000.
        long delay = 4000 + (position % 4) * 800;
        mImage.setUrl(delay, new String[]{url1, url2}, R.drawable.album_big_default_cover, getDisplayContext().getImageLoader());
        registerImageUser(mImage);
    }

    private void bindSongs(SongGroup group) {
        int songCount = group.songs != null ? group.songs.size() : 0;
        List<TextView> songs = filterNull(mSongs);
        int songSize = songs.size();

        int visibleSize = Math.min(songCount, songSize);
        for (int i = 0; i < visibleSize; i++) {
            songs.get(i).setVisibility(View.VISIBLE);
            songs.get(i).setText(DisplayItemUtils.getSongContent(i + 1, group.songs.get(i).mName, group.songs.get(i).mArtistName,
                    mNumColor, mTrackColor, mArtistColor));
        }
        // default visibility is VISIBLE
        for (int i = songSize - 1; i >= visibleSize; i--) {
            songs.get(i).setVisibility(View.GONE);
        }
    }

    private <T> List<T> filterNull(List<T> views) {
        List<T> filtered = new ArrayList<>();
        for (T view : views) {
            if (view != null) {
                filtered.add(view);
            }
        }
        return filtered;
    }

    @Override
    public void onRecycle() {
        if (mPlayController != null) {
            // The controller is released before the base recycle runs.
            mPlayController.recycle();
        }
        super.onRecycle();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mPlayController != null) {
            mPlayController.resume();
        }
    }

    @Override
    public void onPause() {
        mImage.pause();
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
