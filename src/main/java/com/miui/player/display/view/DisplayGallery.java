/*
 * A horizontal RecyclerView that is itself a display and shows each child of its bound DisplayItem
 * as a nested display. The public IDisplay methods delegate to mDisplayHelper. The on* hooks do
 * the gallery's own work: onBindItem installs a new adapter and spacing decoration, and onResume,
 * onPause and onStop fan out to mActiveChildren. That list holds holders that are bound and not
 * yet recycled: DisplayAdapter adds them on bind and the recycler listener removes them. Public
 * setters for adapter, pool, cache extension and recycler listener throw, so only the internals
 * set here are used.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.util.Configuration;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.ArrayList;
import java.util.List;

public class DisplayGallery extends RecyclerView implements IDisplayInternal {

    private static final String TAG = "DisplayGallery";
    /**
     * Each holder appears at most once, because onBindViewHolder checks contains before adding.
     */
    private List<DisplayHolder> mActiveChildren = new ArrayList<DisplayHolder>();
    /**
     * Kept so a rebind can remove the previous decoration instead of stacking offsets.
     */
    private RecyclerView.ItemDecoration mItemDecoration = null;

    final protected DisplayHelper mDisplayHelper = new DisplayHelper(this);

    public DisplayGallery(Context context) {
        this(context, null);
    }

    public DisplayGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayGallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Calls super directly because this class's own setRecyclerListener throws.
        super.setRecyclerListener(new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder viewHolder) {
                DisplayHolder holder = (DisplayHolder) viewHolder;
                IDisplayInternal display = holder.getDisplayInternal();
                // An untracked holder is only logged; cleanup continues.
                if (!mActiveChildren.remove(holder)) {
                    MusicLog.e(TAG, "onViewRecycled  failed to remove from mActiveChildren");
                }
                // Pauses and stops before recycle, the same order used when a holder is rebound.
                if (display.isResumed()) {
                    display.pause();
                    display.stop();
                }
                display.recycle();
            }
        });
        // Nested scrolling is disabled, and children are laid out horizontally with a
        // LinearLayoutManager.
        setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
    }

    @Override
    public DisplayAdapter getAdapter() {
        return (DisplayAdapter)super.getAdapter();
    }

    /**
     * The adapter shares this gallery's current display context.
     */
    protected Adapter<DisplayHolder> createAdapter(DisplayItem item) {
        return new DisplayAdapter(getContext(), item, getDisplayContext());
    }

    /**
     * The only route to RecyclerView.setAdapter, since the public override throws.
     */
    protected void internalSetAdapter(Adapter<DisplayHolder> adapter) {
        super.setAdapter(adapter);
    }

    /**
     * Each of these four overrides throws, so pool, cache, adapter and recycler listener stay as
     * set in init and onBindItem.
     */
    @Override
    public void setRecycledViewPool(RecycledViewPool pool) {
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

    /** Need to override following functions */
    @Override
    final public void setDisplayContext(IDisplayContext displayContext) {
        mDisplayHelper.setDisplayContext(displayContext);
    }

    @Override
    final public IDisplayContext getDisplayContext() {
        return mDisplayHelper.getDisplayContext();
    }

    @Override
    final public void bindItem(DisplayItem displayItem, int pos, Bundle extra) {
        // Passes null as extra, so the bundle given here never reaches the helper.
        mDisplayHelper.bindItem(displayItem, pos, null);
    }

    @Override
    final public void recycle() {
        mDisplayHelper.recycle();
    }

    @Override
    final public void resume() {
        mDisplayHelper.resume();
    }

    @Override
    final public void pause() {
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
        return mDisplayHelper.getDisplayItem();
    }

    @Override
    public boolean partialUpdate(DisplayItem displayItem, int pos, List<DisplayPayload> payLoads) {
        return mDisplayHelper.partialUpdate(displayItem, pos, payLoads);
    }

    @Override
    public boolean remove() {
        return mDisplayHelper.remove();
    }

    @Override
    final public void saveDisplayState(Bundle outState) {
        mDisplayHelper.saveDisplayState(outState);
    }

    @Override
    public boolean onPartialUpdate(DisplayItem displayItem, int pos, List<DisplayPayload> payLoads) {
        return false;
    }

    @Override
    public void onSaveDisplayState(Bundle outState) {
    }

    @Override
    public void onBindItem(DisplayItem displayItem, int pos, Bundle extra) {
        // Each bind builds a new adapter over the new item's children.
        internalSetAdapter(createAdapter(displayItem));

        if(mItemDecoration != null) {
            removeItemDecoration(mItemDecoration);
        }
        Context context = ApplicationHelper.instance().getContext();
        // A value of 0 falls back to R.dimen.horizontal_gap, so a configured 12 is used as is but
        // 0 becomes the resource size.
        int horizontalSpace = displayItem.uiType.getParamInt("grid_item_space");
        if (horizontalSpace == 0) {
            horizontalSpace = context
                    .getResources().getDimensionPixelSize(R.dimen.horizontal_gap);
        }
        // display_padding becomes the bottom offset under every item.
        mItemDecoration = new SpaceItemDecoration(horizontalSpace,context.getResources()
                .getDimensionPixelSize(R.dimen.display_padding));
        addItemDecoration(mItemDecoration);
    }

    @Override
    public void onRecycle() {
        // Stops any scroll in progress, then drops the adapter.
        stopScroll();
        internalSetAdapter(null);
    }

    @Override
    public void onResume() {
        // Only bound, unrecycled children are resumed; the same list drives onPause and onStop.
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
    public void registerImageUser(ImageBuilder.ImageUser imageUser) {
        mDisplayHelper.registerImageUser(imageUser);
    }

    @Override
    public Lifecycle getLifecycle() {
        return mDisplayHelper.getLifecycle();
    }

    /**
     * The item view must implement IDisplayInternal, since getDisplayInternal casts it.
     */
    public static class DisplayHolder extends RecyclerView.ViewHolder {
        private int mUIType;
        public DisplayHolder(View itemView, int uiType) {
            super(itemView);
            mUIType = uiType;
        }

        public IDisplayInternal getDisplayInternal() {
            return (IDisplayInternal) itemView;
        }

        public int getUIType() {
            return mUIType;
        }
    }

    /**
     * An inner class, so it reaches the gallery's mActiveChildren and mDisplayHelper.
     */
    public final class DisplayAdapter extends RecyclerView.Adapter<DisplayHolder> {
        private final LayoutInflater mInflater;
        private DisplayItem mRawItems;
        private final IDisplayContext mDisplayContext;

        public DisplayAdapter(Context context, DisplayItem rawItems, IDisplayContext displayContext) {
            mInflater = LayoutInflater.from(context);
            mRawItems = rawItems;
            mDisplayContext = displayContext;
        }

        public void setDisplayItem(DisplayItem item){
            mRawItems = item;
        }

        @Override
        public DisplayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the child's UI type id from getItemViewType, so DisplayFactory inflates
            // that type with the adapter's context.
            DisplayHolder holder = new DisplayHolder(
                    DisplayFactory.create(mInflater, parent, viewType, mDisplayContext), viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(DisplayHolder holder, int position) {
            IDisplayInternal display = holder.getDisplayInternal();
            // getDisplayContext here is the gallery's own. A child whose context differs is
            // re-pointed to it, while IImageLoaderRoot children keep their wrapped context.
            if(!(display instanceof IImageLoaderRoot) && display.getDisplayContext() != getDisplayContext()){
                DisplayFactory.setDisplayContext((View) display, getDisplayContext());
            }
            // A holder being rebound is paused and stopped first; a new holder starts being
            // tracked.
            if (mActiveChildren.contains(holder)) {
                if (display.isResumed()) {
                    display.pause();
                    display.stop();
                }
            } else {
                mActiveChildren.add(holder);
            }
            display.bindItem(mRawItems.children.get(position), position, null);
            // A child is resumed only when the gallery itself is resumed.
            if(mDisplayHelper.isResumed()){
                display.resume();
            }
        }

        @Override
        public int getItemCount() {
            // Positions index mRawItems.children directly, so the count must match that list.
            return mRawItems.children.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mRawItems.children.get(position).uiType.getTypeId();
        }

    }

    /**
     * Adds spacing between gallery items. The first adapter position gets no leading gap, and
     * every other item gets mHorizontalSpace on its leading side. Every item gets mVerticalSpace
     * below it.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int mHorizontalSpace;
        private final int mVerticalSpace;

        public SpaceItemDecoration(int horizontalSpace, int verticalSpace) {
            mHorizontalSpace = horizontalSpace;
            mVerticalSpace = verticalSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Example with space 10 in left-to-right layout: item 0 gets left 0 and item 1 gets
            // left 10. In right-to-left layout the right edge is set instead. A view with no
            // adapter position, which is -1, is treated as a later item.
            if (parent.getChildAdapterPosition(view) == 0) {
                if (Configuration.isSupportRTL()) {
                    outRect.right = 0;
                } else {
                    outRect.left = 0;
                }
            } else if (Configuration.isSupportRTL()) {
                outRect.right = mHorizontalSpace;
            } else {
                outRect.left = mHorizontalSpace;
            }
            outRect.bottom = mVerticalSpace;
        }
    }
}
