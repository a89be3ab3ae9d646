/*
 * A scrolling header card that binds a DisplayItem by building a decor view from the item's first
 * header and a detail view from its first child, both created through DisplayFactory with this
 * card's display context. onBindItem drives the build: the decor goes in through setDecor, which
 * recycles any decor it replaces, and the detail is added as a child. Scrolling reaches the detail
 * through dispatchScrollToChild, which shifts it vertically. The on* lifecycle hooks forward to
 * both built views, while the public IDisplay methods delegate to the DisplayHelper made in the
 * constructor.
 */
package com.miui.player.view.core;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.DisplayFactory;
import com.miui.player.display.view.DisplayHelper;
import com.miui.player.display.view.DisplayPayload;
import com.miui.player.display.view.IDisplay;
import com.miui.player.display.view.IDisplayContext;
import com.miui.player.display.view.IDisplayInternal;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

public class ScrollHeaderCard extends ScrollHeaderLayout implements IDisplayInternal {

    private static final String TAG = "ScrollHeaderCard";
    private View mDecorView;

    private View mDetailView;

    private DisplayItem mDisplayItem;

    /**
     * Holds the display context and lifecycle state for this card. buildDecor and buildDetail read
     * the context through it when creating child views.
     */
    protected final DisplayHelper mDisplayHelper;

    public ScrollHeaderCard(Context context) {
        this(context, null);
    }

    public ScrollHeaderCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollHeaderCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Assigned only after super returns, so any override reached from the superclass
        // constructor would still see this field unset.
        mDisplayHelper = new DisplayHelper(this);
    }

    @Override
    protected View getDetailView() {
        return mDetailView;
    }

    /**
     * The detail view is translated by the scroll amount rather than scrolled itself. This needs
     * mDetailView to have been built by onBindItem first.
     */
    @Override
    protected void dispatchScrollToChild(int scrollY) {
        mDetailView.setTranslationY(scrollY);
    }

    @Override
    public boolean onPartialUpdate(DisplayItem item, int position, List<DisplayPayload> payloads) {
        return false;
    }

    @Override
    public void onSaveDisplayState(Bundle outState) {

    }

    @Override
    public void onBindItem(DisplayItem displayItem, int group, Bundle savedInstanceState) {
        mDisplayItem = displayItem;
        // A null item stops binding after clearing mDisplayItem, and views built by an earlier
        // bind stay in place.
        if (mDisplayItem == null) return;
        if (mDisplayItem.hasHeader()) {
            // Only the first header is turned into a decor; any further headers are ignored.
            mDecorView = buildDecor(mDisplayItem.headers.get(0));
            setDecor(mDecorView);
        }
        if (mDisplayItem.children != null && mDisplayItem.children.size() != 0) {
            // Only the first child is displayed, and only when the children list is non-null and
            // non-empty.
            mDetailView = buildDetail();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // In a horizontal layout, width 0 with weight 1 makes the detail take whatever width
            // the decor leaves over, instead of the full parent width.
            if (getOrientation() == LinearLayout.HORIZONTAL) {
                layoutParams.width = 0;
                layoutParams.weight = 1;
            }
            addView(mDetailView, layoutParams);
        }
    }

    protected View buildDecor(DisplayItem item) {
        View view = DisplayFactory.create(LayoutInflater.from(getContext()), this,
                item.uiType.getTypeId(), getDisplayContext());
        ((IDisplay)view).bindItem(item, 0, null);
        // Scrolling depends on the card's own ui type, not the header's. A can_scroll value of 1
        // enables it, and any other value disables it.
        enableScroll(mDisplayItem.uiType.getParamInt("can_scroll") == 1);
        // A decor that implements OnScrollListener receives this layout's scroll callbacks, so the
        // header can react as the detail moves.
        if (view instanceof OnScrollListener) {
            addOnScrollListener((OnScrollListener) view);
        }
        return view;
    }

    protected View buildDetail() {
        final DisplayItem item = mDisplayItem.children.get(0);
        View view = DisplayFactory.create(LayoutInflater.from(getContext()), this,
                item.uiType.getTypeId(), getDisplayContext());
        // The casts assume the factory gave the view LinearLayout.LayoutParams. The weight is set
        // here and again on the params built in onBindItem.
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            ((LinearLayout.LayoutParams)view.getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams)view.getLayoutParams()).width = 0;
        }
        ((IDisplay) view).bindItem(item, 0, null);
        return view;
    }

    @Override
    public void setDecor(View decor) {
        MusicTrace.beginTrace(TAG, "setDecor");
        // Setting the current decor again returns early, so the decor still in use is not
        // recycled. The trace is ended on this path too.
        if (decor == getDecor()) {
            MusicTrace.endTrace();
            return;
        }
        View oldDecor = getDecor();
        // The old decor is recycled only after the superclass has swapped in the new one.
        super.setDecor(decor);
        if (oldDecor != null) {
            ((IDisplay)oldDecor).recycle();
        }
        MusicTrace.endTrace();
    }

    @Override
    public void onRecycle() {
        // The instanceof checks also skip views that were never built, because a bind without
        // headers or children leaves the field null.
        if (mDetailView instanceof IDisplay) {
            ((IDisplay) mDetailView).recycle();
        }
        if (mDecorView instanceof IDisplay) {
            ((IDisplay) mDecorView).recycle();
        }
    }

    @Override
    public void onResume() {
        if (mDetailView instanceof IDisplay) {
            ((IDisplay) mDetailView).resume();
        }
        if (mDecorView instanceof IDisplay) {
            ((IDisplay) mDecorView).resume();
        }
    }

    @Override
    public void onPause() {
        if (mDetailView instanceof IDisplay) {
            ((IDisplay) mDetailView).pause();
        }
        if (mDecorView instanceof IDisplay) {
            ((IDisplay) mDecorView).pause();
        }
    }

    @Override
    public void onStop() {
        if (mDetailView instanceof IDisplay) {
            ((IDisplay) mDetailView).stop();
        }
        if (mDecorView instanceof IDisplay) {
            ((IDisplay) mDecorView).stop();
        }
    }

    @Override
    public void setDisplayContext(IDisplayContext context) {
        mDisplayHelper.setDisplayContext(context);
    }

    @Override
    public IDisplayContext getDisplayContext() {
        return mDisplayHelper.getDisplayContext();
    }

    @Override
    public void recycle() {
        mDisplayHelper.recycle();
    }

    @Override
    public void resume() {
        mDisplayHelper.resume();
    }

    @Override
    public void pause() {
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
    public void bindItem(DisplayItem item, int group, Bundle savedInstanceState) {
        mDisplayHelper.bindItem(item, group, savedInstanceState);
    }

    @Override
    public DisplayItem getDisplayItem() {
        return mDisplayHelper.getDisplayItem();
    }

    @Override
    public boolean partialUpdate(DisplayItem item, int position, List<DisplayPayload> payloads) {
        return mDisplayHelper.partialUpdate(item, position, payloads);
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
    public void registerImageUser(ImageBuilder.ImageUser imageUser) {
        mDisplayHelper.registerImageUser(imageUser);
    }

    @Override
    public Lifecycle getLifecycle() {
        return mDisplayHelper.getLifecycle();
    }
}
