/*
 * Shows the children of a DisplayItem as a RecyclerView list or grid, with fixed header and footer
 * rows kept in FixedViewInfo lists before and after them. DisplayAdapter flattens each raw child
 * into adapter items: one SimpleItem, or one SubAdapterItem per row when a static list or grid is
 * expanded. It keeps these in raw order and maps each adapter position to a header, an item or a
 * footer. Every bound holder is tracked in mActiveChildren, so this view's resume, pause and stop
 * reach it, and the recycler listener pauses, stops and recycles holders as they leave.
 * setDisplayContext installs the shared pool and the cache extension that returns cached header
 * views. Item decorators pick each row's background divider, and a spacing decoration lays out the
 * grid gaps.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;
import com.miui.player.display.view.cell.LocalAdSongListItem;
import com.miui.player.util.Configuration;
import com.miui.player.view.core.IScrollToHeader;
import com.xiaomi.music.util.LocaleSortUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.Utils;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Public lifecycle calls such as bindItem, resume, pause and recycle are forwarded to
 * mDisplayHelper. The on* overrides further down hold this list's own work: creating the adapter,
 * releasing headers and footers, and passing resume, pause and stop on to the active rows.
 */
public class DisplayRecyclerView extends RecyclerView implements IDisplayInternal, IRemovableItemParent, IScrollToHeader {

    private static final String TAG = "DisplayRecyclerView";

    /**
     * Index letter returned for headers, footers, items without a title, and titles whose locale
     * sort key starts with an underscore.
     */
    private static final char DEFAULT_INDEX = '#';

    /**
     * Headers are cached: their holders are marked non-recyclable, the pool refuses them, and the
     * cache extension hands their existing view back.
     */
    private static final boolean CACHE_HEADER = true;

    /**
     * Footers are not cached, so their holders are pooled and recycled like ordinary rows, and
     * their FixedViewInfo drops its view when that happens.
     */
    private static final boolean CACHE_FOOTER = false;

    /**
     * Called on every bind to choose the row background, with a null adapter item for headers and
     * footers. setNeedDrawGridLine and setUseThickDivider each replace it.
     */
    protected DisplayItemDecorator mDisplayItemDecorator;

    /**
     * The spacing decoration added by setLayoutManager, kept so that setting a grid layout again
     * removes the old one before adding a new one.
     */
    private ItemDecoration mItemDecoration = null;

    /**
     * the children of display can be lifecycle aware.
     * it's a little dangerous that they can be changed dynamically by addFooter/Header.
     * We use the onviewRecyler to resume/pause/stop the children
     * so that they can be paused automatically when RecyclerView is paused.
     */
    private List<DisplayHolder> mActiveChildren = new ArrayList<DisplayHolder>();

    /**
     * True if all the items have a thick bottom divider
     */
    protected boolean mUseThickDivider = true;

    /**
     * Used only when thick dividers are off: the last adapter row then gets the no-divider
     * background, even when that row is a footer.
     */
    protected boolean mShowThickDividerAtTheEnd = false;

    /**
     * Header metadata in display order, where header i sits at adapter position i. It is null
     * until the first header is added and again after onRecycle.
     */
    private List<FixedViewInfo> mHeaderViewInfos;

    /**
     * Footer metadata in display order, where footer i sits at adapter position itemCount -
     * footerCount + i. It is null until the first footer is added and again after onRecycle.
     */
    private List<FixedViewInfo> mFooterViewInfos;

    /**
     * Holds the bound item, the display context and the resumed state that the IDisplayInternal
     * methods of this class forward to.
     */
    protected final DisplayHelper mDisplayHelper = new DisplayHelper(this);

    /**
     * Number of items directly after the headers that span a whole grid row and get only a bottom
     * gap. The span lookup and the spacing decoration read it each time, so a change applies at
     * the next layout.
     */
    private int mGridHorizontalItemNum = 0;

    /**
     * Set on each ordinary item view at bind time, even when null, which clears a listener left
     * from an earlier bind. Ad song rows are skipped and keep their own listeners.
     */
    private OnLongClickListener mItemOnLongClickListener;
    private OnClickListener mItemOnClickListener;
    /**
     * When true, the spacing decoration adds no gaps to grid cells, because the cell backgrounds
     * draw the lines themselves.
     */
    private boolean mNeedDrawGridLine;

    public void setGridHorizontalItemNum(int itemNum) {
        mGridHorizontalItemNum = itemNum;
    }

    public void setDisplayItemDecorator(DisplayItemDecorator decorator) {
        mDisplayItemDecorator = decorator;
    }

    public void setItemOnLongClickListener(OnLongClickListener longOnClickListener){
        mItemOnLongClickListener = longOnClickListener;
    }

    public void setItemOnClickListener(OnClickListener onClickListener){
        mItemOnClickListener = onClickListener;
    }

    /**
     * Replaces the item decorator in both cases. Passing false therefore also removes a
     * thick-divider decorator installed by setUseThickDivider. The grid decorator casts the layout
     * manager to GridLayoutManager, so it needs a grid layout at bind time.
     */
    public void setNeedDrawGridLine(boolean needDrawGridLine){
        mNeedDrawGridLine = needDrawGridLine;
        if(mNeedDrawGridLine) {
            setDisplayItemDecorator(new DisplayItemDecorator() {
                @Override
                public void bindItem(DisplayHolder holder, int position, DisplayAdapterItem adapterItem) {
                    int totalNum = getAdapter().getItemCount();
                    int gridNum = ((GridLayoutManager) getLayoutManager()).getSpanCount();

                    if (getAdapter().isHeader(position) || getAdapter().isFooter(position)) {
                        return;
                    }

                    // Cells are counted from the first non-header row. With 3 spans and 2 headers,
                    // cells 2, 5 and 8 (adapter positions 4, 7 and 10) are in the rightmost column
                    // and take the list-style background.
                    if ((position - getHeaderViewCount()) % gridNum == gridNum - 1){
                        //GRID时的最右边ITEM的divider为list样式
                        holder.itemView.setBackgroundResource(
                                adapterItem.getDividerResourceId(R.drawable.display_list_item_bg_nopadding));
                    } else {
                        //GRID时的其他非最右边ITEM使用grid背景
                        holder.itemView.setBackgroundResource(
                                adapterItem.getDividerResourceId(R.drawable.display_grid_item_bg));
                    }
                }
            });
        } else {
            //取消设置
            setDisplayItemDecorator(null);
        }
    }

    public DisplayRecyclerView(Context context) {
        this(context, null);
    }

    public DisplayRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so the recycler listener is always installed.
     */
    public DisplayRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Goes through super because this class's setRecyclerListener override always throws.
        super.setRecyclerListener(new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder holder) {
                DisplayHolder displayHolder = (DisplayHolder)holder;
                IDisplayInternal display = displayHolder.getDisplayInternal();

                // A holder recycled without ever having been bound is not in the list; that case
                // is only logged.
                if (mActiveChildren.remove(holder) == false) {
                    MusicLog.e(TAG, "onViewRecycled  failed to remove from mActiveChildren");
                }

                // Pause comes before stop, the same order used when an active holder is bound
                // again.
                if (display.isResumed()) {
                    display.pause();
                    display.stop();
                }
                // Holders without a cached FixedViewInfo (ordinary items and footers) are
                // recycled. A recycled footer also clears its FixedViewInfo's view and holder, so
                // the cache extension no longer returns a view that was recycled.
                if (displayHolder.shouldCache() == false) {
                    display.recycle();
                    if (displayHolder.mFixedViewInfo != null) {
                        displayHolder.mFixedViewInfo.resetView();
                    }
                } else {
                    MusicLog.i(TAG, "onViewRecycled  not call recycle() for a header or footer");
                }
            }
        });

    }

    public int getHeaderViewCount() {
        return mHeaderViewInfos != null ? mHeaderViewInfos.size() : 0;
    }

    protected int getFooterViewCount() {
        return mFooterViewInfos != null ? mFooterViewInfos.size() : 0;
    }

    /**
     * Returns null only when no header list exists. An index outside a list that does exist throws
     * IndexOutOfBoundsException from the list.
     */
    protected FixedViewInfo getHeaderFixedViewInfo(int index) {
        return mHeaderViewInfos == null ? null : mHeaderViewInfos.get(index);
    }

    protected FixedViewInfo getFooterFixedViewInfo(int index) {
        return mFooterViewInfos == null ? null : mFooterViewInfos.get(index);
    }

    /**
     * The header item's UI type id is used as its RecyclerView view type. The result is -1 when no
     * header list exists.
     */
    protected int getHeaderViewType(int index) {
        FixedViewInfo info = getHeaderFixedViewInfo(index);
        if (info == null) return -1;
        return info.mDisplayItem.uiType.getTypeId();
    }

    protected int getFooterViewType(int index) {
        FixedViewInfo info = getFooterFixedViewInfo(index);
        if (info == null) return -1;
        return info.mDisplayItem.uiType.getTypeId();
    }

    /**
     * Called from onBindViewHolder with the header index, which is also the adapter position,
     * because headers come first.
     */
    private void bindHeaderView(View view, int index, DisplayItem data) {
        FixedViewInfo info = getHeaderFixedViewInfo(index);
        // a blank header binds its own item directly
        if (info.isBlank()) {
            ((IDisplay)view).bindItem(info.mDisplayItem, index, null);
            return;
        }

        // Non-blank headers are left to subclasses, which receive the whole list's raw DisplayItem
        // in data.
        onBindHeaderView(view, index, data);
    }

    private void bindFooterView(View view, int index, DisplayItem data) {
        FixedViewInfo info = getFooterFixedViewInfo(index);
        // a blank footer binds its own item directly
        if (info.isBlank()) {
            ((IDisplay)view).bindItem(info.mDisplayItem, index, null);
            return;
        }

        // Non-blank footers are left to subclasses. The index passed here is the footer index, not
        // the adapter position.
        onBindFooterView(view, index, data);
    }

    /**
     * Every header and footer is identified by an integer.
     * The FixedViewInfo is the metadata about the header/footer.
     */
    public class FixedViewInfo {

        /**
         * Copied from CACHE_HEADER or CACHE_FOOTER when the row is added. It decides whether the
         * holder is recyclable, whether the pool refuses it, and whether the cache extension
         * reuses its view.
         */
        public boolean mShouldCache;

        public DisplayItem mDisplayItem;

        /**
         * mView and mHolder are set each time the row is bound and cleared by resetView. A
         * non-null mView combined with mShouldCache lets the cache extension return this view.
         */
        public View mView;

        public DisplayHolder mHolder;

        /**
         * A blank row binds its own DisplayItem instead of calling the subclass hook, and it gets
         * divider resource 0.
         */
        public boolean isBlank() {
            return mDisplayItem.uiType.getTypeId() == UIType.getTypeId("blank");
        }

        public void resetView() {
            mView = null;
            mHolder = null;
        }
    }

    /**
     * Index 0 puts the new header before all existing ones. addHeaderView without an index passes
     * -1, which appends.
     */
    public DisplayRecyclerView.FixedViewInfo addHeaderViewAtFront(DisplayItem data) {
        return addHeaderView(data, 0);
    }

    public DisplayRecyclerView.FixedViewInfo addHeaderView(DisplayItem data) {
        return addHeaderView(data, -1);
    }

    /**
     * @return FixedViewInfo. The caller is responsible to setup binding values for the header.
     */
    private DisplayRecyclerView.FixedViewInfo addHeaderView(DisplayItem data, int index) {
        // A stub type is refused for headers, before anything is added.
        if (data.uiType.getTypeId() == UIType.getTypeId("stub")) {
            throw new IllegalArgumentException("the header can not be a stub");
        }

        DisplayRecyclerView.FixedViewInfo info = new FixedViewInfo();
        info.mDisplayItem = data;
        info.mShouldCache = CACHE_HEADER;

        if (mHeaderViewInfos == null) {
            mHeaderViewInfos = new ArrayList<DisplayRecyclerView.FixedViewInfo>();
        }
        // An index from 0 to size inserts at that place; any other value, such as -1, appends.
        // Nothing here notifies the adapter about the new row.
        if (index >= 0 && index <= mHeaderViewInfos.size()) {
            mHeaderViewInfos.add(index, info);
        } else {
            mHeaderViewInfos.add(info);
        }
        // mView and mHolder stay null until the row is first bound.
        return info;

    }

    public DisplayRecyclerView.FixedViewInfo addFooterViewAtFront(DisplayItem data) {
        return addFooterView(data, 0);
    }

    public DisplayRecyclerView.FixedViewInfo addFooterView(DisplayItem data) {
        return addFooterView(data, -1);
    }

    /**
     * @return FixedViewInfo. The caller is responsible to setup binding values for the footer.
     */
    public DisplayRecyclerView.FixedViewInfo addFooterView(DisplayItem data, int index) {
        if (data.uiType.getTypeId() == UIType.getTypeId("stub")) {
            throw new IllegalArgumentException("the footer can not be a stub");
        }

        DisplayRecyclerView.FixedViewInfo info = new FixedViewInfo();
        info.mDisplayItem = data;
        info.mShouldCache = CACHE_FOOTER;

        if (mFooterViewInfos == null) {
            mFooterViewInfos = new ArrayList<DisplayRecyclerView.FixedViewInfo>();
        }
        if (index >= 0 && index <= mFooterViewInfos.size()) {
            mFooterViewInfos.add(index, info);
        } else {
            mFooterViewInfos.add(info);
        }

        return info;
    }

    /**
     * A pool that only adds debug logging around the base RecyclerView pool.
     */
    public static class DisplayRecycledViewPool
            extends RecyclerView.RecycledViewPool {

        private static final String TAG = "DisplayRecyclerViewPool";
        @Override
        public ViewHolder getRecycledView(int viewType) {
            ViewHolder view = super.getRecycledView(viewType);
            MusicLog.d(TAG, "getRecycledView viewType:" + viewType + " holder:" + view);
            return view;
        }

        @Override
        public void putRecycledView(ViewHolder scrap) {
            // Logs the holder's UI type, or -1 for a null scrap. The cast expects a DisplayHolder.
            MusicLog.d(TAG, "putRecycledView scrap:" + (scrap != null ? ((DisplayHolder)scrap).getUIType() : -1));
            super.putRecycledView(scrap);
        }
    }

    /**
     * Adapter positions run headers first, then mDisplayAdapterItemList, then footers. For
     * example, with 2 headers, 5 items and 1 footer, positions 0-1 are headers, 2-6 are items and
     * 7 is the footer. A raw position is an index into mRawItems.children, and each one maps to a
     * run of zero or more adapter items; the notifyRaw* methods keep those runs in step with the
     * children.
     */
    public final class DisplayAdapter extends Adapter<DisplayHolder> {

        private final LayoutInflater mInflater;

        /**
         * Flattened items in raw order. Each item's mRawItemPosition never decreases along the
         * list, and getAdapterItemRange relies on that to stop scanning early.
         */
        private List<DisplayAdapterItem> mDisplayAdapterItemList = new ArrayList<DisplayAdapterItem>();

        /**
         * Scratch list that transformRawItem clears and returns on each call, so callers copy it
         * out with addAll before calling again.
         */
        ArrayList<DisplayAdapterItem> mTempList = new ArrayList<DisplayAdapterItem>();

        /**
         * The DisplayItem whose children are shown. Headers and footers are not part of it.
         */
        private DisplayItem mRawItems;

        private final IDisplayContext mDisplayContext;

        public DisplayAdapter(Context context, DisplayItem items, IDisplayContext displayContext) {
            mInflater = LayoutInflater.from(context);
            mRawItems = items;
            mDisplayContext = displayContext;
            // The flattened list is built once here. Later changes go through the notifyRaw*
            // methods or notifyRawDataSetChanged.
            transformRawItems();
        }

        private void transformRawItems() {
            mDisplayAdapterItemList.clear();
            if (mRawItems != null) {
                // A visiable_item_count of 0, or one larger than the number of children, shows all
                // children. For example, a count of 3 with 10 children shows children 0-2.
                int visibleItemCount = mRawItems.uiType != null ? mRawItems.uiType
                        .getParamInt("visiable_item_count") : 0;
                int size = mRawItems != null && mRawItems.children != null ? mRawItems.children
                        .size() : 0;
                // use 0 to show all data
                if (visibleItemCount == 0 || visibleItemCount > size) {
                    visibleItemCount = size;
                }
                // Each child adds zero items when hidden, one SimpleItem, or one item per
                // sub-adapter row.
                for (int i = 0; i < visibleItemCount; ++i) {
                    //可能返回0个的列表（如果过滤后）
                    mDisplayAdapterItemList.addAll(transformRawItem(mRawItems.children.get(i), i));
                }
            }
        }

        /**
         * Only swaps the raw item and does not rebuild the flattened list. notifyRawDataSetChanged
         * rebuilds it and refreshes every row.
         */
        public void setDisplayItem(DisplayItem item) {
            mRawItems = item;
        }

        @Override
        public DisplayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is a UI type id, so DisplayFactory builds the matching view and the
            // holder records that type.
            View view = DisplayFactory.create(mInflater, parent, viewType, mDisplayContext);
            return new DisplayHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(DisplayHolder holder, int pos, List<Object> payloads) {
            // With payloads, the view first gets a chance to apply them in place. If partialUpdate
            // returns false, or there are no payloads, the row is fully rebound.
            if (payloads.size() != 0) {
                MusicLog.i(TAG, "onBindViewHolder  try to partial update");
                IDisplayInternal display = (IDisplayInternal)holder.itemView;
                // The item data is null for headers and footers.
                DisplayItem itemData = getItemData(pos);

                // For ordinary items this index is pos minus the header count, which is an index
                // into the flattened list rather than a raw child index. For example, pos 5 with 2
                // headers gives 3.
                int rawItemIndex;
                if (isHeader(pos)) {
                    rawItemIndex = pos;
                } else if (isFooter(pos)) {
                    rawItemIndex = getFooterPosition(pos);
                } else {
                    rawItemIndex = pos - getHeaderViewCount();
                }
                if (display.partialUpdate(itemData, rawItemIndex, (List) payloads)) {
                    MusicLog.i(TAG, "onBindViewHolder  partial update");
                    return;
                }
            }

            onBindViewHolder(holder, pos);
        }

        @Override
        public void onBindViewHolder(DisplayHolder holder, int pos) {

            IDisplayInternal display = holder.getDisplayInternal();

            // A reused view whose display context differs from this adapter's is moved to this
            // adapter's context. Image loader roots keep their own context.
            if (!(display instanceof IImageLoaderRoot)
                    && display.getDisplayContext() != getDisplayContext()) {
                DisplayFactory.setDisplayContext((View) display, getDisplayContext());
            }

            // a holder bound again while active is paused and stopped first
            if (mActiveChildren.contains(holder)) {
                if (display.isResumed()) {
                    display.pause();
                    display.stop();
                }
            } else {
                // A newly bound holder joins mActiveChildren, so onResume, onPause and onStop
                // reach it until the recycler listener removes it.
                mActiveChildren.add(holder);
            }

            final boolean isHeader = isHeader(pos);
            if (isHeader) {
                MusicLog.i(TAG, "onBindViewHolder  bind header:" + pos);
                FixedViewInfo info = getHeaderFixedViewInfo(pos);
                // Storing the view and holder lets the cache extension return the same header
                // view, and lets onRecycle release it.
                holder.setFixedViewInfo(info);
                info.mView = holder.itemView;
                info.mHolder = holder;
                if (mDisplayItemDecorator != null) {
                    // Decorators receive a null adapter item for headers and footers.
                    mDisplayItemDecorator.bindItem(holder, pos, null);
                }
                bindHeaderView(holder.itemView, pos, mRawItems);
                // A row is resumed only while the list itself is resumed, so rows bound while the
                // list is paused wait for onResume.
                if (mDisplayHelper.isResumed()) {
                    display.resume();
                }
                // Cached headers become non-recyclable, so RecyclerView keeps the holder instead
                // of pooling it. Footers stay recyclable.
                holder.setIsRecyclable(!info.mShouldCache);
            } else if (isFooter(pos)) {
                MusicLog.i(TAG, "onBindViewHolder  bind footer:" + pos);
                // For example, with 10 rows and 2 footers, pos 9 gives footer index 2 - (10 - 9) =
                // 1.
                int footerIndex = getFooterPosition(pos);
                FixedViewInfo info = getFooterFixedViewInfo(footerIndex);
                holder.setFixedViewInfo(info);
                info.mView = holder.itemView;
                info.mHolder = holder;
                if (mDisplayItemDecorator != null) {
                    mDisplayItemDecorator.bindItem(holder, pos, null);
                }
                bindFooterView(holder.itemView, footerIndex, mRawItems);
                if (mDisplayHelper.isResumed()) {
                    display.resume();
                }
                holder.setIsRecyclable(!info.mShouldCache);
            } else {
                // The index into the flattened list. An ordinary item may reuse a holder that was
                // non-recyclable before, so recyclability is restored next.
                final int rawItemIndex = pos - getHeaderViewCount();
                // reset first as a cached view
                holder.setIsRecyclable(true);
                final View holderView = holder.itemView;
                //广告条目不设置点击和长按监听
                if(!(holderView instanceof LocalAdSongListItem)) {
                    holderView.setOnLongClickListener(mItemOnLongClickListener);
                    holderView.setOnClickListener(mItemOnClickListener);
                }
                // The adapter item supplies the view data, the bind position and the divider,
                // which may differ from the raw child when a sub-adapter expanded it.
                DisplayAdapterItem adapterItem = mDisplayAdapterItemList.get(rawItemIndex);
                if (mDisplayItemDecorator != null) {
                    mDisplayItemDecorator.bindItem(holder, pos, adapterItem);
                }
                // A SimpleItem binds at its flattened index, while a SubAdapterItem asks its
                // sub-adapter for the row's own position.
                display.bindItem(adapterItem.getData(), adapterItem.getBindPosition(rawItemIndex), null);
                // Subclass hook, called after the view has been given its data.
                onBindChildItem(holderView, rawItemIndex, mRawItems);
                if (mDisplayHelper.isResumed()) {
                    display.resume();
                }
            }
        }

        @Override
        public int getItemCount() {
            // isFooter, getFooterPosition and getIndex all work from this total.
            return mDisplayAdapterItemList.size() + getHeaderViewCount() + getFooterViewCount();
        }

        @Override
        public int getItemViewType(int pos) {
            // Headers and footers use their DisplayItem's type id. Items use their adapter item's
            // type, which for a sub-adapter row comes from the sub-adapter rather than from the
            // parent child.
            if (isHeader(pos)) {
                return getHeaderViewType(pos);
            } else if (isFooter(pos)) {
                int index = getFooterPosition(pos);
                return getFooterViewType(index);
            } else {
                int rawIndex = pos - getHeaderViewCount();
                return mDisplayAdapterItemList.get(rawIndex).getViewTypeId();
            }
        }

        /**
         * For a sub-adapter row this returns the sub-adapter's data, not the raw child.
         */
        public DisplayItem getItemData(int pos) {
            if (isHeader(pos) || isFooter(pos)) {
                return null;
            }

            pos -= getHeaderViewCount();
            return mDisplayAdapterItemList.get(pos).getData();
        }

        /**
         * With 2 headers, positions 0 and 1 are headers and every other position is not.
         */
        public boolean isHeader(int pos) {
            if (getHeaderViewCount() == 0) {
                return false;
            }

            return pos < getHeaderViewCount();
        }

        /**
         * With 10 rows and 2 footers, positions 8 and 9 are footers.
         */
        public boolean isFooter(int pos) {
            if (getFooterViewCount() == 0) {
                return false;
            }
            return pos >= getItemCount() - getFooterViewCount();
        }

        /**
         * Converts an adapter position to a footer index as footerCount - (itemCount - pos); for
         * example, 10 rows, 2 footers and pos 8 give 0. The result is meaningful only when
         * isFooter(pos) holds.
         */
        public int getFooterPosition(int pos) {
            int itemCount = getItemCount();
            return getFooterViewCount() - (itemCount - pos);
        }

        private boolean shouldShow(DisplayItem item) {
            // UIType.shouldShow decides. Items it rejects produce no adapter rows, which is how a
            // child marked removed by remove() leaves the list when it is flattened again.
            return UIType.shouldShow(item.uiType);
        }

        // static lists and grids are flattened into several adapter items by a SubAdapter
        private SubAdapter createSubAdapter(DisplayItem item) {
            // list_static types become a StaticListAdapter. The song and bucket variants also set
            // a header row type id on it.
            if (item.uiType.type.startsWith("list_static")) {
                StaticListAdapter adapter = new StaticListAdapter(item, mUseThickDivider);
                if (item.uiType.type.equals("list_static_song")) {
                    adapter.setHeaderTypeId(UIType.getTypeId("header_list_song_static"));
                } else if ("list_static_bucket".equals(item.uiType.type)) {
                    adapter.setHeaderTypeId(UIType.getTypeId("header_list_bucket"));
                }
                return adapter;
            }
            // Only grid_static, grid_static_album and grid_static_video_category expand into rows.
            // grid_static_without_title and every other grid type stay a single SimpleItem.
            if (item.uiType.type.startsWith("grid_static")) {
                if (item.uiType.type.equals("grid_static_without_title")) {
                    return null;
                }
                if (item.uiType.type.equals("grid_static_album")) {
                    return new StaticGridAdapter(item, getContext(), mUseThickDivider);
                }
                if (item.uiType.type.equals("grid_static")) {
                    return new StaticGridAdapter(item, getContext(), mUseThickDivider);
                }
                if (item.uiType.type.equals("grid_static_video_category")) {
                    StaticGridAdapter adapter = new StaticGridAdapter(item, getContext(), mUseThickDivider);
                    adapter.setHeaderTypeId(UIType.getTypeId("header_list_video_category"));
                    return adapter;
                }
            }
            // A null result makes transformRawItem add one SimpleItem.
            return null;
        }

        // the returned list is reused by the next call
        private List<DisplayAdapterItem> transformRawItem(DisplayItem item, int rawItemPosition) {
            // For example, a list_static child whose sub-adapter reports 4 rows yields 4
            // SubAdapterItems. They share the child and its raw position and have sub-positions 0
            // to 3.
            mTempList.clear();
            if (!shouldShow(item)) {
                return mTempList;
            }
            SubAdapter subAdapter = createSubAdapter(item);
            if (subAdapter != null) {
                int count = subAdapter.getItemCount();
                for (int i = 0; i < count; ++i) {
                    mTempList.add(new SubAdapterItem(item, rawItemPosition, subAdapter, i));
                }
            } else {
                mTempList.add(new SimpleItem(item, rawItemPosition));
            }
            return mTempList;
        }

        private class Range {

            /**
             * An index into the flattened list, or -1 when no item was found.
             */
            public int mBegin;

            public int mCount;
        }

        /**
         * Scans for items with this raw position and returns at the first larger one. For example,
         * with raw positions [0,1,1,1,3], raw 1 gives begin 1 and count 3, while raw 2 gives begin
         * -1 and count 0.
         */
        private Range getAdapterItemRange(int rawItemPosition) {
            Range range = new Range();
            range.mBegin = -1;
            range.mCount = 0;
            for (int i = 0; i < mDisplayAdapterItemList.size(); ++i) {
                DisplayAdapterItem item = mDisplayAdapterItemList.get(i);
                if (item.mRawItemPosition == rawItemPosition) {
                    if (range.mBegin == -1) {
                        range.mBegin = i;
                        range.mCount = 1;
                    } else {
                        range.mCount++;
                    }
                } else if (item.mRawItemPosition > rawItemPosition) {
                    return range;
                }
            }
            return range;
        }

        /**
         * Finds the slice of the flattened list owned by raw children start to start+count-1. It
         * begins right after the nearest earlier shown child, or at 0, and ends at the end of the
         * last shown child in the range. For example, raw positions [0,1,1,3,4] with start 1 and
         * count 3 give begin 1 and end 4, so the count is 3. If no child in the range is shown,
         * the count is 0.
         */
        private Range findRange(int rawItemPositionStart, int rawItemCount) {
            Range newWindowBegin = null;
            Range newWindowEnd = null;
            for (int i = rawItemPositionStart - 1; i >= 0; --i) {
                Range range = getAdapterItemRange(i);
                if (range.mCount != 0) {
                    newWindowBegin = range;
                    break;
                }
            }
            int windowBeginIndex;
            if (newWindowBegin != null) {
                windowBeginIndex = newWindowBegin.mBegin + newWindowBegin.mCount;
            } else {
                windowBeginIndex = 0;
            }

            for (int i = rawItemPositionStart + rawItemCount - 1; i >= rawItemPositionStart; --i) {
                Range range = getAdapterItemRange(i);
                if (range.mCount != 0) {
                    newWindowEnd = range;
                    break;
                }
            }
            int windowCount;
            if (newWindowEnd != null) {
                windowCount = (newWindowEnd.mBegin + newWindowEnd.mCount) - windowBeginIndex;
            } else {
                windowCount = 0;
            }
            Range newWindow = new Range();
            newWindow.mBegin = windowBeginIndex;
            newWindow.mCount = windowCount;
            return newWindow;
        }

        private List<DisplayAdapterItem> constructRange(int rawItemPositionStart, int rawItemCount) {
            // Builds new items for raw children start to start+count-1 from the current mRawItems.
            // Hidden children add nothing, so the result can be shorter or longer than the old
            // slice.
            List<DisplayAdapterItem> items = new ArrayList<DisplayAdapterItem>();
            int count = rawItemPositionStart + rawItemCount;
            for (int i = rawItemPositionStart; i < count; ++i) {
                //已经做了过滤了，removed的不在其中，如果发现过滤后的是空的，则可能移除某个itemCount
                List<DisplayAdapterItem> adapterItems = transformRawItem(mRawItems.children.get(i), i);
                if(!adapterItems.isEmpty()) {
                    items.addAll(adapterItems);
                }
            }
            return items;
        }

        /**
         * Removes itemCount items by deleting at beginIndex repeatedly, because each removal
         * shifts the rest down.
         */
        private void removeRange(int beginIndex, int itemCount) {
            for (int i = 0; i < itemCount; ++i) {
                mDisplayAdapterItemList.remove(beginIndex);
            }
        }

        /**
         * Rebuilds the whole flattened list and refreshes every row, headers and footers included.
         */
        public final void notifyRawDataSetChanged() {
            transformRawItems();
            notifyDataSetChanged();
        }

        public final void notifyRawItemChanged(int rawItemPosition) {
            notifyRawItemRangeChanged(rawItemPosition, 1);
        }

        public final void notifyRawItemChanged(int rawItemPosition, DisplayPayload payload) {
            notifyRawItemRangeChanged(rawItemPosition, 1, payload);
        }

        public final void notifyRawItemRangeChanged(int rawItemPositionStart, int rawItemCount) {
            notifyRawItemRangeChanged(rawItemPositionStart, rawItemCount, null);
        }

        public final void notifyRawItemRangeChanged(int rawItemPositionStart, int rawItemCount,
                DisplayPayload payload) {
            // A single child with a payload takes the partial path only when it still maps to
            // exactly one adapter item and the DisplayItem object is the same reference. In that
            // case only that row is notified with the payload, and the list itself is left
            // unchanged.
            if (rawItemCount == 1 && payload != null) {
                MusicLog.i(TAG, "notifyRawItemRangeChanged  try to partial update");
                Range range = getAdapterItemRange(rawItemPositionStart);
                if (range.mCount != 1) {
                    MusicLog.e(
                            TAG,
                            "notifyRawItemRangeChanged  the payload is not null but the old raw item is mapped to more than one adpater items");
                } else {
                    DisplayAdapterItem oldItem = mDisplayAdapterItemList.get(range.mBegin);
                    DisplayItem newItem = mRawItems.children.get(rawItemPositionStart);
                    if (newItem == oldItem.getRawDisplayItem()) {
                        notifyItemChanged(range.mBegin + getHeaderViewCount(), payload);
                        return;
                    }

                    MusicLog.e(TAG,
                            "notifyRawItemRangeChanged  the payload is not null but the item itself changed");
                }
            }

            // In every other case, the old slice for these children is replaced by newly built
            // items. The number of children does not change, so no other item's raw position is
            // shifted.
            Range newWindow = findRange(rawItemPositionStart, rawItemCount);
            int windowBeginIndex = newWindow.mBegin;
            int oldWindowCount = newWindow.mCount;

            List<DisplayAdapterItem> items = constructRange(rawItemPositionStart, rawItemCount);
            int newWindowCount = items.size();

            // With equal sizes the slice is replaced in place and reported as a change. Nothing is
            // reported when both slices are empty.
            if (oldWindowCount == newWindowCount) {
                // changed
                if (oldWindowCount != 0) {
                    removeRange(windowBeginIndex, oldWindowCount);
                    mDisplayAdapterItemList.addAll(windowBeginIndex, items);
                    notifyItemRangeChanged(getHeaderViewCount() + windowBeginIndex, newWindowCount);
                }
            } else if (newWindowCount > oldWindowCount) {
                // changed then inserted
                if (oldWindowCount != 0) {
                    removeRange(windowBeginIndex, oldWindowCount);
                    mDisplayAdapterItemList.addAll(windowBeginIndex,
                            items.subList(0, oldWindowCount));
                    notifyItemRangeChanged(getHeaderViewCount() + windowBeginIndex, oldWindowCount);
                }
                // For example, an old slice of 2 and a new slice of 5 at begin 4 with 1 header:
                // flattened 4-5 are replaced and reported changed at 5-6, then 3 items are
                // inserted at flattened 6 and reported at 7.
                mDisplayAdapterItemList.addAll(windowBeginIndex + oldWindowCount,
                        items.subList(oldWindowCount, items.size()));
                notifyItemRangeInserted(getHeaderViewCount() + windowBeginIndex + oldWindowCount,
                        newWindowCount - oldWindowCount);
            } else if (newWindowCount < oldWindowCount) {
                // changed then removed
                if (newWindowCount > 0) {
                    // For example, an old slice of 4 and a new slice of 1: the first item is
                    // replaced and reported changed, then the remaining 3 are removed right after
                    // it.
                    removeRange(windowBeginIndex, newWindowCount);
                    mDisplayAdapterItemList.addAll(windowBeginIndex, items);
                    notifyItemRangeChanged(windowBeginIndex + getHeaderViewCount(), newWindowCount);
                }
                // Removal starts after the new items, so when there are no new items the whole old
                // slice is removed.
                removeRange(windowBeginIndex + newWindowCount, oldWindowCount - newWindowCount);
                notifyItemRangeRemoved(windowBeginIndex + newWindowCount + getHeaderViewCount(),
                        oldWindowCount - newWindowCount);
            }
            // just for debug
            MusicLog.i(TAG, "notifyRawItemRangeChanged  positionStart:" + rawItemPositionStart
                    + " itemCount:" + rawItemCount + " beginIndex:" + windowBeginIndex
                    + " deletedCount:" + oldWindowCount + " addedCount:" + newWindowCount);
        }

        public final void notifyRawItemInserted(int rawItemPosition) {
            notifyRawItemRangeInserted(rawItemPosition, 1);
        }

        public final void notifyRawItemMoved(int fromPosition, int toPosition) {
            // Moves always throw; only changes, inserts and removes are mapped onto the flattened
            // list.
            throw new UnsupportedOperationException("notifyRawItemMoved");
        }

        public final void notifyRawItemRangeInserted(int rawItemPositionStart, int rawItemCount) {
            // find the adapter items of the previous shown raw item
            Range range = null;
            for (int i = rawItemPositionStart - 1; i >= 0; --i) {
                Range current = getAdapterItemRange(i);
                if (current.mCount != 0) {
                    range = current;
                    break;
                }
            }

            int beginIndex;
            if (range != null) {
                // New items go right after the last item of the nearest earlier shown child, or at
                // 0 when there is none.
                beginIndex = range.mBegin + range.mCount;
            } else {
                beginIndex = 0;
            }

            List<DisplayAdapterItem> items = constructRange(rawItemPositionStart, rawItemCount);
            int addedCount = items.size();
            if (addedCount != 0) {
                mDisplayAdapterItemList.addAll(beginIndex, items);
            }

            MusicLog.i(TAG, "notifyRawItemRangeInserted  positionStart:" + rawItemPositionStart
                    + " itemCount:" + rawItemCount + " beginIndex:" + beginIndex + " added:"
                    + addedCount);

            // Every later item belongs to a child that moved down by rawItemCount, so its raw
            // position is shifted. For example, inserting 2 children at raw 3 turns an item at raw
            // 3 into raw 5. The new items already carry their correct positions.
            for (int i = beginIndex + addedCount; i < mDisplayAdapterItemList.size(); ++i) {
                DisplayAdapterItem item = mDisplayAdapterItemList.get(i);
                item.mRawItemPosition += rawItemCount;
            }

            // Nothing is reported when every new child is hidden.
            if (addedCount != 0) {
                notifyItemRangeInserted(beginIndex + getHeaderViewCount(), addedCount);
            }
        }

        public final void notifyRawItemRemoved(int rawItemPosition) {
            notifyRawItemRangeRemoved(rawItemPosition, 1);
        }

        public final void notifyRawItemRangeRemoved(int rawItemPositionStart, int rawItemCount) {
            // findRange reads only the raw positions stored in the flattened items, so it still
            // uses the numbering from before the removal.
            Range newWindow = findRange(rawItemPositionStart, rawItemCount);
            removeRange(newWindow.mBegin, newWindow.mCount);

            int beginIndex = newWindow.mBegin;
            int deletedCount = newWindow.mCount;

            MusicLog.i(TAG, "notifyRawItemRangeRemoved  positionStart:" + rawItemPositionStart
                    + " itemCount:" + rawItemCount + " beginIndex:" + beginIndex + " deleted:"
                    + deletedCount);

            // Items after the removed slice shift down by rawItemCount; for example, removing 2
            // children at raw 3 turns raw 6 into raw 4. A result below the start means an item of
            // a removed child was left behind, and that is logged.
            for (int i = beginIndex; i < mDisplayAdapterItemList.size(); ++i) {
                DisplayAdapterItem item = mDisplayAdapterItemList.get(i);
                item.mRawItemPosition -= rawItemCount;
                // check if the item index if it is less than the
                // mRawItemPositionStart
                // it is a bug if it happens
                if (item.mRawItemPosition < rawItemPositionStart) {
                    MusicLog.e(TAG,
                            "notifyRawItemRangeRemoved  the new raw item index invalid. positionStart:"
                                    + rawItemPositionStart + " new index:" + item.mRawItemPosition);

                }
            }

            if (deletedCount != 0) {
                notifyItemRangeRemoved(beginIndex + getHeaderViewCount(), deletedCount);
            }
        }

        public DisplayItem getRawItems() {
            return mRawItems;
        }

        /**
         * The header index is also its adapter position.
         */
        void notifyHeaderChanged(int index, DisplayPayload payload) {
            MusicLog.i(TAG, "notifyHeaderChanged  partial update header:" + index);
            notifyItemChanged(index, payload);
        }

        /**
         * Footer index i maps to adapter position itemCount - footerCount + i.
         */
        void notifyFooterChanged(int index, DisplayPayload payload) {
            MusicLog.i(TAG, "notifyFooterChanged  partial update footer:" + index);
            notifyItemChanged(getItemCount() - getFooterViewCount() + index, payload);
        }

        /**
         * Returns the section letter for an adapter position. Headers and footers get
         * DEFAULT_INDEX.
         */
        public char getIndex(int pos) {
            if (pos < getHeaderViewCount()) {
                return DEFAULT_INDEX;
            }
            if (pos >= getItemCount() - getFooterViewCount()) {
                return DEFAULT_INDEX;
            }
            return mDisplayAdapterItemList.get(pos - getHeaderViewCount()).getIndex();
        }
    }

    /**
     * Grid gaps: none for headers and footers, none when grid lines are drawn, only a bottom gap
     * for the full-width items after the headers, and computeGridOffsets for every other cell.
     */
    public class HorizontalSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int mColumnNum;

        private final int mHorizontalSpacing;

        private final int mVerticalSpacing;

        private final int mLastLineBottomPadding;

        HorizontalSpacingItemDecoration(int columnNum, int horizontalSpacing, int lastLineBottomPadding) {
            this.mColumnNum = columnNum;
            this.mHorizontalSpacing = horizontalSpacing;
            // The vertical gap reuses the horizontal spacing value.
            this.mVerticalSpacing = horizontalSpacing;
            this.mLastLineBottomPadding = lastLineBottomPadding;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
            int position = ((RecyclerView.LayoutParams)view.getLayoutParams())
                    .getViewAdapterPosition();
            int itemCount = DisplayRecyclerView.this.getAdapter().getItemCount();

            if (DisplayRecyclerView.this.getAdapter().isHeader(position)) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            if (DisplayRecyclerView.this.getAdapter().isFooter(position)) {
                outRect.set(0, 0, 0, 0);
                return;
            }

            // Positions become grid cell indexes. For example, with 1 header and 2 full-width
            // items, adapter position 5 becomes cell 2.
            position -= getHeaderViewCount();
            if (position < mGridHorizontalItemNum) {
                outRect.set(0, 0, 0, mVerticalSpacing);
                return;
            }
            position -= mGridHorizontalItemNum;

            //画格子线时不留间距
            if(mNeedDrawGridLine) {
                outRect.set(0, 0, 0, 0);
                return;
            }

            // The count passed is the number of grid cells only, so the last row is found among
            // the cells.
            computeGridOffsets(outRect, parent, itemCount - getHeaderViewCount() - getFooterViewCount() - mGridHorizontalItemNum,
                    mColumnNum, mHorizontalSpacing, mVerticalSpacing, mLastLineBottomPadding, position,
                    false);
        }

    }

    public static void computeGridOffsets(Rect offsets, RecyclerView parent, int count,
            int columnNum,
            int horizontalSpacing, int verticalSpacing, int lastLineBottomPadding, int position,
            boolean lastLineFlush) {

        int paddingStart = parent.getPaddingStart();
        int paddingEnd = parent.getPaddingEnd();
        int innerWidth = parent.getMeasuredWidth() - paddingStart - paddingEnd;
        // The share of the inner width that each column owns, before any spacing is taken out.
        int itemViewWidth = innerWidth / columnNum;
        // the width of an item when the spacing is left between the columns
        int groupIndent = (innerWidth - (columnNum - 1) * horizontalSpacing) / columnNum;

        int column = position % columnNum;
        int right, left;

        // Every column gets the same content width, groupIndent, and the rest of its share becomes
        // left and right offsets. For example, with an inner width of 300, 3 columns and spacing
        // 30, each share is 100 and each content width is 80. Column 0 gets left 0 and right 20,
        // column 1 gets 10 and 10, and column 2 gets 20 and 0, so every gap between cells is 30.
        if (itemViewWidth > 0 && groupIndent > 0) {
            // each column takes innerWidth / columnNum, the rest of it is split into the left and right offsets
            if (column == 0) {
                left = 0;
                right = itemViewWidth - groupIndent;
            } else if (column == columnNum - 1) {
                left = itemViewWidth - groupIndent;
                if (lastLineFlush) {
                    right = 0;
                } else {
                    // The last column's right offset takes the pixels lost when the width does not
                    // divide evenly; for example, 301 over 3 columns leaves 1. lastLineFlush drops
                    // it.
                    right = innerWidth - itemViewWidth * columnNum;
                }
            } else {
                // Middle columns move left by spacing/columnNum per column. For example, column 1
                // of 3 with spacing 30 gets left 10 and right 100 - 80 - 10 = 10.
                left = (horizontalSpacing * column) / columnNum;
                right = itemViewWidth - groupIndent - left;
            }
        } else {
            // no room for the items, split the spacing only
            left = (horizontalSpacing * column) / columnNum;
            // The right offset mirrors the left one; with spacing 30 and 3 columns, column 0 gets
            // right 20 and column 2 gets right 0.
            right = (horizontalSpacing * (columnNum - column - 1)) / columnNum;
        }

        {
            // Row index of the cell. lastGroupIndex rounds up; for example, 7 cells in 3 columns
            // give rows 0 to 2, so cell 6 gets lastLineBottomPadding and the other cells get
            // verticalSpacing.
            int currentGroup = position / columnNum;
            int lastGroupIndex = (count + columnNum - 1) / columnNum - 1;
            int bottom = (currentGroup < lastGroupIndex) ? verticalSpacing : lastLineBottomPadding;

            // With RTL support the left and right offsets change sides.
            if (Configuration.isSupportRTL()) {
                offsets.set(right, 0, left, bottom);
            } else {
                offsets.set(left, 0, right, bottom);
            }
        }

    }

    /**
     * mUIType is the view type the holder was created for. mFixedViewInfo is set when the holder
     * is bound as a header or footer, and shouldCache reads its flag.
     */
    public static class DisplayHolder extends ViewHolder {

        private int mUIType;

        private boolean mShouldCache;

        private DisplayRecyclerView.FixedViewInfo mFixedViewInfo;

        public DisplayHolder(View view, int uiType) {
            super(view);
            mUIType = uiType;
        }

        public IDisplayInternal getDisplayInternal() {
            return (IDisplayInternal)itemView;
        }

        public int getUIType() {
            return mUIType;
        }

        public boolean shouldCache() {
            // The result is false when no FixedViewInfo is set, so ordinary rows are always pooled
            // and recycled.
            return mFixedViewInfo != null ? mFixedViewInfo.mShouldCache : false;
        }

        public void setFixedViewInfo(FixedViewInfo info) {
            mFixedViewInfo = info;
        }

    }

    /**
     * One row of the flattened list. It records the raw child it comes from and that child's index
     * in mRawItems.children.
     */
    public static abstract class DisplayAdapterItem {

        final protected DisplayItem mRawDisplayItem;

        /**
         * Not final, because raw inserts and removals shift this index for every later item.
         */
        protected int mRawItemPosition;

        DisplayAdapterItem(DisplayItem rawDisplayItem, int rawItemPosition) {
            mRawDisplayItem = rawDisplayItem;
            mRawItemPosition = rawItemPosition;
        }

        DisplayItem getRawDisplayItem() {
            return mRawDisplayItem;
        }

        /**
         * Uses the uiType index parameter when it is exactly one character long. Otherwise it uses
         * the first title character's locale sort key, upper-cased. An empty title, or a key that
         * starts with '_', gives DEFAULT_INDEX.
         */
        final char getIndex() {
            if (mRawDisplayItem.uiType != null) {
                String index = mRawDisplayItem.uiType.getParamString("index");
                if (index != null) {
                    if (index.length() == 1) {
                        return index.charAt(0);
                    }
                    MusicLog.e(TAG, "getIndex  invalid length:" + index);
                }
            }

            if (TextUtils.isEmpty(mRawDisplayItem.title)) {
                return DEFAULT_INDEX;
            }

            String index = LocaleSortUtils.getSortKey(mRawDisplayItem.title.charAt(0));
            // use as default index
            if (index.charAt(0) == '_') {
                return DEFAULT_INDEX;
            }
            return Character.toUpperCase(index.charAt(0));
        }

        abstract int getBindPosition(int subAdapterPosition);

        abstract int getViewTypeId();

        abstract DisplayItem getData();

        abstract int getDividerResourceId(int defaultSetting);
    }

    /**
     * A row made by a sub-adapter. Its type, data, divider and bind position all come from the
     * sub-adapter at mSubAdapterPosition.
     */
    public static final class SubAdapterItem extends DisplayAdapterItem {

        final protected SubAdapter mSubAdapter;

        final protected int mSubAdapterPosition;

        SubAdapterItem(DisplayItem rawDisplayItem, int rawItemPosition, SubAdapter subAdapter,
                int subAdapterPosition) {
            super(rawDisplayItem, rawItemPosition);
            mSubAdapter = subAdapter;
            mSubAdapterPosition = subAdapterPosition;
        }

        @Override
        int getViewTypeId() {
            return mSubAdapter.getItemViewTypeId(mSubAdapterPosition);
        }

        @Override
        DisplayItem getData() {
            return mSubAdapter.getItemData(mSubAdapterPosition);
        }

        @Override
        int getDividerResourceId(int defaultSetting) {
            return mSubAdapter.getDividerResourceId(mSubAdapterPosition, defaultSetting);
        }

        @Override
        int getBindPosition(int subAdapterPosition) {
            // The argument is ignored; the sub-adapter supplies the position for this row.
            return mSubAdapter.getBindPosition(mSubAdapterPosition);
        }
        
    }

    /**
     * A raw child shown as one row with its own type and data. It keeps the default divider it is
     * given and binds at the position it is given.
     */
    public static final class SimpleItem extends DisplayAdapterItem {

        SimpleItem(DisplayItem rawDisplayItem, int rawItemPosition) {
            super(rawDisplayItem, rawItemPosition);
        }

        @Override
        int getViewTypeId() {
            return mRawDisplayItem.uiType.getTypeId();
        }

        @Override
        DisplayItem getData() {
            return mRawDisplayItem;
        }

        @Override
        int getBindPosition(int subAdapterPosition) {
            return subAdapterPosition;
        }

        @Override
        int getDividerResourceId(int defaultSetting) {
            return defaultSetting;
        }

    }

    /**
     * Expands one raw child into getItemCount rows. Each method takes a row index from 0 to
     * getItemCount - 1.
     */
    public interface SubAdapter {

        int getItemCount();

        int getBindPosition(int subAdapterPosition);

        int getItemViewTypeId(int subAdapterPosition);

        DisplayItem getItemData(int subAdapterPosition);

        int getDividerResourceId(int subAdapterPosition, int defaultSetting);
    }

    @Override
    public DisplayAdapter getAdapter() {
        // setAdapter throws, so adapters arrive only through internalSetAdapter. The cast expects
        // createAdapter to have returned a DisplayAdapter.
        return (DisplayAdapter)super.getAdapter();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // For a grid, headers, footers and the first mGridHorizontalItemNum items span every
        // column, and a new spacing decoration replaces the previous one.
        if (layout instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager)layout;
            final int columnNum = manager.getSpanCount();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int pos) {
                    // Without an adapter, every position takes one span.
                    if (getAdapter() == null) {
                        return 1;
                    }

                    if (getAdapter().isHeader(pos)) {
                        return columnNum;
                    }
                    if (getAdapter().isFooter(pos)) {
                        return columnNum;
                    }
                    if (pos - getHeaderViewCount() < mGridHorizontalItemNum) {
                        // 头部的横向条目占满一行
                        return columnNum;
                    }

                    return 1;
                }

            });
            // Reads grid_item_space from the bound display item. A positive value is in dp, a
            // negative value means no gap, and 0 uses the default dimension; for example, 8
            // becomes dip2px(8).
            int gridItemSpace = getDisplayItem().uiType
                    .getParamInt("grid_item_space");
            final int horizontalSpace =
                    gridItemSpace > 0 ? Utils.dip2px(getContext(), gridItemSpace)
                            : gridItemSpace < 0 ?
                                    0 : getResources().getDimensionPixelOffset(
                                            R.dimen.display_grid_horizontal_space);
            
            int lastLineBottomPadding = getResources()
                    .getDimensionPixelOffset(R.dimen.display_padding);

            // Removing the previous decoration stops offsets from being added twice when a layout
            // manager is set again.
            if (mItemDecoration != null) {
                removeItemDecoration(mItemDecoration);
            }
            mItemDecoration = new HorizontalSpacingItemDecoration(columnNum, horizontalSpace,
                    lastLineBottomPadding);

            addItemDecoration(mItemDecoration);
        }
    }

    protected Adapter<DisplayHolder> createAdapter(DisplayItem items) {
        // The adapter receives the current display context, which setDisplayContext stores in
        // mDisplayHelper.
        return new DisplayAdapter(getContext(), items, getDisplayContext());
    }

    protected void internalSetAdapter(Adapter<DisplayHolder> adapter) {
        // The only route to the base setAdapter, because the public override throws.
        super.setAdapter(adapter);
    }

    @Override
    public void setRecycledViewPool(RecycledViewPool pool) {
        // The pool, cache extension, adapter and recycler listener are all managed by this view,
        // so setting any of them from outside throws.
        throw new UnsupportedOperationException("setRecycledViewPool");
    }

    @Override
    public void setViewCacheExtension(ViewCacheExtension extension) {
        throw new UnsupportedOperationException("setViewCacheExtension");
    }

    @Override
    public void setAdapter(Adapter adapter) {
        throw new UnsupportedOperationException("setAdapter");
    }

    @Override
    public void setRecyclerListener(RecyclerListener listener) {
        throw new UnsupportedOperationException("setRecyclerListener");
    }

    @Override
    public final void setDisplayContext(IDisplayContext context) {
        // Each call also installs new recycling parts: a pool that forwards to the context's pool
        // but refuses cached headers, and a cache extension that returns a cached header's
        // existing view.
        mDisplayHelper.setDisplayContext(context);
        super.setRecycledViewPool(new RecycledViewPool() {

            @Override
            public void putRecycledView(ViewHolder scrap) {
                DisplayHolder holder = (DisplayHolder)scrap;
                // Refusing cached holders keeps a header's view with its FixedViewInfo for the
                // cache extension.
                if (holder.shouldCache()) {
                    MusicLog.i(TAG, "putRecycledView  not put the header or footer into recycler");
                    return;
                }

                // Uncached holders go to the context's pool, and recycled views are also taken
                // from there, so views are shared through that pool.
                context.getRecycledViewPool().putRecycledView(scrap);
            }

            @Override
            public ViewHolder getRecycledView(int viewType) {
                return context.getRecycledViewPool().getRecycledView(viewType);
            }

        });
        super.setViewCacheExtension(new ViewCacheExtension() {

            @Override
            public View getViewForPositionAndType(Recycler recycler, int position, int type) {
                DisplayAdapter adapter = DisplayRecyclerView.this.getAdapter();
                // A position at or past the item count returns null.
                if (adapter.getItemCount() <= position) {
                    MusicLog.e(TAG, "getViewForPositionAndType position is larger than"
                            + " the current count. position:" + position + " count:"
                            + adapter.getItemCount());
                    return null;
                }
                FixedViewInfo info = null;
                if (adapter.isHeader(position)) {
                    info = mHeaderViewInfos.get(position);
                } else if (adapter.isFooter(position)) {
                    int footerPosition = adapter.getFooterPosition(position);
                    info = mFooterViewInfos.get(footerPosition);
                }

                if (info == null || info.mView == null || info.mShouldCache == false) {
                    return null;
                }

                MusicLog.i(TAG, "getViewForPositionAndType   get a header or footer"
                        + " from ViewCacheExtension:" + position);
                // The reattached view is resumed and added to mActiveChildren only if it is not
                // there already, so it is not resumed or listed twice.
                if (isResumed()) {
                    MusicLog.i(TAG, "getViewForPositionAndType resume a header or footer:"
                            + position);
                    DisplayHolder holder = info.mHolder;
                    boolean isActive = mActiveChildren.contains(holder);
                    if (isActive == true) {
                        MusicLog.i(TAG,
                                "getViewForPositionAndType a head or footer already in"
                                        + " in mActiveChildren:" + position);
                    } else {
                        ((IDisplayInternal)info.mView).resume();
                        mActiveChildren.add(holder);
                    }
                }
                return info.mView;
            }

        });
    }

    @Override
    public final IDisplayContext getDisplayContext() {
        return mDisplayHelper.getDisplayContext();
    }

    @Override
    public final void bindItem(DisplayItem item, int position, Bundle savedState) {
        // The saved state argument is not passed on; mDisplayHelper receives null.
        mDisplayHelper.bindItem(item, position, null);
    }

    @Override
    public final void recycle() {
        mDisplayHelper.recycle();
    }

    @Override
    public final void resume() {
        mDisplayHelper.resume();
    }

    @Override
    public final void pause() {
        mDisplayHelper.pause();
    }

    @Override
    public void stop() {
        mDisplayHelper.stop();
    }

    @Override
    public boolean isResumed() {
        return mDisplayHelper.isResumed();
    }

    @Override
    public DisplayItem getDisplayItem() {
        // Prefers the adapter's raw item. It falls back to the helper's item when there is no
        // adapter or the adapter holds no item.
        DisplayAdapter adapter = getAdapter();
        if (adapter != null && adapter.getRawItems() != null) {
            return adapter.getRawItems();
        }
        return mDisplayHelper.getDisplayItem();
    }

    @Override
    public boolean partialUpdate(DisplayItem item, int itemIndex,
            List<DisplayPayload> payloads) {
        return mDisplayHelper.partialUpdate(item, itemIndex, payloads);
    }

    @Override
    public boolean remove() {
        return mDisplayHelper.remove();
    }

    @Override
    public final void saveDisplayState(Bundle outState) {
        mDisplayHelper.saveDisplayState(outState);
    }

    @Override
    public void onSaveDisplayState(Bundle outState) {

    }

    /**
     * create a new adapter when the display item is bound
     */
    @Override
    public void onBindItem(DisplayItem items, int position, Bundle savedState) {
        // Each bind builds a new adapter, and with it a new flattened list of the item's children.
        // Headers and footers added earlier stay.
        internalSetAdapter(createAdapter(items));
    }

    @Override
    public void onRecycle() {
        // stop scrolling in case that the adapter is null.
        stopScroll();
        
        // Header holders are non-recyclable, so here they are removed from mActiveChildren, paused
        // and stopped if resumed, recycled, and detached from their FixedViewInfo. Footers are
        // recyclable rows, so only their list is dropped.
        if (mHeaderViewInfos != null) {
            for (FixedViewInfo info : mHeaderViewInfos) {
                if (info.mHolder != null) {
                    mActiveChildren.remove(info.mHolder);
                    IDisplayInternal display = info.mHolder.getDisplayInternal();
                    if (display.isResumed()) {
                        display.pause();
                        display.stop();
                    }
                    display.recycle();
                    info.resetView();
                }
            }
            mHeaderViewInfos.clear();
            mHeaderViewInfos = null;
        }
        if (mFooterViewInfos != null) {
            mFooterViewInfos.clear();
            mFooterViewInfos = null;
        }
        // Both lists are null by now, so headers and footers added before the next bind start from
        // empty lists.
        internalSetAdapter(null);
    }

    @Override
    public void onResume() {
        // Every currently bound row follows the list's resume; onPause and onStop below pass their
        // call on in the same way.
        for (DisplayHolder holder : mActiveChildren) {
            holder.getDisplayInternal().resume();
        }
    }

    @Override
    public void onPause() {
        for (DisplayHolder holder : mActiveChildren) {
            holder.getDisplayInternal().pause();
        }
    }

    @Override
    public void onStop() {
        for (DisplayHolder holder : mActiveChildren) {
            holder.getDisplayInternal().stop();
        }
    }

    @Override
    public boolean onPartialUpdate(DisplayItem item, int itemIndex,
            List<DisplayPayload> payloads) {
        // Always false: this view applies no payload updates itself.
        return false;
    }

    /**
     * Subclass hook with an empty default, called for each ordinary item after it is bound.
     */
    protected void onBindChildItem(View view, int index, DisplayItem items) {

    }

    /**
     * Subclass hook for a non-blank footer's divider; by default it keeps the default divider
     * given.
     */
    protected int onGetFooterDivider(int index, int defaultDivider) {
        return defaultDivider;
    }

    protected int onGetHeaderDivider(int index, int defaultDivider) {
        return defaultDivider;
    }

    /**
     * Subclass hook for binding non-blank headers; the default does nothing.
     */
    protected boolean onBindHeaderView(View view, int index, DisplayItem items) {
        return false;
    }

    protected boolean onBindFooterView(View view, int index, DisplayItem items) {
        return false;
    }

    /*
     * For a raw item, all of the subItems share the same DisplayItem with DisplayItem.children.
     * So, the DisplayAdpterItem can only be identified by the pair of DisplayAdapterItem.mRawDisplayItem
     * and DisplayAdapterItem.mRawItemPosition
     */
    protected boolean isDisplayItemEqual(DisplayItem itemA, DisplayItem itemB) {
        // Identity comparison, so a copied item with equal fields does not match.
        return itemA == itemB;
    }

    @Override
    public boolean remove(IDisplay caller, IDisplay removableChild, DisplayItem parent,
            DisplayItem removeItem) {
        // check header and footer first
        for (int i = 0; i < getHeaderViewCount(); ++i) {
            FixedViewInfo header = getHeaderFixedViewInfo(i);
            if (isDisplayItemEqual(header.mDisplayItem, parent)) {
                if (isDisplayItemEqual(header.mDisplayItem, removeItem)) {
                    throw new UnsupportedOperationException(
                            "remove  Removing a header is not supported");
                }
                MusicLog.i(TAG, "remove  remove a child of the header " + i);
                // A null payload reaches onBindViewHolder as an empty payload list, so the header
                // is fully rebound.
                getAdapter().notifyHeaderChanged(i, null);
                return true;
            }
        }
        for (int i = 0; i < getFooterViewCount(); ++i) {
            FixedViewInfo footer = getFooterFixedViewInfo(i);
            if (isDisplayItemEqual(footer.mDisplayItem, parent)) {
                if (isDisplayItemEqual(footer.mDisplayItem, removeItem)) {
                    throw new UnsupportedOperationException(
                            "remove  Removing a footer is not supported");
                }
                MusicLog.i(TAG, "remove  remove a child of the footer " + i);
                getAdapter().notifyFooterChanged(i, null);
                return true;
            }
        }

        // try the children of the current DisplayItem
        DisplayItem adapterItems = getAdapter().getRawItems();
        if (adapterItems == null || adapterItems.children == null
                || adapterItems.children.size() == 0) {
            return false;
        }

        for (int i = 0; i < adapterItems.children.size(); ++i) {
            if (isDisplayItemEqual(adapterItems.children.get(i), parent)) {
                // Marks the removed item, then flattens the parent child again. shouldShow
                // filtering there decides which rows remain.
                removeItem.uiType.setRemoved();

                if (parent == removeItem) {
                    MusicLog.i(TAG, "remove  remove the item " + i);
                } else {
                    MusicLog.i(TAG, "remove  remove a child of the item " + i);
                }
                getAdapter().notifyRawItemChanged(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerImageUser(ImageBuilder.ImageUser user) {
        mDisplayHelper.registerImageUser(user);
    }

    /**
     * Chooses a row's background at bind time. displayAdapterItem is null for headers and footers.
     */
    public interface DisplayItemDecorator {

        void bindItem(DisplayHolder holder, int pos, DisplayAdapterItem displayAdapterItem);

    }

    private int getHeaderDivider(int position, int defaultDivider) {
        // return none divider if it is a blank header
        FixedViewInfo info = getHeaderFixedViewInfo(position);
        if (info.isBlank()) {
            return 0;
        }

        // Non-blank headers let subclasses replace the default.
        return onGetHeaderDivider(position, defaultDivider);
    }

    private int getFooterDivider(int position, int defaultDivider) {
        // return none divider if it is a blank footer
        FixedViewInfo info = getFooterFixedViewInfo(position);
        if (info.isBlank()) {
            return 0;
        }

        // A footer whose item sets hide_footer_divider to 1 gets one of two no-divider
        // backgrounds, chosen by footer_divider_not_reach_edge, and subclasses are not asked.
        if (info.mDisplayItem.uiType.getParamInt("hide_footer_divider") == 1) {
            return info.mDisplayItem.uiType.getParamInt("footer_divider_not_reach_edge") == 1 ?
                    R.drawable.display_list_item_bg_nodivider :
                    R.drawable.display_list_item_no_divider_no_padding;
        }

        return onGetFooterDivider(position, defaultDivider);
    }

    public void setUseThickDivider(boolean use ) {
        setUseThickDivider(use, false);
    }

    public void setUseThickDivider(boolean use, boolean showLastDivider) {
        // Stores both flags and replaces the item decorator, which overrides the grid-line
        // decorator. mUseThickDivider reaches static sub-adapters only through flattening done
        // after this call.
        mUseThickDivider = use;
        mShowThickDividerAtTheEnd = showLastDivider;

        if (mUseThickDivider) {
        //宽divider样式
        setDisplayItemDecorator(new DisplayItemDecorator() {
            @Override
            public void bindItem(DisplayHolder holder, int pos, DisplayAdapterItem adapterItem) {
                int totalNum = getAdapter().getItemCount();

                // Only linear layouts get backgrounds; GridLayoutManager is a subclass of
                // LinearLayoutManager, so grids get them too. Other layout managers leave rows
                // unchanged.
                if (getLayoutManager() instanceof LinearLayoutManager) {

                    if (getAdapter().isHeader(pos)) {
                        int divider = getHeaderDivider(pos, R.drawable.display_list_item_thick_divider);
                        holder.itemView.setBackgroundResource(divider);
                        return;
                    } else if (getAdapter().isFooter(pos)) {
                        int position = getAdapter().getFooterPosition(pos);
                        int divider = getFooterDivider(position, R.drawable.display_list_item_thick_divider);
                        holder.itemView.setBackgroundResource(divider);
                        return;
                    }

                    // 没有尾巴时的最后一个，或者尾巴为空白时尾巴前的最后一个
                    if ((getFooterViewCount() == 0 && (pos == totalNum - 1))
                            || ( getFooterViewCount() != 0 && pos == totalNum - getFooterViewCount() - 1
                                    && getFooterFixedViewInfo(0).isBlank()) ) {
                        // The last item, or the item just before a blank first footer, uses the
                        // item's own divider with 0 as the default, and a plain background colour
                        // when the result is 0. For example, with 6 rows and one blank footer,
                        // position 4 takes this path.
                        int divider = adapterItem.getDividerResourceId(0);
                        if (divider != 0) {
                            holder.itemView.setBackgroundResource(divider);
                        } else {
                            holder.itemView.setBackgroundColor(getContext().getResources().getColor(R.color.display_background_color));
                        }
                        return;
                    }

                    //list item 使用厚divider
                    holder.itemView.setBackgroundResource(
                            adapterItem.getDividerResourceId(
                                    R.drawable.display_list_item_thick_divider));
                }
            }
        });
        } else {
        //无厚度的divider
        setDisplayItemDecorator(new DisplayItemDecorator() {
            @Override
            public void bindItem(DisplayHolder holder, int pos, DisplayAdapterItem adapterItem) {

                if (getLayoutManager() instanceof LinearLayoutManager) {

                    if (getAdapter().isHeader(pos)) {
                        int divider = R.drawable.display_list_item_bg;
                        //header样式，可隐藏divider，divider可以不到边
                        boolean hideDivider = DisplayRecyclerView.this.getDisplayItem().uiType.getParamInt("hide_header_divider") == 1;
                        boolean notReachEdge = DisplayRecyclerView.this.getDisplayItem().uiType.getParamInt("header_divider_not_reach_edge") == 1;
                        if (hideDivider) {
                            divider = notReachEdge ?
                                    R.drawable.display_list_item_bg_nodivider :
                                    R.drawable.display_list_item_no_divider_no_padding;
                        } else if (!notReachEdge) {
                            //divider到边时为nopadding
                            divider = R.drawable.display_list_item_bg_nopadding;
                        }

                        int headerDivider = getHeaderDivider(pos, divider);

                        holder.itemView.setBackgroundResource(headerDivider);
                        return;
                    } else if (pos == getAdapter().getItemCount() - 1
                            && mShowThickDividerAtTheEnd) {
                        // The very last row, even when it is a footer, takes this branch before
                        // the footer check whenever mShowThickDividerAtTheEnd is set.
                        holder.itemView.setBackgroundResource(R.drawable.display_list_item_bg_nodivider);
                        return;
                    } else if (getAdapter().isFooter(pos)) {
                        int position = getAdapter().getFooterPosition(pos);
                        int divider = getFooterDivider(position, R.drawable.display_list_item_bg_nopadding);
                        holder.itemView.setBackgroundResource(divider);
                        return;
                    } else {
                        int divider = R.drawable.display_list_item_bg;
                        int totalNum = getAdapter().getItemCount();
                        // The last item before the footers gets the no-padding background; for
                        // example, with 8 rows and 2 footers, that item is position 5.
                        if (pos == totalNum - getFooterViewCount() - 1) {
                            divider = R.drawable.display_list_item_bg_nopadding;
                        }
                        holder.itemView.setBackgroundResource(adapterItem.getDividerResourceId(
                                divider));
                    }


                }
            }
        });
        }
    }

    @Override
    public void scrollToHeader() {
        // Position 0 is the first header if there is one, and otherwise the first item.
        scrollToPosition(0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Measuring is wrapped in a trace section so that its time shows up in traces.
        MusicTrace.beginTrace(TAG, "onMeasure");
        super.onMeasure(widthSpec, heightSpec);
        MusicTrace.endTrace();
    }

    @Override
    public Lifecycle getLifecycle() {
        // Reports the helper's lifecycle rather than keeping a separate one.
        return mDisplayHelper.getLifecycle();
    }

}
