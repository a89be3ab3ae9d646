/*
 * Builds a row of up to three image buttons (previous, play/pause, next) from drawables given as
 * XML attributes. A button is created only when its drawable is set. One shared listener routes
 * every click to NowplayingHelper with an action code, and previous and next clicks are also
 * counted as tracking events. The code calls refresh once, during construction, to pick the play
 * or pause icon, so the icon follows later playback changes only when refresh is called again.
 */
package com.miui.player.phone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miui.player.R;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.NowplayingHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

/**
 * 上一首,下一首,播放控制控件
 * 
 */
public class PlayController extends RelativeLayout {
    static final String TAG = "PlayController";

    private String mStatName = "default";

    /**
     * Passed to every NowplayingHelper call; it is null until setService is called, which can only
     * happen after the constructor has already run refresh once.
     */
    private MediaPlaybackServiceProxy mService;

    public MediaPlaybackServiceProxy getService() {
        return mService;
    }

    public void setService(MediaPlaybackServiceProxy service) {
        mService = service;
    }

    public void setStatName(String value) {
        mStatName = value;
    }

    public PlayController(Context context) {
        this(context, null);
    }

    public PlayController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // An attribute missing from the XML yields a null drawable, and initButtons never creates
        // the button for a null drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayController);

        // styleable indices: 0 item padding, 1 next, 2 pause, 3 play, 4 prev
        mDrawableNext = a.getDrawable(1);
        if (mDrawableNext != null) {
            // The next, previous and pause icons flip in right-to-left layouts; the play icon is
            // not set to mirror.
            mDrawableNext.setAutoMirrored(true);
            mDrawableNext = getStatusListDrawable(mDrawableNext);
        }
        mDrawablePrev = a.getDrawable(4);
        if (mDrawablePrev != null) {
            mDrawablePrev.setAutoMirrored(true);
            mDrawablePrev = getStatusListDrawable(mDrawablePrev);
        }
        mDrawablePlay = a.getDrawable(3);
        if (mDrawablePlay != null) {
            mDrawablePlay = getStatusListDrawable(mDrawablePlay);
        }
        mDrawablePause = a.getDrawable(2);
        if (mDrawablePause != null) {
            mDrawablePause.setAutoMirrored(true);
            mDrawablePause = getStatusListDrawable(mDrawablePause);
        }
        // A gap in pixels, defaulting to 0, used as the start margin of the pause and next
        // buttons.
        mItemPadding = a.getDimensionPixelOffset(0, 0);
        a.recycle();

        // Must run after all drawables and mItemPadding are read, since those fields decide which
        // buttons exist and how they are spaced.
        initButtons();
    }

    private Drawable mDrawableNext;

    private Drawable mDrawablePrev;

    private Drawable mDrawablePause;

    private Drawable mDrawablePlay;

    private int mItemPadding;

    private ImageView mViewPrev;
    private ImageView mViewPause;
    private ImageView mViewNext;

    /**
     * Creates the buttons in previous, pause, next order, then chains them with RelativeLayout
     * rules so each sits at the end of the nearest earlier button that exists, or at the parent
     * start. With all three present the row is prev, gap, pause, gap, next. With only next
     * present, next aligns to the start but still gets the mItemPadding start margin.
     */
    private void initButtons() {
        LayoutParams prevParams = null;
        if (mDrawablePrev != null) {
            mViewPrev = new ImageView(getContext());
            mViewPrev.setImageDrawable(mDrawablePrev);
            mViewPrev.setOnClickListener(mButtonClick);
            mViewPrev.setContentDescription(getResources().getString(R.string.talkback_pre));
            addView(mViewPrev);
            prevParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            prevParams.addRule(CENTER_VERTICAL);
            mViewPrev.setLayoutParams(prevParams);
            // The END_OF rules below refer to this id, so it must be set before those rules are
            // added.
            mViewPrev.setId(R.id.play_controller_prev);
        }
        LayoutParams pauseParams = null;
        if (mDrawablePause != null) {
            // 这里只支持Pause图标会变化
            mViewPause = new ImageView(getContext());
            mViewPause.setImageDrawable(mDrawablePause);
            mViewPause.setOnClickListener(mButtonClick);
            mViewPause.setContentDescription(getResources().getString(R.string.talkback_play));
            addView(mViewPause);
            pauseParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            pauseParams.addRule(CENTER_VERTICAL);
            mViewPause.setLayoutParams(pauseParams);
            mViewPause.setId(R.id.play_controller_pause);
        }
        LayoutParams nextParams = null;
        if (mDrawableNext != null) {
            mViewNext = new ImageView(getContext());
            mViewNext.setImageDrawable(mDrawableNext);
            mViewNext.setOnClickListener(mButtonClick);
            mViewNext.setContentDescription(getResources().getString(R.string.talkback_next));
            addView(mViewNext);
            nextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            nextParams.addRule(CENTER_VERTICAL);
            mViewNext.setLayoutParams(nextParams);
            mViewNext.setId(R.id.play_controller_next);
        }

        // These rules go into the same params objects already set on the views, so they apply on
        // the next layout pass.
        if (prevParams != null) {
            prevParams.addRule(ALIGN_PARENT_START);
        }
        if (pauseParams != null) {
            pauseParams.setMarginStart(mItemPadding);
            if (prevParams != null) {
                pauseParams.addRule(RelativeLayout.END_OF, mViewPrev.getId());
            } else {
                pauseParams.addRule(ALIGN_PARENT_START);
            }
        }
        if (nextParams != null) {
            nextParams.setMarginStart(mItemPadding);
            if (pauseParams != null) {
                nextParams.addRule(RelativeLayout.END_OF, mViewPause.getId());
            } else if (prevParams != null) {
                nextParams.addRule(RelativeLayout.END_OF, mViewPrev.getId());
            } else {
                nextParams.addRule(ALIGN_PARENT_START);
            }
        }
        // Picks the initial play or pause icon once the buttons exist.
        refresh();
    }

    /**
     * Tints the drawable in place with a ColorStateList so its color follows the view state, and
     * returns the same object.
     */
    private Drawable getStatusListDrawable(Drawable drawable) {
        DrawableCompat.setTintList(drawable, getResources().getColorStateList(R.color.action_button_text_light));
        return drawable;
    }

    private final OnClickListener mButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays null for play/pause clicks, so only previous and next clicks are counted.
            String statKey = null;
            if (v == mViewPause) {
                // 2: play or pause
                NowplayingHelper
                        .handlePlayController(getService(), getContext(),
                                2);
            } else if (v == mViewPrev) {
                statKey = "click_previous_player";
                // 1: previous
                NowplayingHelper.handlePlayController(getService(), getContext(),
                        1);
            } else if (v == mViewNext) {
                statKey = "click_next_player";
                // 0: next
                NowplayingHelper.handlePlayController(getService(), getContext(),
                        0);
            }
            if (!TextUtils.isEmpty(statKey)) {
                MusicTrackEvent.buildCount(statKey, MusicTrackEvent.TO_FIREBASE).apply();
            }
        }
    };

    public void refresh() {
        if (mViewPause != null) {
            boolean playing = NowplayingHelper.isPlaying(getService(), getContext());
            MusicLog.i(TAG, "refresh, isPlaying=" + playing);
            // When not playing, the button shows mDrawablePlay; if that attribute was absent, the
            // button shows no image.
            mViewPause.setImageDrawable(playing ? mDrawablePause : mDrawablePlay);
        }
    }

    /**
     * Only the previous and next buttons are toggled; the play/pause button keeps its enabled
     * state.
     */
    public void setPrevNextBtnEnabled(boolean enabled) {
        if (mViewNext != null) {
            mViewNext.setEnabled(enabled);
        }
        if (mViewPrev != null) {
            mViewPrev.setEnabled(enabled);
        }
    }
}
