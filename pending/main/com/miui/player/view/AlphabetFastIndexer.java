package com.miui.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.miui.player.R;
import com.miui.player.display.view.IndexableDynamicList;

/**
 * Side bar with the list's sections (A to Z, '#'). Touching a letter jumps the list to the first
 * item of that section; the section of the top item is shown highlighted.
 */
public class AlphabetFastIndexer extends View {
    private static final float TEXT_SIZE_SP = 10;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTextColor;
    private final int mHighlightColor;
    private IndexableDynamicList mList;
    private int mCurrentSection = -1;

    public AlphabetFastIndexer(Context context) {
        this(context, null);
    }

    public AlphabetFastIndexer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        mTextColor = getResources().getColor(android.R.color.darker_gray);
        mHighlightColor = getResources().getColor(R.color.primary_color);
    }

    public void attach(IndexableDynamicList list) {
        mList = list;
        setVisibility(VISIBLE);
        onScroll();
    }

    public void detach() {
        mList = null;
        setVisibility(GONE);
    }

    public boolean isAttached() {
        return mList != null;
    }

    public void onScrollStateChanged(int state) {
        onScroll();
    }

    /**
     * Highlights the section of the list's top item.
     */
    public void onScroll() {
        int section = -1;
        if (mList != null) {
            RecyclerView.LayoutManager lm = mList.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                int first = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                section = mList.getSectionForPosition(first - mList.getHeaderViewCount());
            }
        }
        if (section != mCurrentSection) {
            mCurrentSection = section;
            invalidate();
        }
    }

    private Object[] getSections() {
        return mList != null ? mList.getSections() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Object[] sections = getSections();
        if (sections == null || sections.length == 0) {
            return;
        }
        float slot = (float) getHeight() / sections.length;
        float x = getWidth() / 2f;
        // Baseline that centres the text in its slot.
        float offset = slot / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            mPaint.setColor(i == mCurrentSection ? mHighlightColor : mTextColor);
            canvas.drawText(String.valueOf(sections[i]), x, slot * i + offset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = getSections();
        if (sections == null || sections.length == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                int section = (int) (event.getY() * sections.length / getHeight());
                section = Math.max(0, Math.min(sections.length - 1, section));
                jumpToSection(section);
                return true;
            default:
                return true;
        }
    }

    private void jumpToSection(int section) {
        int position = mList.getPositionForSection(section) + mList.getHeaderViewCount();
        RecyclerView.LayoutManager lm = mList.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            mList.scrollToPosition(position);
        }
        if (section != mCurrentSection) {
            mCurrentSection = section;
            invalidate();
        }
    }
}
