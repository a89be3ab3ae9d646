/*
 * A grid cell for a song group. On top of its parent's image handling, it shows up to three tags,
 * up to three numbered song lines, an optional title from a stub inflated on demand, and a play
 * controller. A styled boolean read at construction decides whether the play controller is
 * clickable. Lifecycle calls reach the controller after the parent's on resume and before the
 * parent's on pause, stop and recycle.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.model.SongGroup;

import java.util.ArrayList;
import java.util.List;

/**
 *  [song group] grid mode component
 */
public class SongGroupGridItemCell extends ImageItemCell {
    /**
     * Read from index 0 of the SongGroupGridItemCell styleable, and true when the attribute is
     * absent.
     */
    private boolean mPlayDirectly = true;

    // Icon views
    @BindView(R.id.arrow)
    protected ImageView mArrow;

    // Text views
    @BindView(R.id.tags) 
    TextView mTags;
    @BindViews({R.id.song1, R.id.song2, R.id.song3})
    List<TextView> mSongs;

    // Buttons
    @BindView(R.id.playcontroller)
    PlayControlCell mPlayController;

    // Individuation
    @BindView(R.id.individuation_stub)
    protected ViewStub mIndividuationStub;
    /**
     * Not bound from the layout. It is set the first time the stub is inflated and reused after
     * that.
     */
    TextView mIndividuationDate;

    /**
     * Colours for the index, the track name and the artist of each song line, resolved once in the
     * constructor.
     */
    private int mNumColor, mTrackColor, mArtistColor;

    public SongGroupGridItemCell(Context context) {
        this(context, null);
    }

    public SongGroupGridItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongGroupGridItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SongGroupGridItemCell);
        try {
            mPlayDirectly = a.getBoolean(0, true);
        } finally {
            // The TypedArray is recycled even if reading the attribute throws.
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
            // Lets the arrow drawable flip in right-to-left layouts.
            mArrow.getDrawable().setAutoMirrored(true);
        }
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extras) {
        super.onBindItem(item, position, extras);

        if (item.data != null) {
            SongGroup group = item.data.toSongGroup();
            if (group != null) {
                // Tags
                if (mTags != null) {
                    bindTags(group);
                }

                if (mSongs != null) {
                    bindSongs(group);
                }
            }
        }

        // Individuation text
        String todayText = item.uiType.getParamString("image_title");
        if (!TextUtils.isEmpty(todayText)) {
            inflateStubView(todayText);
            mIndividuationDate.setVisibility(View.VISIBLE);
        } else if (mIndividuationDate != null){
            mIndividuationDate.setVisibility(View.GONE);
        }

        // Play controller
        if (mPlayController != null) {
            mPlayController.bindItem(item, position, extras);
            // The controller is bound first so that it refreshes its play state against the
            // current item.
            mPlayController.refreshPlayState();
        }
    }

    private void bindTags(SongGroup group) {
        List<String> data;
        // Keeps at most the first three tags; a null or shorter list is passed through as is. For
        // example, tags a, b, c, d give "a / b / c".
        if (group.tags != null && group.tags.size() >= 3) {
            data = group.tags.subList(0, 3);
        } else {
            data = group.tags;
        }
        mTags.setText(NetworkUtil.concat(" / ", data));
    }

    private void bindSongs(SongGroup group) {
        int songCount = group.songs != null ? group.songs.size() : 0;
        // Null entries are dropped, so a layout with fewer song views still fills from its first
        // present view.
        List<TextView> songs = filterNull(mSongs);
        int songSize = songs.size();

        // Two songs and three views show views 0 and 1 and hide view 2. Five songs and three views
        // show the first three songs.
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

    /**
     * Builds a new list and leaves the bound list untouched.
     */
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

    /**
     * Inflate and fill inflated view with {@link #mIndividuationStub}.
     * @param text text to set
     */
    private void inflateStubView(String text) {
        if (mIndividuationDate == null) {
            // A ViewStub inflates only once, so the date view it yields is kept and later calls
            // only change its text.
            View individuationView = mIndividuationStub.inflate();
            mIndividuationDate = (TextView) individuationView.findViewById(R.id.date);
        }
        mIndividuationDate.setText(text);
    }
}
