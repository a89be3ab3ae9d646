/*
 * Cycles a TextSwitcher through a list of strings on a timer. start writes the current string into
 * the visible view and posts a delayed message on a main-looper handler. Each message calls
 * showNext, which advances the index modulo the list size, writes the next string into the hidden
 * view and animates it in, then reposts itself after mDuration. stop removes the pending message.
 * Both switcher children must be TextViews, since start and showNext cast them.
 */
package com.miui.player.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextViewSwitcher extends TextSwitcher {
    /**
     * Holds its own copy of the caller's strings; setTextList replaces the contents rather than
     * the list object.
     */
    private List<String> mTextList = new ArrayList<String>();

    private int mDuration = 4000;
    private int mCurrTextIndex = 0;
    private static final int MSG_SHOW_NEXT = 1;

    /**
     * mDuration is read at each repost, so setDuration takes effect from the next cycle without a
     * restart.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_NEXT:
                    showNext();
                    sendEmptyMessageDelayed(MSG_SHOW_NEXT, mDuration);
                    break;
            }
        };
    };

    public TextViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewSwitcher setTextList(List<String> textList) {
        mTextList.clear();
        mTextList.addAll(textList);
        // Keeps the index valid when the list shrinks: index 4 with a new list of 3 goes back to
        // 0.
        if (mCurrTextIndex >= mTextList.size()) {
            mCurrTextIndex = 0;
        }
        return this;
    }

    public TextViewSwitcher setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // drop any running child animations before the visibility change
        for (int i = 0, n = getChildCount(); i < n; i++) {
            getChildAt(i).setAnimation(null);
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    public TextViewSwitcher setInAnimation(int anim) {
        setInAnimation(AnimationUtils.loadAnimation(getContext(), anim));
        return this;
    }

    public TextViewSwitcher setOutAnimation(int anim) {
        setOutAnimation(AnimationUtils.loadAnimation(getContext(), anim));
        return this;
    }

    public int getCurrentIndex() {
        return mCurrTextIndex;
    }

    private boolean mStarted;

    public void start() {
        // A second start while running does nothing, so stop must come first to restart; an empty
        // list never starts the timer.
        if (mTextList.isEmpty() || mStarted) {
            return;
        }
        mStarted = true;
        TextView textView = (TextView) getCurrentView();
        textView.setText(mTextList.get(mCurrTextIndex >= 0 ? mCurrTextIndex : 0));

        mHandler.sendEmptyMessageDelayed(MSG_SHOW_NEXT, mDuration);
    }

    public void stop() {
        mStarted = false;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_SHOW_NEXT);
        }
    }

    @Override
    public void showNext() {
        // If the list is emptied while running, this returns early, but the handler still reposts,
        // so the timer keeps ticking until stop.
        if (mTextList.isEmpty()) {
            return;
        }
        // Wraps around: with 3 strings, index 2 advances to 0.
        mCurrTextIndex = (mCurrTextIndex + 1) % mTextList.size();
        TextView nextTextView = (TextView) getNextView();
        nextTextView.setText(mTextList.get(mCurrTextIndex));
        super.showNext();
    }

}
