/*
 * A deprecated card that embeds a hybrid page in a HybridFragmentLayout container, taking the page
 * URL from the bound item's hybrid data. The public lifecycle, binding, state and removal calls go
 * to a DisplayHelper built around this card. The on* hooks act on the container and its first
 * child through HybridViewCompact, and that first child is the hosted page view.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.DisplayFragment;
import com.miui.player.component.HybridViewCompact;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.HybridData;
import com.miui.player.display.model.MediaData;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.core.HybridFragmentLayout;
import com.xiaomi.music.hybrid.HybridFragment;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

@Deprecated
public class HybridCard extends FrameLayout implements IDisplayInternal {

    /**
     * Holds this card's display context, current item and resume state; every public IDisplay call
     * is forwarded to it.
     */
    private final DisplayHelper mDisplayHelper = new DisplayHelper(this);

    @BindView(R.id.container)
    HybridFragmentLayout mHybridContainer;

    public HybridCard(Context context) {
        this(context, null);
    }

    public HybridCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HybridCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills mHybridContainer from the inflated layout. The field stays null until this runs,
        // so binding an item before inflation finishes would fail.
        ViewInjector.bind(this, this);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle payload) {
        // The previous page is removed first, so rebinding an item without a URL leaves the card
        // empty instead of showing the old page.
        mHybridContainer.removeAllViews();
        MediaData data = item.data;
        // A missing data object, missing hybrid data or missing URL all lead to an empty card.
        HybridData hybridData = data != null ? item.data.toHybridData() : null;
        String url = hybridData == null ? null : hybridData.url;
        if (url == null) {
            return;
        }

        // The display context's fragment must be a DisplayFragment, or this cast throws. Its
        // isFullActivity flag is passed on when the page view is obtained.
        DisplayFragment fragment = (DisplayFragment) mDisplayHelper.getDisplayContext().getFragment();
        View view = HybridViewCompact.obtain(LayoutInflater.from(getContext()), mHybridContainer, Uri.parse(url), fragment.isFullActivity());
        mHybridContainer.addView(view);
        // Registers the new view with the fragment under its URL.
        HybridViewCompact.register(fragment, view, url);
    }

    @Override
    public void recycle() {
        mDisplayHelper.recycle();
    }

    @Override
    public void onRecycle() {
        mHybridContainer.onRecycleView();
        View view = mHybridContainer.getChildAt(0);
        HybridFragment fragment = (HybridFragment) getDisplayContext().getFragment();
        if(view != null && fragment != null){
            HybridViewCompact.destroy(fragment, view);
        }
    }

    @Override
    public void resume() {
        mDisplayHelper.resume();
    }

    @Override
    public void onResume() {
        mHybridContainer.onResume();
        View view = mHybridContainer.getChildAt(0);
        if(view != null){
            HybridViewCompact.resume(view);
        }
    }

    @Override
    public void pause() {
        mDisplayHelper.pause();
    }

    @Override
    public void onPause() {
        View view = mHybridContainer.getChildAt(0);
        if(view != null){
            HybridViewCompact.pause(view);
        }
        mHybridContainer.onPause();
    }

    @Override
    public void stop() {
        mDisplayHelper.stop();
    }

    @Override
    public void onStop() {

    }

    @Override
    public void setDisplayContext(IDisplayContext displayContext) {
        mDisplayHelper.setDisplayContext(displayContext);
    }

    @Override
    public IDisplayContext getDisplayContext() {
        return mDisplayHelper.getDisplayContext();
    }

    @Override
    public void bindItem(DisplayItem item, int position, Bundle payload) {
        mDisplayHelper.bindItem(item, position, payload);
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
    public boolean partialUpdate(DisplayItem item, int position, List<DisplayPayload> payloads) {
        return mDisplayHelper.partialUpdate(item, position, payloads);
    }

    @Override
    public boolean onPartialUpdate(DisplayItem item, int position, List<DisplayPayload> payloads) {
        return false;
    }

    @Override
    public final void saveDisplayState(Bundle state) {
        mDisplayHelper.saveDisplayState(state);
    }

    @Override
    public void onSaveDisplayState(Bundle state) {
    }

    @Override
    public boolean remove() {
        return mDisplayHelper.remove();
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
