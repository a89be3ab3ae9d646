/*
 * Page configuration that builds its page from one DisplayItem: DisplayFactory creates a display
 * of the item's UI type, which is bound, resumed if the hosting helper is resumed, and optionally
 * wrapped by a decorator. mPageDisplay keeps the unwrapped display, so destroyView and
 * saveHierarchyState still reach it when the decorator returns a different view.
 */
package com.miui.player.display.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.util.Decorator;
import com.miui.player.view.core.PageConfig;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;

/**
 * {@link PageConfig} 的实现，按 DisplayItem 创建并绑定页面视图。
 */
public class DisplayPageConfig extends PageConfig {
    private static final String TAG = "DisplayPageConfig";
    private final DisplayItem mDisplayItem;
    private final DisplayHelper mDisplayHelper;
    private final int mPosition;
    private final Decorator<View> mDecorator;
    /**
     * The display created by the latest obtainView, or null after destroyView.
     */
    private IDisplay mPageDisplay;

    public DisplayPageConfig(DisplayItem displayItem, int position, DisplayHelper displayHelper) {
        mDisplayItem = displayItem;
        mPosition = position;
        mDisplayHelper = displayHelper;
        // No decorator, so obtainView returns the display view itself.
        mDecorator = null;
    }

    public DisplayPageConfig(DisplayItem displayItem, int position, DisplayHelper displayHelper,
                             Decorator<View> decorator) {
        mDisplayItem = displayItem;
        mPosition = position;
        mDisplayHelper = displayHelper;
        mDecorator = decorator;
    }

    @Override
    protected View obtainView(ViewGroup parent, Bundle savedState) {
        MusicTrace.beginTrace(TAG, "obtainView");
        // The view type comes from the item's uiType id; the new view shares the hosting helper's
        // display context.
        View view = DisplayFactory.create(
                LayoutInflater.from(parent.getContext()), parent, mDisplayItem.uiType.getTypeId(),
                mDisplayHelper.getDisplayContext());

        // The factory's view must implement IDisplay, or this cast throws.
        IDisplay pageView = (IDisplay) view;
        mPageDisplay = pageView;
        pageView.bindItem(mDisplayItem, mPosition, savedState);

        // Pages created while the host is already resumed will not get a later resume call, so
        // they are resumed here.
        if (mDisplayHelper.isResumed()) {
            pageView.resume();
        }

        if (mDecorator != null) {
            view = mDecorator.decorate(view);
        }
        MusicTrace.endTrace();
        return view;
    }

    @Override
    protected void destroyView(View view, ViewGroup parent) {
        // A decorated view is not an IDisplay itself, so the remembered display is recycled
        // instead.
        if (view instanceof IDisplay) {
            ((IDisplay) view).recycle();
        } else if (mPageDisplay != null) {
            mPageDisplay.recycle();
        }
        mPageDisplay = null;
    }

    @Override
    public final Bundle saveHierarchyState() {
        if (mView == null) {
            MusicLog.d(TAG, "saveHierarchyState mView is null");
            return null;
        }

        // Saving is enabled only for this call and disabled again afterwards.
        mView.setSaveEnabled(true);
        Bundle pageState = new Bundle();
        IDisplay display = mView instanceof IDisplay ? (IDisplay) mView : mPageDisplay;
        display.saveDisplayState(pageState);
        mView.setSaveEnabled(false);
        return pageState;
    }

    /**
     * Empty: saved state is applied in obtainView, which passes savedState on to bindItem.
     */
    @Override
    public final void restoreHierarchyState(Bundle pageState) {
    }
}
