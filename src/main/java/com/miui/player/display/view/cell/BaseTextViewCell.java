/*
 * A TextView that takes part in the display framework by forwarding every IDisplayInternal call to
 * a DisplayHelper built around itself. The outer calls (bindItem, recycle, resume, pause, stop,
 * partialUpdate and saveDisplayState) go to the helper. The matching on* methods are empty hooks
 * for subclasses, and onPartialUpdate returns false. The helper holds the display context, bound
 * item, resumed state, image users and lifecycle, so this class has no other fields.
 */
package com.miui.player.display.view.cell;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.DisplayHelper;
import com.miui.player.display.view.DisplayPayload;
import com.miui.player.display.view.IDisplayContext;
import com.miui.player.display.view.IDisplayInternal;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

public class BaseTextViewCell extends TextView implements IDisplayInternal {
    /**
     * The helper is created with this view and owns all of its display state.
     */
    private final DisplayHelper mDH = new DisplayHelper(this);

    public BaseTextViewCell(Context context) {
        this(context, null);
    }

    public BaseTextViewCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseTextViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDisplayContext(IDisplayContext displayContext) {
        mDH.setDisplayContext(displayContext);
    }

    @Override
    public IDisplayContext getDisplayContext() {
        return mDH.getDisplayContext();
    }

    @Override
    public void bindItem(DisplayItem item, int position, Bundle cookie) {
        mDH.bindItem(item, position, cookie);
    }

    /**
     * An empty hook that subclasses override to render the bound item.
     */
    @Override
    public void onBindItem(DisplayItem item, int position, Bundle cookie) {

    }

    @Override
    public void recycle() {
        mDH.recycle();
    }

    @Override
    public void onRecycle() {

    }

    @Override
    public void resume() {
        mDH.resume();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void pause() {
        mDH.pause();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void stop() {
        mDH.stop();
    }

    @Override
    public void onStop() {

    }

    @Override
    public DisplayItem getDisplayItem() {
        return mDH.getDisplayItem();
    }

    @Override
    public boolean partialUpdate(DisplayItem item, int position, List<DisplayPayload> payloads) {
        return mDH.partialUpdate(item, position, payloads);
    }

    /**
     * Returns false by default, and subclasses override it to handle payloads.
     */
    @Override
    public boolean onPartialUpdate(DisplayItem data, int position, List<DisplayPayload> payloads) {
        return false;
    }

    @Override
    public boolean remove() {
        return mDH.remove();
    }

    @Override
    public boolean isResumed() {
        return mDH.isResumed();
    }

    /**
     * Final so that subclasses cannot bypass the helper, and they add their own state through
     * onSaveDisplayState.
     */
    @Override
    public final void saveDisplayState(Bundle outState) {
        mDH.saveDisplayState(outState);
    }

    @Override
    public void onSaveDisplayState(Bundle outState) {

    }

    @Override
    public void registerImageUser(ImageBuilder.ImageUser imageUser) {
        mDH.registerImageUser(imageUser);
    }

    @Override
    public Lifecycle getLifecycle() {
        // The lifecycle comes from the helper, not from the view.
        return mDH.getLifecycle();
    }
}
