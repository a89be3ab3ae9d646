/*
 * Shows a song-group card that flips back and forth between a bottom bar and a translucent list of
 * the group's first three song names. onBindItem sets the song text, colours, cover image and play
 * control, and rebuilds the pair of in/out animator sets for the card's position. onResume starts
 * a Timer whose background ticks are posted to InnerHandler, which starts whichever set hides the
 * panel now shown. The shared listener shows both panels while a set runs and, when it ends,
 * toggles mIsShowSongContainer and reapplies visibility. onPause stops the timer, drops queued
 * ticks and cancels both sets; onRecycle resets the card to the bottom-bar state.
 */
package com.miui.player.display.view.cell;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseRelativeLayoutCard;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Pools;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class GridAnimSongGroupListItemCell extends BaseRelativeLayoutCard {

    private static final String TAG = "GridAnimSongGroupListItemCell";

    private static final int MAX_SONG_COUNT = 3;
    private static final int ANIMATION_DURATION = 500;
    private static final int MESSAGE_UPDATE_ANIM = 1;

    /**
     * Property animated for each position: position 0 slides vertically, positions 1 and 2 slide
     * horizontally. Together with mTranslation this allows only positions 0 to 2.
     */
    private static final String[] mTranslationStrs = {
            "translationY",
            "translationX",
            "translationX"
    };

    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;

    @BindView(R.id.play_control)
    protected PlayControlCell mPlayControl;

    @BindView(R.id.bottom_bar)
    protected RelativeLayout mBottomBar;

    @BindView(R.id.songs)
    protected LinearLayout mSongsContainer;

    @BindView(R.id.song)
    protected TextView mSongTextView;

    /**
     * Start offsets for the song text per position, built in the constructor: negative (from above
     * or from the left) for 0 and 1, positive (from the right) for 2. A 30 px dimension gives
     * {-30, -30, 30}.
     */
    private final float[] mTranslation;

    /**
     * True while the song list is the visible panel. Only the animation-end listener toggles it,
     * and onRecycle resets it to false.
     */
    private boolean mIsShowSongContainer;
    private Timer mTimer;
    /**
     * Carries timer ticks from the Timer's background thread to the handler's thread, where the
     * animations are started. It holds the cell only through a weak reference.
     */
    private Handler mAnimHandler = new InnerHandler(this);
    private Animator.AnimatorListener mAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Both panels must be visible at the start, so one can fade in while the other fades
            // out.
            mSongsContainer.setVisibility(LinearLayout.VISIBLE);
            mBottomBar.setVisibility(RelativeLayout.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Flipping here rather than at start keeps the flag describing the panel that stays
            // visible. Cancelling a running set also delivers onAnimationEnd, so onPause flips it
            // too.
            mIsShowSongContainer = !mIsShowSongContainer;
            setViewVisibility();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    /**
     * Both sets are replaced on every bind; these empty first instances let onPause and onRecycle
     * call them before any bind.
     */
    private AnimatorSet mSongsInAnimatorSet = new AnimatorSet();
    private AnimatorSet mSongsOutAnimatorSet = new AnimatorSet();

    private SongGroup mSongGroup;

    public GridAnimSongGroupListItemCell(Context context) {
        this(context, null);
    }

    public GridAnimSongGroupListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridAnimSongGroupListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources res = getResources();
        // The pixel size is an int, widened to float for the animators.
        float translation = res.getDimensionPixelSize(R.dimen.billboard_text_translation);
        mTranslation = new float[]{-translation, -translation, translation};
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);

        // Rebuilt on every bind because the position decides the axis and the direction of the
        // slide.
        initAnimation(position);

        if (item.uiType.extra != null) {
            // The card takes the colour as is, and the song list gets the same colour with alpha
            // 230 of 255, so the image shows faintly through it.
            int backgroundColor = Color.parseColor(item.uiType.extra.get("text_background_color"));
            setBackgroundColor(backgroundColor);
            mSongsContainer.setBackgroundColor(ColorUtils.setAlphaComponent(backgroundColor, 230));
        }

        // When item.data is null, mSongGroup and the song text keep the values from the previous
        // bind.
        if (item.data != null) {
            mSongGroup = item.data.toSongGroup();
            buildSongString();
        }

        if (mSongGroup == null) {
            MusicLog.i(TAG, "mSongGroup is null.");
        }

        String url = null;
        if (item.img != null) {
            url = item.img.url;
        }
        mImage.setUrl(url, getDisplayContext().getImageLoader(),
                R.drawable.music_default_album, R.drawable.music_default_album);
        mPlayControl.setPlayStateResId(R.drawable.billboard_card_play,
                R.drawable.billboard_card_pause);
        mPlayControl.bindItem(item, position, extra);
        mPlayControl.refreshPlayState();
    }

    /**
     * Builds the two opposite 500 ms sets for this position and attaches the shared listener to
     * each. Every ObjectAnimator inside a set runs together.
     */
    private void initAnimation(int position) {
        mSongsInAnimatorSet = new AnimatorSet();
        mSongsOutAnimatorSet = new AnimatorSet();
        // For position 3 or more, both sets stay empty and have no listener. Timer ticks then
        // start empty sets, nothing moves, and the flag never flips.
        if (!(position < mTranslationStrs.length && position < mTranslation.length)) {
            MusicLog.i(TAG, "initAnimation invalid position");
            return;
        }

        String translationStr = mTranslationStrs[position];
        float translation = mTranslation[position];
        // "In" set: the song text slides from its offset to 0, the list fades in, and the bar
        // fades out.
        ObjectAnimator o1 = ObjectAnimator.ofFloat(mSongTextView, translationStr,
                translation, 0).setDuration(ANIMATION_DURATION);
        ObjectAnimator o2 = ObjectAnimator.ofFloat(mSongsContainer,
                "alpha", 0, 1).setDuration(ANIMATION_DURATION);
        ObjectAnimator o3 = ObjectAnimator.ofFloat(mBottomBar,
                "alpha", 1, 0).setDuration(ANIMATION_DURATION);
        mSongsInAnimatorSet.playTogether(o1, o2, o3);
        mSongsInAnimatorSet.addListener(mAnimListener);

        // "Out" set mirrors the "in" set: the text slides back to its offset, the list fades out,
        // and the bar fades in.
        ObjectAnimator o4 = ObjectAnimator.ofFloat(mSongTextView, translationStr,
                0, translation).setDuration(ANIMATION_DURATION);
        ObjectAnimator o5 = ObjectAnimator.ofFloat(mSongsContainer,
                "alpha", 1, 0).setDuration(ANIMATION_DURATION);
        ObjectAnimator o6 = ObjectAnimator.ofFloat(mBottomBar,
                "alpha", 0, 1).setDuration(ANIMATION_DURATION);
        mSongsOutAnimatorSet.playTogether(o4, o5, o6);
        mSongsOutAnimatorSet.addListener(mAnimListener);
    }

    /**
     * The first tick comes 2000 ms after resume, then one every 5000 ms. Each tick flips the card
     * once, so each panel rests about 4.5 s between the 500 ms animations.
     */
    private void startTimer() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mAnimHandler.sendEmptyMessage(MESSAGE_UPDATE_ANIM);
            }
        }, 2000, 5000);
    }

    /**
     * Numbers up to MAX_SONG_COUNT songs, one per line. For songs A, B, C, D this gives "1  A\n2
     * B\n3  C"; for a null or empty list it gives an empty string.
     */
    private void buildSongString() {
        if (mSongGroup == null) {
            MusicLog.i(TAG, "mSongGroup is null.");
            return;
        }
        StringBuilder builder = Pools.getStringBuilderPool().acquire();
        if (mSongGroup.songs != null) {
            for (int i = 0; i < mSongGroup.songs.size() && i < MAX_SONG_COUNT; i++) {
                Song song = mSongGroup.songs.get(i);
                builder.append(i + 1).append("  ").append(song.mName).append("\n");
            }
        }
        // drop the trailing line break
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        mSongTextView.setText(builder.toString());
        // Returned to the pool only after toString, because the text view must not keep a
        // reference to the builder.
        Pools.getStringBuilderPool().release(builder);
    }

    private void cancelTimer() {
        // Expects a prior startTimer; a cancelled Timer cannot be reused, so onResume creates a
        // new one.
        mTimer.cancel();
        mTimer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlayControl.resume();
        // Brings the views in line with the flag before the ticks resume.
        setViewVisibility();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlayControl.pause();
        cancelTimer();
        // Ticks already queued before the timer stopped would otherwise start an animation after
        // the pause.
        mAnimHandler.removeMessages(MESSAGE_UPDATE_ANIM);
        mSongsOutAnimatorSet.cancel();
        mSongsInAnimatorSet.cancel();
    }

    @Override
    public void stop() {
        super.stop();
        mPlayControl.stop();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        mPlayControl.recycle();
        // Puts the cell back into the bottom-bar state expected by the next bind.
        mIsShowSongContainer = false;
        mBottomBar.setVisibility(RelativeLayout.VISIBLE);
        mSongsContainer.setVisibility(LinearLayout.INVISIBLE);
        // This detaches the listener only from the current sets. The next bind's initAnimation
        // creates new sets with the listener attached.
        mSongsInAnimatorSet.removeAllListeners();
        mSongsOutAnimatorSet.removeAllListeners();
    }

    private void setViewVisibility() {
        if (mIsShowSongContainer) {
            mSongsContainer.setVisibility(LinearLayout.VISIBLE);
            mBottomBar.setVisibility(RelativeLayout.INVISIBLE);
        } else {
            mSongsContainer.setVisibility(LinearLayout.INVISIBLE);
            mBottomBar.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    /**
     * Runs the flip for each tick. It does nothing once the cell has been collected.
     */
    private static class InnerHandler extends Handler {
        WeakReference<GridAnimSongGroupListItemCell> cellRef;

        InnerHandler(GridAnimSongGroupListItemCell cell) {
            cellRef = new WeakReference<>(cell);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GridAnimSongGroupListItemCell cell = cellRef.get();
            if (cell == null) {
                return;
            }

            if (MESSAGE_UPDATE_ANIM == msg.what) {
                // Picks the set that hides the panel now visible: "out" when the song list shows,
                // "in" otherwise.
                if (cell.mIsShowSongContainer) {
                    cell.mSongsOutAnimatorSet.start();
                } else {
                    cell.mSongsInAnimatorSet.start();
                }
            }
        }
    }
}
