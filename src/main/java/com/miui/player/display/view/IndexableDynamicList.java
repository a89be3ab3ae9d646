/*
 * A dynamic list that can show an alphabet fast indexer next to it, enabled by the bound item's
 * "has_alphabetindexer" UI parameter. After each data update, updateAlphabet either detaches the
 * indexer or does three things: builds an AlphabetSectionIndexer from the adapter's index letters
 * for the content rows, inflates the indexer view into the parent once, and attaches it. While
 * attached, scroll events go to the indexer view and the end padding is widened by the indexer
 * width; detaching undoes both. SectionIndexer calls use the current AlphabetSectionIndexer and
 * return null or -1 when there is none.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.view.AlphabetFastIndexer;
import com.miui.player.view.toolbox.AlphabetSectionIndexer;

public class IndexableDynamicList extends BaseDynamicList implements SectionIndexer {

    private AlphabetSectionIndexer mIndexer;
    private AlphabetFastIndexer mIndexerView;

    /**
     * Added only while the indexer view is attached; it forwards scroll state changes and scroll
     * ticks to that view.
     */
    private final RecyclerView.OnScrollListener mListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (mIndexerView != null) {
                mIndexerView.onScrollStateChanged(newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (mIndexerView != null) {
                mIndexerView.onScroll();
            }
        }
    };

    public IndexableDynamicList(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
    }

    public IndexableDynamicList(Context context) {
        this(context, null);
    }

    public IndexableDynamicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void afterUpdateData(DisplayItem displayItem) {
        updateAlphabet();
    }

    protected boolean isAlphabetVisible() {
        DisplayItem displayItem = getDisplayItem();
        // No item or no children means no indexer.
        if (displayItem == null || displayItem.children == null) {
            return false;
        }
        // The indexer shows only when this UI parameter equals exactly 1.
        int hasAlphabetIndexer = displayItem.uiType.getParamInt("has_alphabetindexer");
        return hasAlphabetIndexer == 1;
    }

    public void detachIndexerView() {
        // Acts only when attached, so the padding is taken off once for each time it was added.
        // The view itself is kept for reuse; only the section data is dropped.
        if(mIndexerView != null && mIndexerView.isAttached()){
            mIndexerView.detach();
            mIndexer = null;
            removeOnScrollListener(mListener);
            setPaddingRelative(getPaddingStart(), getPaddingTop(), getPaddingEnd()
                            - getResources().getDimensionPixelSize(R.dimen.alphabet_indexer_width_padding),
                    getPaddingBottom());
        }
    }

    protected void updateAlphabet() {
        if (!isAlphabetVisible()) {
            detachIndexerView();
            return;
        }

        if (mIndexerView == null) {
            // The parent must be a ViewGroup. The indexer view is added as a sibling of this list
            // only the first time and reused afterwards.
            ViewGroup parent = (ViewGroup) getParent();
            mIndexerView = (AlphabetFastIndexer) LayoutInflater.from(getContext()).inflate(R.layout.alphabet_fast_indexer, parent, false);
            parent.addView(mIndexerView);
        }

        DisplayRecyclerView.DisplayAdapter adapter = getAdapter();
        int headerOffset = getHeaderViewCount();
        // Example: with 2 headers, 1 footer and 20 adapter items, count is 17 and the letters come
        // from adapter positions 2 to 18. Index 0 of the indexer is therefore the first row after
        // the headers.
        int count = adapter.getItemCount() - getFooterViewCount() - headerOffset;
        char[] alf = new char[count];
        for (int i = 0; i < count; i++) {
            alf[i] = adapter.getIndex(i + headerOffset);
        }
        // Rebuilt on every update, even when already attached, so the sections follow the new
        // data.
        mIndexer = new AlphabetSectionIndexer(alf);

        // The guard keeps the listener and the extra padding from being added twice.
        if(!mIndexerView.isAttached()){
            mIndexerView.attach(this);
            addOnScrollListener(mListener);
            setPaddingRelative(getPaddingStart(), getPaddingTop(), getPaddingEnd()
                    + getResources().getDimensionPixelSize(R.dimen.alphabet_indexer_width_padding), getPaddingBottom());
        }
    }

    @Override
    public Object[] getSections() {
        return mIndexer != null ? mIndexer.getSections() : null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mIndexer != null ? mIndexer.getPositionForSection(sectionIndex) : -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return mIndexer != null ? mIndexer.getSectionForPosition(position) : -1;
    }
}
