/*
 * A ConstraintLayout display that draws itself through a chain of Drawers: a rounded-rect clipper
 * around the normal draw, optionally wrapped by a mask drawable, both read from Display styleable
 * attributes. Every IDisplay call is delegated to a DisplayHelper. onBindItem fills the optional
 * title and subtitle views, and the remaining hooks are empty or decline, for subclasses to
 * override.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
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

public class BaseConstraintLayout extends ConstraintLayout implements IDisplayInternal {
    @BindView(R.id.title)
    protected TextView mTitle;
    @BindView(R.id.subtitle)
    protected TextView mSubTitle;

    private Drawer mDrawer;
    protected final DisplayHelper mDisplayHelper;

    public BaseConstraintLayout(Context context) {
        this(context, null);
    }

    public BaseConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Display);
        // The radius defaults to 0 when the attribute is absent.
        float radius = a.getDimensionPixelSize(2, 0);
        // The inner drawer calls super.draw, so the clip wraps the real ConstraintLayout drawing
        // instead of recursing into the overridden draw.
        mDrawer = new RoundRectClipper(new Drawer() {
            @Override
            public void draw(Canvas canvas) {
                BaseConstraintLayout.super.draw(canvas);
            }
        }, radius);
        // When a mask drawable is set, the mask wraps the clipper and so draws outside it.
        Drawable drawable = a.getDrawable(3);
        if (drawable != null) {
            mDrawer = new MaskDrawer(mDrawer, drawable);
        }
        a.recycle();
        // The helper is final and built last, after the TypedArray is recycled.
        mDisplayHelper = new DisplayHelper(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds title and subtitle after inflation; until this runs both are null.
        ViewInjector.bind(this, this);
    }

    @Override
    public void draw(Canvas canvas) {
        // All drawing goes through the drawer chain built in the constructor.
        mDrawer.draw(canvas);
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
    public void bindItem(DisplayItem displayItem,
                         int position,
                         Bundle savedInstanceState) {
        mDisplayHelper.bindItem(displayItem, position, savedInstanceState);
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
    public void stop() {
        mDisplayHelper.stop();
    }

    @Override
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

    @Override
    public boolean partialUpdate(DisplayItem displayItem,
                                 int position,
                                 List<DisplayPayload> payloadList) {
        return mDisplayHelper.partialUpdate(displayItem, position, payloadList);
    }

    @Override
    public boolean remove() {
        return mDisplayHelper.remove();
    }

    @Override
    public void registerImageUser(ImageBuilder.ImageUser user) {
        mDisplayHelper.registerImageUser(user);
    }

    @Override
    public void saveDisplayState(Bundle out) {
        mDisplayHelper.saveDisplayState(out);
    }

    @Override
    public Lifecycle getLifecycle() {
        return mDisplayHelper.getLifecycle();
    }

    @Override
    public void onBindItem(DisplayItem displayItem,
                           int position,
                           Bundle savedInstanceState) {
        boolean htmlTitle = false;
        // HTML is parsed only when the uiType parameter html_tag_in_title is 1; a null uiType
        // means plain text.
        if (displayItem.uiType != null &&
                displayItem.uiType.getParamInt("html_tag_in_title") == 1) {
            htmlTitle = true;
        }
        if (mTitle != null) {
            // An empty or null title is set as plain text even when the HTML flag is on, so
            // Html.fromHtml only ever gets non-empty text.
            if (!TextUtils.isEmpty(displayItem.title) && htmlTitle) {
                mTitle.setText(Html.fromHtml(displayItem.title));
            } else {
                mTitle.setText(displayItem.title);
            }
        }
        if (mSubTitle != null) {
            if (!TextUtils.isEmpty(displayItem.subtitle) && htmlTitle) {
                mSubTitle.setText(Html.fromHtml(displayItem.subtitle));
            } else {
                mSubTitle.setText(displayItem.subtitle);
            }
        }
    }

    @Override
    public boolean onPartialUpdate(DisplayItem displayItem,
                                   int position,
                                   List<DisplayPayload> payloads) {
        // Declines every partial update.
        return false;
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public void onSaveDisplayState(Bundle out) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }
}
