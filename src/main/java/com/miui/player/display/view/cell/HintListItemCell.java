/*
 * Styles a hint row from the item's UI parameters: a background colour or a default drawable, and
 * a title colour or the search-hint colour. An optional delete button hides the row when tapped.
 * The cell also registers for "click" events on the item's subscription.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;

public class HintListItemCell extends BaseLinearLayoutCard {

    @BindView(R.id.hint_delete)
    protected ImageView mHintDelete;

    public HintListItemCell(Context context) {
        this(context, null);
    }

    public HintListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);

        String backgroundColor = item.uiType.getParamString("text_background_color");
        // An empty or missing parameter falls back to a drawable background. A non-empty value
        // must be a colour string that Color.parseColor accepts.
        if (!TextUtils.isEmpty(backgroundColor)) {
            setBackgroundColor(Color.parseColor(backgroundColor));
        } else {
            setBackgroundResource(R.drawable.display_list_item_bg_nopadding);
        }

        String textColor = item.uiType.getParamString("text_color");
        if (!TextUtils.isEmpty(textColor)) {
            int color = Color.parseColor(textColor);
            mTitle.setTextColor(color);
        } else {
            mTitle.setTextColor(getResources().getColor(R.color.search_hint));
        }

        // Only the value 1 shows the delete button; any other value hides it.
        boolean showDelete = item.uiType.getParamInt("show_delete") == 1;
        // A reused cell may have been hidden by an earlier delete tap, so every bind makes it
        // visible again.
        setVisibility(VISIBLE);
        mHintDelete.setVisibility(showDelete ? VISIBLE : GONE);
        // The listener is cleared when the button is hidden, so no listener from a previous bind
        // survives.
        mHintDelete.setOnClickListener(showDelete ? new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides this view; nothing else is told about the removal here.
                setVisibility(GONE);
            }
        } : null);

        getDisplayContext().getEventBus().register("click", this, item.subscription);
    }
}
