/*
 * Abstract LinearLayout base for display cards that also controls its own drawing. The constructor
 * reads a corner radius and an optional mask drawable from the Display styleable and builds a
 * chain: a RoundRectClipper around the plain LinearLayout draw, wrapped in a MaskDrawer when a
 * mask is given. draw() goes through that chain. Binding and lifecycle calls forward to a
 * DisplayHelper, while on* methods are empty hooks, and onBindItem fills the optional title and
 * subtitle.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.toolbox.Drawer;
import com.miui.player.view.toolbox.MaskDrawer;
import com.miui.player.view.toolbox.RoundRectClipper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

public abstract class BaseLinearLayoutCard extends LinearLayout implements IDisplayInternal{
    protected final DisplayHelper mDisplayHelper;

    @BindView(R.id.title)
    protected TextView mTitle;
    @BindView(R.id.subtitle)
    protected TextView mSubTitle;

    /**
     * Outermost drawer of the chain; every frame goes through it.
     */
    private Drawer mDrawer;

    public BaseLinearLayoutCard(Context context) {
        this(context, null);
    }

    public BaseLinearLayoutCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseLinearLayoutCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Display);
        // index 2 of the Display styleable: corner radius
        final float cornerRadius = a.getDimensionPixelSize(2, 0);

        // The inner drawer calls LinearLayout's draw directly; calling this.draw would loop back
        // into mDrawer without end.
        mDrawer = new RoundRectClipper(new Drawer() {
            @Override
            public void draw(Canvas canvas) {
                BaseLinearLayoutCard.super.draw(canvas);
            }
        }, cornerRadius);

        // index 3 of the Display styleable: mask drawable
        Drawable maskDrawable = a.getDrawable(3);
        // The mask wraps the clipper, so it sits outermost in the chain; with no mask only the
        // clipper is used.
        if (maskDrawable != null) {
            mDrawer = new MaskDrawer(mDrawer, maskDrawable);
        }

        // The TypedArray is recycled only after both reads, since it must not be read once
        // recycled.
        a.recycle();

        // Helper is created last; the delegating methods below depend on it.
        mDisplayHelper = new DisplayHelper(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Injection needs the inflated children, so title and subtitle stay null before this
        // point.
        ViewInjector.bind(this, this);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bypasses LinearLayout's own draw entirely; the clipper's inner drawer is the only place
        // super.draw runs.
        mDrawer.draw(canvas);
    }

    @Override
    public final void setDisplayContext(IDisplayContext context) {
        mDisplayHelper.setDisplayContext(context);
    }

    @Override
    public final IDisplayContext getDisplayContext() {
        return mDisplayHelper.getDisplayContext();
    }

    @Override
    public final void bindItem(DisplayItem item, int position, Bundle savedInstanceState) {
        mDisplayHelper.bindItem(item, position, savedInstanceState);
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

    /**
     * Not final, unlike resume and pause; overrides must call super to reach the helper.
     */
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
    public void onBindItem(DisplayItem item, int position, Bundle state) {
        boolean useHtmlTag = false;
        if (item.uiType != null) {
            // A null uiType leaves HTML off; only a param value of exactly 1 enables it.
            useHtmlTag = item.uiType.getParamInt("html_tag_in_title") == 1;
        }

        if (mTitle != null) {
            // Null or empty text skips Html.fromHtml. Example: title "<b>A</b>" with the flag set
            // shows bold A, and with the flag off shows the raw tags.
            if (TextUtils.isEmpty(item.title) || !useHtmlTag) {
                mTitle.setText(item.title);
            } else {
                mTitle.setText(Html.fromHtml(item.title));
            }
        }

        if (mSubTitle != null) {
            if (TextUtils.isEmpty(item.subtitle) || !useHtmlTag) {
                mSubTitle.setText(item.subtitle);
            } else {
                mSubTitle.setText(Html.fromHtml(item.subtitle));
            }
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
     * Empty hooks for subclasses to override.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {
    }

    @Override
    public void onSaveDisplayState(Bundle state) {

    }

    @Override
    public void onRecycle() {

    }

    @Override
    public boolean onPartialUpdate(DisplayItem item, int position, List<DisplayPayload> payloads) {
        // By default no payload is applied; subclasses override to apply them in place.
        return false;
    }
}
