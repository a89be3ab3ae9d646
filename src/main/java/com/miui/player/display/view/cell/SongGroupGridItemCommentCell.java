/*
 * Extends the song-group grid cell with comment and reader counts and a text switcher that rotates
 * through the group's comments. Binding stores the group, shows each count only when it is
 * positive, shows one comment and schedules a switch. Each handler message then picks another
 * comment and schedules the next one. Pausing or rebinding drops the pending switch, resuming
 * reschedules it, and a switch is queued only for groups with two or more comments.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.online.model.SongGroup;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * SongGroup with comments in gridlist.
 */
public class SongGroupGridItemCommentCell extends SongGroupGridItemCell {
    /**
     * Least interval comments switching.
     */
    private static final long INTERVAL_MIN = 2000;
    /**
     * Switching comment in this interval (aligned to multiples of uptime).
     */
    private static final long INTERVAL_SWITCH = 5000;
    private static final int MSG_NEXT = 1;

    /**
     * The handler holds the cell through a weak reference, so queued switch messages do not keep
     * the cell reachable.
     */
    private final Handler mHandler = new InnerHandler(this);
    private final Random mRandom = new Random(SystemClock.uptimeMillis());

    @BindView(R.id.comments)
    TextSwitcher mComments;
    @BindView(R.id.reader_count)
    TextView mReaderCount;
    @BindView(R.id.comment_count)
    TextView mCommentCount;

    private SongGroup mSongGroup;

    public SongGroupGridItemCommentCell(Context context) {
        this(context, null);
    }

    public SongGroupGridItemCommentCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongGroupGridItemCommentCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extras) {
        super.onBindItem(item, position, extras);
        // Drops any switch still queued for the previous item before rebinding.
        mHandler.removeMessages(MSG_NEXT);
        // With no group, both counts are hidden and bindComment hides the switcher; no switch is
        // queued.
        if (item.data == null || item.data.toSongGroup() == null) {
            mSongGroup = null;
            if (mCommentCount != null) {
                mCommentCount.setVisibility(View.GONE);
            }
            if (mReaderCount != null) {
                mReaderCount.setVisibility(View.GONE);
            }
            bindComment();
            return;
        }
        mSongGroup = item.data.toSongGroup();
        if (mCommentCount != null) {
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            if (mSongGroup.comment_num > 0) {
                mCommentCount.setVisibility(View.VISIBLE);
                mCommentCount.setText(getResources().getQuantityString(R.plurals.comment_count,
                        mSongGroup.comment_num, mSongGroup.comment_num));
            } else {
                mCommentCount.setVisibility(View.GONE);
            }
        }

        if (mReaderCount != null) {
            if (mSongGroup.reader_num > 0) {
                mReaderCount.setVisibility(View.VISIBLE);
                mReaderCount.setText(getResources().getQuantityString(R.plurals.reader_count,
                        mSongGroup.reader_num, mSongGroup.reader_num));
            } else {
                mReaderCount.setVisibility(View.GONE);
            }
        }
        bindComment();
        queueNext();
    }

    @Override
    public void onResume() {
        super.onResume();
        queueNext();
    }

    @Override
    public void onPause() {
        mHandler.removeMessages(MSG_NEXT);
        super.onPause();
    }

    private void queueNext() {
        mHandler.removeMessages(MSG_NEXT);
        if (mSongGroup == null || mSongGroup.comments == null || mSongGroup.comments.size() <= 1) {
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Rounds up to the next multiple of INTERVAL_SWITCH in uptime, moving one interval further
        // when that is less than INTERVAL_MIN away. For example, now 12500 gives 15000, which is
        // 2500 away and kept. Now 13900 also gives 15000, but that is only 1100 away, so it
        // becomes 20000.
        long next = (now / INTERVAL_SWITCH + 1) * INTERVAL_SWITCH;
        if (next - now < INTERVAL_MIN) {
            next += INTERVAL_SWITCH;
        }
        // The target time is on the uptime clock, as sendEmptyMessageAtTime expects. Because times
        // are aligned to the same multiples, cells bound at different moments switch together.
        mHandler.sendEmptyMessageAtTime(MSG_NEXT, next);
    }

    private void bindComment() {
        SongGroup group = mSongGroup;
        // Missing or empty comments hide the switcher and clear its current text.
        if (group == null || group.comments == null || group.comments.isEmpty()) {
            mComments.setVisibility(View.GONE);
            mComments.setCurrentText(null);
            return;
        }
        if (group.comments.size() == 1) {
            mComments.setVisibility(View.VISIBLE);
            // A single comment is set through setCurrentText, which does not animate.
            mComments.setCurrentText(buildText(group.comments.get(0)));
        } else {
            mComments.setVisibility(View.VISIBLE);
            int size = group.comments.size();
            // Picks at random. If the pick matches the text now shown, the next index is used,
            // wrapping around; for example, with size 3 a repeated index 2 becomes 0.
            int index = mRandom.nextInt(size);
            CharSequence next = buildText(group.comments.get(index));
            if (TextUtils.equals(next, ((TextView) mComments.getCurrentView()).getText())) {
                index = (index + 1) % size;
                next = buildText(group.comments.get(index));
            }
            // setText puts the comment into the switcher's next view and switches to it.
            mComments.setText(next);
        }
    }

    private CharSequence buildText(SongGroup.Comment comment) {
        CharSequence text;
        // When both author and content are present, the comment_format string joins them.
        // Otherwise the author is used alone, or else the content, which may itself be empty.
        if (!TextUtils.isEmpty(comment.author) && !TextUtils.isEmpty(comment.content)) {
            text = getResources().getString(R.string.comment_format, comment.author, comment.content);
        } else if (!TextUtils.isEmpty(comment.author)) {
            text = comment.author;
        } else {
            text = comment.content;
        }
        return text;
    }

    private static class InnerHandler extends Handler {
        WeakReference<SongGroupGridItemCommentCell> cellRef;

        InnerHandler(SongGroupGridItemCommentCell view) {
            cellRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SongGroupGridItemCommentCell view = cellRef.get();
            if (view == null) {
                return;
            }
            // If the cell has been collected, the chain stops. Otherwise a new comment is shown
            // and the next switch is queued, which repeats until the cell pauses, rebinds or has
            // fewer than two comments.
            if (msg.what == MSG_NEXT) {
                view.bindComment();
                view.queueNext();
            }
        }
    }
}
