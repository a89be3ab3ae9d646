/*
 * Binds a display item to a text cell. The item's title becomes the text, and color parameters in
 * the item's uiType become a rounded GradientDrawable background. When pressed-state colors are
 * also present, that background is wrapped in a StateListDrawable. onBindItem decides which pair
 * of uiType keys to pass to createDrawable, which turns one fill/border key pair into a drawable.
 * After styling, the cell registers itself on the display context's event bus for "click" events
 * with the item's subscription.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.AttributeSet;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.util.Utils;

public class ColorfulTextCell extends BaseTextViewCell {
    public ColorfulTextCell(Context context) {
        this(context, null);
    }

    public ColorfulTextCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorfulTextCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        String text = null;
        if (item != null) {
            text = item.title;
        }
        setText(text);

        Drawable normalDrawable = null;
        // Either the fill key or the border key is enough to build a background. With neither,
        // setBackground is not called, so whatever background the view already has stays in place.
        if (item.uiType.containsParam("text_background_color") || item.uiType.containsParam("text_background_border_color")) {
            normalDrawable = createDrawable(item, "text_background_color", "text_background_border_color");
        }

        // if normal drawable is null, pressed drawable must be null too
        if (normalDrawable != null) {
            // A pressed look needs both a normal drawable and at least one pressed key. With only
            // normal keys, the plain rounded drawable is used for every state.
            if (item.uiType.containsParam("text_background_color_pressed") || item.uiType.containsParam("text_background_border_color_pressed")) {
                Drawable pressedDrawable = createDrawable(item, "text_background_color_pressed", "text_background_border_color_pressed");
                StateListDrawable drawable = new StateListDrawable();
                // The pressed entry must be added first because StateListDrawable uses the first
                // state set that matches. The empty set added next matches every state, so adding
                // it first would hide the pressed drawable.
                drawable.addState(new int[]{
                        android.R.attr.state_pressed
                }, pressedDrawable);
                drawable.addState(new int[]{}, normalDrawable);
                setBackground(drawable);
            } else {
                setBackground(normalDrawable);
            }
        }

        // Registration runs on every bind, so the click is tied to the subscription of the item
        // currently shown.
        getDisplayContext().getEventBus().register("click", this, item.subscription);
    }

    private Drawable createDrawable(DisplayItem item, String backgroundColorKey, String backgroundBorderColorKey) {
        int backgroundColor = item.uiType.getParamColor(backgroundColorKey);
        int backgroundBorderColor = item.uiType.getParamColor(backgroundBorderColorKey);
        GradientDrawable drawable = new GradientDrawable();
        // A border color of 0 means no stroke is drawn; the fill color is applied either way.
        if (backgroundBorderColor != 0) {
            // The stroke width of 1 is passed as raw pixels, not converted from dip like the
            // corner radius.
            drawable.setStroke(1, backgroundBorderColor);
        }
        drawable.setColor(backgroundColor);
        int cornerRadius = item.uiType.getParamInt("corner_radius");
        // A corner_radius of 0 selects the roundrect_corner_radii dimension resource. Any other
        // value goes through Utils.dip2px before being set.
        if (cornerRadius == 0) {
            cornerRadius = getResources().getDimensionPixelSize(R.dimen.roundrect_corner_radii);
        } else {
            cornerRadius = Utils.dip2px(getContext(), cornerRadius);
        }
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
}
