/*
 * Extends the display list with paging and stub replacement. When the loader is not an
 * AutomaticLoader, upward drags, flings and scrolls that bring the last visible row within ten
 * items of the end ask the loader for more. updateData installs a new item tree and turns the
 * caller's dirty range, compared with the child count remembered from the previous call, into
 * adapter insert, change and remove notifications. After each update and on resume, the "stub"
 * items found in headers, footers and the raw tree go to a StubBatchFetcher, whose response swaps
 * each one for the fetched item or an invisible item; onPause stops the fetcher and drops pending
 * stubs. An optional footer shows a loading hint driven by updateLoaderState.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.display.loader.AutomaticLoader;
import com.miui.player.display.loader.Loader;
import com.miui.player.display.loader.StubBatchFetcher;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoaderRecyclerView extends DisplayRecyclerView {
    private static final String TAG = "LoaderRecyclerView";
    /**
     * Rows-from-end threshold used by reachEnd: paging is allowed once the last visible adapter
     * position is at least the item count minus this value.
     */
    private static final int FETCH_NEXT_PAGE_LIMIT = 10;

    /**
     * True when the loader is an AutomaticLoader; then the scroll and touch paging triggers are
     * turned off.
     */
    private boolean mLoadAuto = false;
    Loader<DisplayItem> mLoader;
    /**
     * Loader state last passed to updateLoaderState; it starts at 1, which
     * getLoadingHintResourceId maps to the running hint.
     */
    private int mLoaderState = 1;
    /**
     * When true, onBindItem adds a text footer whose title shows the loading hint.
     */
    protected boolean mShowLoadState = false;

    public void setShowLoadState(boolean showLoadState) {
        this.mShowLoadState = showLoadState;
    }

    /**
     * Switching loaders re-evaluates the paging mode; the listener is removed before it is added,
     * so repeated calls never register it twice, and an automatic loader leaves it unregistered.
     */
    public void setLoader(Loader<DisplayItem> loader) {
        mLoader = loader;
        mLoadAuto = loader instanceof AutomaticLoader;
        if (!mLoadAuto) {
            this.removeOnScrollListener(mOnScrollListener);
            this.addOnScrollListener(mOnScrollListener);
        } else {
            this.removeOnScrollListener(mOnScrollListener);
        }
    }

    public Loader<DisplayItem> getLoader() {
        return mLoader;
    }

    public LoaderRecyclerView(Context context) {
        this(context, null);
    }

    public LoaderRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    GestureDetector mGestureDetector;
    RecyclerView.OnScrollListener mOnScrollListener;

    /**
     * Builds the manual paging triggers; each fires only for movement toward the end of the list
     * and defers to tryFetchNextPage, which checks position and loader state.
     */
    private void init() {
        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                           float velocityY) {
                        // A negative vertical velocity is an upward fling, which moves the list
                        // toward its end.
                        if (velocityY < 0) {
                            tryFetchNextPage();
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                            float distanceY) {
                        // GestureDetector reports distanceY as the previous Y minus the current Y,
                        // so a positive value means the finger moved up, scrolling toward the end.
                        if (distanceY > 0) {
                            tryFetchNextPage();
                        }
                        return true;
                    }
                });

        mOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only scrolls toward the end (dy > 0) can reach it; scrolls back toward the top
                // are ignored.
                if (dy > 0) {
                    tryFetchNextPage();
                }
            }
        };
    }
    @Override
    protected boolean onBindFooterView(View footer, int position, DisplayItem data){
        if(getFooterFixedViewInfo(position) == mPullUpRefreshViewInfo) {
            updatePullUpRefreshView();
            return true;
        }
        return false;
    }
    /**
     * Sets the hint footer's title to the text for the current loader state; a resource id of 0,
     * from an unmapped state, leaves the previous text in place.
     */
    private void updatePullUpRefreshView(){
        if(!mShowLoadState){
            return;
        }
        if(mPullUpRefreshViewInfo != null && mPullUpRefreshViewInfo.mView!=null){
            TextView textView = (TextView)mPullUpRefreshViewInfo.mView.findViewById(R.id.title);
            int id = getLoadingHintResourceId();
            if(textView != null && id > 0) {
                textView.setText(id);
            }
        }
    }
    /**
     * An empty adapter counts as being at the end. Example: with 50 items and last visible
     * position 42 the limit is 40, and 42 >= 40 so paging proceeds; at position 39 it would not.
     */
    private boolean reachEnd() {
        if (getAdapter().getItemCount() == 0) {
            return true;
        }

        int last = getChildAdapterPosition(getChildAt(getChildCount() - 1));
        int limited = getAdapter().getItemCount() - FETCH_NEXT_PAGE_LIMIT;
        return last < limited ? false : true;
    }

    /**
     * Asks for more only near the end and only while the loader's state is 2 or 3; in any other
     * state the gesture does nothing.
     */
    private void tryFetchNextPage() {
        if (reachEnd()) {
            int state = mLoader.getState();
            if (state == 2 || state == 3) {
                mLoader.loadMore();
            }
        }
    }
    /**
     * Root child count recorded at the end of the previous updateData call; the next dirty range
     * is compared against it.
     */
    private int mOldItemCount = 0;
    /**
     * dirtyStart must be non-negative and dirtyLength positive unless dirtyStart is 0; a (0, 0)
     * range means every previously known row is removed.
     */
    public void updateData(DisplayItem displayItem, final int dirtyStart,final int dirtyLength) {
        if (dirtyStart < 0) {
            MusicLog.e(TAG, "updateData  dirtyStart should be not less than 0:" + dirtyStart);
            return;
        }
        if (dirtyLength <= 0 && dirtyStart != 0){
            MusicLog.e(TAG, "updateData  dirtyLength should be greater than 0 unless dirtStart is 0:" + dirtyLength);
            return;
        }
        DisplayAdapter adapter = getAdapter();
        // The adapter takes the new tree first, so the counts read below describe the data after
        // the update.
        adapter.setDisplayItem(displayItem);

        getHeaderViewCount();
        DisplayItem root = adapter.getRawItems();
        // Despite its name this holds the child count of the tree just installed, that is, the new
        // count.
        int oldActuralItemCount = 0;
        if (root != null && root.children != null){
            oldActuralItemCount = root.children.size();
        }

        // The previous call's count becomes the baseline here, and the new count is stored for the
        // next call.
        int lastActuralItemCount = mOldItemCount;
        mOldItemCount = oldActuralItemCount;

        // A (0, 0) range removes every row known from the previous call; nothing is inserted even
        // if the new tree has children.
        if (dirtyStart == 0 && dirtyLength == 0){
            if (lastActuralItemCount != 0){
                MusicLog.i(TAG, "updateData  remove start:" + 0 + " length:" + lastActuralItemCount);
                adapter.notifyRawItemRangeRemoved(0, lastActuralItemCount);
            }
        }else{
            // With no previous rows, the range is inserted exactly as given.
            if (lastActuralItemCount == 0){
                MusicLog.i(TAG, "updateData  insert start:" + dirtyStart + " length:" + dirtyLength);
                adapter.notifyRawItemRangeInserted(dirtyStart, dirtyLength);
            }else{
                // A range that starts exactly at the old end is a pure append: old 20, start 20,
                // length 10 inserts rows 20 to 29.
                if (dirtyStart == lastActuralItemCount){
                    MusicLog.i(TAG, "updateData  insert start:" + lastActuralItemCount + " length:" + dirtyLength);
                    adapter.notifyRawItemRangeInserted(lastActuralItemCount, dirtyLength);
                }else if (dirtyStart < lastActuralItemCount){
                    // A range inside the old rows changes the part that still exists, then removes
                    // the tail if the list shrank. Example: old 20, new 15, start 10, length 5
                    // changes rows 10 to 14 and removes 5 rows from row 15.
                    if (dirtyStart + dirtyLength <= lastActuralItemCount){
                        int end = dirtyStart + dirtyLength;
                        // Clamps the changed span to the new count so no row past the new end is
                        // marked changed.
                        if (oldActuralItemCount < end){
                            end = oldActuralItemCount;
                        }

                        int changeCount = end - dirtyStart;
                        if (changeCount > 0){
                            MusicLog.i(TAG, "updateData  change start:" + dirtyStart + " length:" + changeCount);
                            adapter.notifyRawItemRangeChanged(dirtyStart, changeCount, null);
                        }

                        if (lastActuralItemCount > oldActuralItemCount){
                            int removeStart = oldActuralItemCount;
                            int removeCount = lastActuralItemCount - oldActuralItemCount;
                            MusicLog.i(TAG, "updateData  remove start:" + removeStart + " length:" + removeCount);
                            adapter.notifyRawItemRangeRemoved(removeStart, removeCount);
                        }

                    }else if (dirtyStart + dirtyLength > lastActuralItemCount){
                        // A range that crosses the old end is split: old 20, start 18, length 6
                        // changes rows 18 and 19 and inserts 4 rows at row 20.
                        int changeCount = lastActuralItemCount - dirtyStart;
                        MusicLog.i(TAG, "updateData  change start:" + dirtyStart + " length:" + changeCount);
                        adapter.notifyRawItemRangeChanged(dirtyStart, changeCount, null);

                        int insertStart = lastActuralItemCount;
                        int insertCount = dirtyStart + dirtyLength - lastActuralItemCount;
                        MusicLog.i(TAG, "updateData  insert start:" + insertStart + " length:" + insertCount);
                        adapter.notifyRawItemRangeInserted(insertStart, insertCount);
                    }
                }else {
                    // A start beyond the old end is logged as an error, then the gap and the range
                    // are inserted from the old end: old 20, start 25, length 5 inserts 10 rows at
                    // row 20.
                    MusicLog.e(TAG, "update  dirtyStart>oldActuralItemCount error. dirtyStart:" + dirtyStart + " oldActuralItemCount:" + lastActuralItemCount);
                    int start = lastActuralItemCount;
                    int count = dirtyStart - lastActuralItemCount + dirtyLength;
                    adapter.notifyRawItemRangeInserted(start, count);
                }
            }
        }

        // New data can bring new stubs, so they are collected and fetched again after every
        // update.
        startReplaceStub();
    }


    /**
     * A repeated state is ignored, so the footer text is rewritten only when the state really
     * changes.
     */
    public void updateLoaderState(int state){
        if(mLoaderState == state){
            return;
        }
        mLoaderState = state;
        if(mShowLoadState) {
            updatePullUpRefreshView();
        }
    }
    /**
     * Maps state 3 to the error text, 4 to finished and 1 to running; any other state returns 0,
     * which updatePullUpRefreshView treats as no text.
     */
    public int getLoadingHintResourceId(){
        if(mLoaderState == 3) {
            return R.string.pulluprefreshrecyclerview_loading_error;
        }else if(mLoaderState == 4) {
            return R.string.pulluprefreshrecyclerview_loading_finished;
        }else if(mLoaderState == 1){
            return R.string.pulluprefreshrecyclerview_loading_running;
        }
        return 0;
    }

    /**
     * Footer entry created by onBindItem for the loading hint; onBindFooterView recognises it by
     * identity.
     */
    DisplayRecyclerView.FixedViewInfo mPullUpRefreshViewInfo;
    @Override
    public void onBindItem(DisplayItem data, int position, Bundle extra) {
        if(mShowLoadState) {
            mPullUpRefreshViewInfo = addFooterView(DisplayItem.createDisplayItem("cell_listitem_text"));
        }
        if (data.footers != null) {
            for (DisplayItem footer : data.footers) {
                addFooterView(footer);
            }
        }
        int clientTop = data.uiType.getClientSidePaddingTop();
        if (clientTop > 0) {
            DisplayItem blank = DisplayItem.createDisplayItem("blank");
            blank.uiType.extra = new ArrayMap<String, String>();
            blank.uiType.extra.put("clientside_height",
                    String.valueOf(clientTop));
            addHeaderViewAtFront(blank);
        }

        int clientBottom = data.uiType.getClientSidePaddingBottom();
        if (clientBottom > 0) {
            DisplayItem blank = DisplayItem.createDisplayItem("blank");
            blank.uiType.extra = new ArrayMap<String, String>();
            blank.uiType.extra.put("clientside_height",
                    String.valueOf(clientBottom));
            addFooterView(blank);
        }

        super.onBindItem(null, 0, extra);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detector watches touches only in manual paging mode; the event always goes
        // on to the base class, so normal scrolling is unchanged.
        if (!mLoadAuto) {
            mGestureDetector.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stubs are rescanned on resume because onPause dropped both the fetcher and the pending
        // list.
        startReplaceStub();
    }

    @Override
    public void onPause() {
        // Once the fetcher is stopped and released, any later response from it fails the identity
        // check in onSubFetcherResponse.
        if (mStubFetcher != null){
            mStubFetcher.stop();
            mStubFetcher = null;
        }
        mPendingStubList.clear();

        super.onPause();
    }

    /**
     * The fetcher now running, or null; at most one is held at a time.
     */
    private StubBatchFetcher mStubFetcher;
    /**
     * Stubs waiting for the next fetcher; each scan replaces the whole list.
     */
    private List<DisplayItem> mPendingStubList = new ArrayList<DisplayItem>();
    private StubBatchFetcher.StubBatchFetcherCallback mStubFetcherCallback = new StubBatchFetcher.StubBatchFetcherCallback() {
        @Override
        public void onResponse(StubBatchFetcher fecther){
            onSubFetcherResponse(fecther);
        }
    };

    /**
     * Reused across scans; getStubDisplayItem clears and refills it, so its contents must be
     * copied before the next scan.
     */
    List<DisplayItem> mTempList = null;
    /**
     * Scans headers, then footers, then the raw tree, collecting stubs in that order.
     */
    private List<DisplayItem> getStubDisplayItem(){
        if (mTempList == null){
            mTempList = new ArrayList<DisplayItem>();
        }else{
            mTempList.clear();
        }

        for (int i = 0; i < getHeaderViewCount(); i ++){
            DisplayItem header = getHeaderFixedViewInfo(i).mDisplayItem;
            findStub(header, mTempList);
        }

        for (int i = 0; i < getFooterViewCount(); i ++){
            DisplayItem footer = getFooterFixedViewInfo(i).mDisplayItem;
            findStub(footer, mTempList);
        }

        DisplayItem rootDisplayItem = getAdapter().getRawItems();
        if (rootDisplayItem != null){
            findStub(rootDisplayItem, mTempList);
        }

        return mTempList;
    }

    /**
     * Depth-first search that adds a stub without looking inside it; an item with no UI type is
     * logged and its subtree is skipped.
     */
    private void findStub(DisplayItem rootDisplayItem, List<DisplayItem> stubList){
        if (rootDisplayItem == null){
            return;
        }

        if (rootDisplayItem.uiType == null){
            MusicLog.e(TAG, "findStub  uitype should not be null");
            return;
        }

        if (rootDisplayItem.uiType.getTypeId() == UIType.getTypeId("stub")){
            stubList.add(rootDisplayItem);
            return;
        }

        if (rootDisplayItem.children == null || rootDisplayItem.children.size() == 0){
            return;
        }

        for (int i = 0; i < rootDisplayItem.children.size(); i ++){
            DisplayItem child = rootDisplayItem.children.get(i);
            findStub(child, stubList);
        }
    }

    /**
     * The scan result is copied into the pending list; if a fetcher is already running nothing
     * starts here, and the list waits for startStubFetcher after that fetcher's response.
     */
    private void startReplaceStub(){
        List<DisplayItem> stubList = getStubDisplayItem();

        MusicLog.i(TAG, "startReplaceStub  stubs number:" + stubList.size());

        mPendingStubList.clear();
        mPendingStubList.addAll(stubList);

        if (mStubFetcher == null){
            startStubFetcher();
        }
    }

    private void startStubFetcher(){
        // Nothing starts when no stubs are pending or a fetcher is already held.
        if (mStubFetcher == null && mPendingStubList.size() > 0){
            mStubFetcher = StubBatchFetcher.create(mPendingStubList);

            MusicLog.i(TAG, "startStubFetcher  start a fetcher. pending count:" + mPendingStubList.size());

            mStubFetcher.setCallback(mStubFetcherCallback);
            mStubFetcher.start();
        }
    }

    private void onSubFetcherResponse(StubBatchFetcher fetcher){
        // Responses from a fetcher that was stopped or replaced are ignored.
        if (fetcher != mStubFetcher){
            MusicLog.e(TAG, "onSubFetcherResponse  the returned response does not belongs to the current fetcher");
            return;
        }

        List<DisplayItem> stubs = fetcher.getStubs();
        Map<String, DisplayItem> result = fetcher.getResult();

        for (int i = 0; i < stubs.size(); i ++){
            DisplayItem stub = stubs.get(i);

            DisplayItem replacement = null;
            if (result != null){
                // Results are keyed by each stub's next_url; a missing key or a null map yields an
                // invisible item, so every stub in the batch gets a replacement.
                replacement = result.get(stub.next_url);
            }

            if (replacement == null){
                MusicLog.i(TAG, "onSubFetcherResponse  create an invisible DisplayItem");
                replacement = DisplayItem.createDisplayItem("invisible");
            }

            MusicLog.i(TAG, "onSubFetcherResponse  replacement uitype:" + (replacement.uiType == null ? null : replacement.uiType.type));

            boolean replaced = replaceStub(stub, replacement);

            MusicLog.i(TAG, "onSubFetcherResponse  replace stub. replaced:" + replaced);
        }

        // The finished fetcher is released before startStubFetcher runs, so a new one can be
        // created for whatever is pending.
        if (mStubFetcher != null) {
            mStubFetcher.stop();
            mStubFetcher = null;
        }

        startStubFetcher();
    }

    /**
     * Searches headers, then footers, then the raw rows, and stops at the first match; only that
     * one location is replaced and notified.
     */
    public boolean replaceStub(DisplayItem stub, DisplayItem replacement){
        boolean replaced = false;
        for (int i = 0; i < getHeaderViewCount(); i ++){
            DisplayItem header = getHeaderFixedViewInfo(i).mDisplayItem;
            replaced = replaceStub(stub, null, 0, header, replacement);
            if (replaced){
                MusicLog.i(TAG, "onSubFetcherResponse  replace a stub in a header:" + i);
                // A header match notifies that header with a Replace payload that carries the
                // replacement.
                getAdapter().notifyHeaderChanged(i, new DisplayPayload(DisplayPayload.Op.Replace, replacement));
                break;
            }
        }

        if (replaced){
            return replaced;
        }

        for (int i = 0; i < getFooterViewCount(); i ++){
            DisplayItem footer = getFooterFixedViewInfo(i).mDisplayItem;
            replaced = replaceStub(stub, null, 0, footer, replacement);
            if (replaced){
                MusicLog.i(TAG, "onSubFetcherResponse  replace a stub in a footer:" + i);
                getAdapter().notifyFooterChanged(i, new DisplayPayload(DisplayPayload.Op.Replace, replacement));
                break;
            }
        }

        if (replaced){
            return replaced;
        }

        DisplayAdapter adapter = getAdapter();
        if (adapter == null){
            MusicLog.i(TAG, "onSubFetcherResponse  the adapter is null");
            return false;
        }

        DisplayItem root = adapter.getRawItems();
        if (root == null || root.children == null || root.children.size() == 0){
            return replaced;
        }

        for (int i = 0; i < root.children.size(); i ++){
            DisplayItem child = root.children.get(i);
            // A direct child of the root is swapped here and its row is notified without a
            // payload; a deeper match is swapped inside its parent by the recursive overload, and
            // row i is notified with a Replace payload.
            if (child == stub){
                MusicLog.i(TAG, "onSubFetcherResponse  replace one stub which is the child of the root:" + i);
                replacement.parent = root;
                root.children.set(i, replacement);
                getAdapter().notifyRawItemChanged(i);
                replaced = true;
            }else{
                replaced = replaceStub(stub, root, i, child, replacement);
                if (replaced){
                    MusicLog.i(TAG, "onSubFetcherResponse  replace one stub which is not the child of the root:" + i);
                    getAdapter().notifyRawItemChanged(i, new DisplayPayload(DisplayPayload.Op.Replace, replacement));
                }
            }

            if (replaced){
                break;
            }
        }

        return replaced;
    }

    /**
     * Recursive search below rootDisplayItem; parent and index give the position of
     * rootDisplayItem so a match can be swapped into its parent's children. When the match has no
     * parent, as with a header item that is itself the stub, the tree is left unchanged and only
     * true is returned.
     */
    public boolean replaceStub(DisplayItem stub, DisplayItem parent, int index, DisplayItem rootDisplayItem, DisplayItem replacement){
        if (rootDisplayItem == null){
            return false;
        }

        if (rootDisplayItem == stub){
            if (parent != null) {
                replacement.parent = parent;
                parent.children.set(index, replacement);
            }
            return true;
        }

        if (rootDisplayItem.children == null || rootDisplayItem.children.size() == 0){
            return false;
        }

        for (int i = 0; i < rootDisplayItem.children.size(); i ++){
            DisplayItem child = rootDisplayItem.children.get(i);
            boolean re = replaceStub(stub, rootDisplayItem, i, child, replacement);
            if (re){
                MusicLog.i(TAG, "replaceStub  find stub:" + i);
                return true;
            }
        }

        return false;
    }

}
