/*
 * Tab strip view for the display framework. A DisplayItem's children, or its parent's children,
 * become the tabs, each with a title and a tab image id taken from the child's uiType. The
 * IDisplayInternal calls for context, binding, lifecycle, partial updates, state saving and image
 * users are forwarded to one DisplayHelper. The on* hooks are left empty for subclasses to fill.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.view.TabGroup;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

public class TabGroupCard extends TabGroup implements IDisplayInternal {
    /**
     * One helper per card, created with this view. The delegating methods below read the display
     * context, bound item, resumed flag and lifecycle back from it.
     */
    protected final DisplayHelper mDisplayHelper = new DisplayHelper(this);

    public TabGroupCard(Context context) {
        this(context, null);
    }

    public TabGroupCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabGroupCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @CallSuper
    public void onBindItem(DisplayItem item, int position, Bundle extras) {
        // An item without a parent is skipped even if it has children of its own, so tabs are only
        // built for items that sit in a tree.
        if (item == null || item.parent == null) {
            return;
        }
        // Titles and image ids come from the same child list, so index i in both arrays describes
        // the same tab.
        initTabItem(getTitles(item), getResIds(item));
    }

    protected String[] getTitles(DisplayItem item) {
        // A leaf item with no children lists its siblings instead. For example, binding the second
        // of three tabs still yields three titles, taken from item.parent.
        if (item.children == null) {
            item = item.parent;
        }
        String[] titles = new String[item.children.size()];
        for (int i = 0; i < item.children.size(); i++) {
            titles[i] = item.children.get(i).title;
        }
        return titles;
    }

    protected int[] getResIds(DisplayItem item) {
        if (item.children == null) {
            item = item.parent;
        }
        int[] resIds = new int[item.children.size()];
        for (int i = 0; i < item.children.size(); i++) {
            // A child without a uiType keeps the array's default 0 as its image id.
            if (item.children.get(i).uiType != null) {
                resIds[i] = item.children.get(i).uiType.getTabImgId();
            }
        }
        return resIds;
    }

    //IDisplayInternal

    @Override
    public void setDisplayContext(IDisplayContext context) {
        mDisplayHelper.setDisplayContext(context);
    }

    @Override
    public IDisplayContext getDisplayContext() {
        return mDisplayHelper.getDisplayContext();
    }

    @Override
    public void bindItem(DisplayItem item, int position, Bundle extras) {
        mDisplayHelper.bindItem(item, position, extras);
    }

    @Override
    @CallSuper
    public void recycle() {
        // @CallSuper keeps subclass overrides from cutting the helper out of recycle. The same
        // holds for resume, stop and pause below.
        mDisplayHelper.recycle();
    }

    @Override
    @CallSuper
    public void resume() {
        mDisplayHelper.resume();
    }

    @Override
    @CallSuper
    public void stop() {
        mDisplayHelper.stop();
    }

    @Override
    @CallSuper
    public void pause() {
        mDisplayHelper.pause();
    }

    @Override
    public boolean isResumed() {
        return mDisplayHelper.isResumed();
    }

    @Override
    public DisplayItem getDisplayItem() {
        return mDisplayHelper.getDisplayItem();
    }

    /**
     * The on* hooks are empty here so that subclasses can override only the steps they care about.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRecycle() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean onPartialUpdate(DisplayItem item, int position, List<DisplayPayload> payloads) {
        // False: this class applies no partial update of its own.
        return false;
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
    public void onSaveDisplayState(Bundle instanceState) {
    }

    @Override
    public void registerImageUser(ImageBuilder.ImageUser imageUser) {
        mDisplayHelper.registerImageUser(imageUser);
    }

    @Override
    public void saveDisplayState(Bundle instanceState) {
        mDisplayHelper.saveDisplayState(instanceState);
    }

    @Override
    public Lifecycle getLifecycle() {
        return mDisplayHelper.getLifecycle();
    }
}
