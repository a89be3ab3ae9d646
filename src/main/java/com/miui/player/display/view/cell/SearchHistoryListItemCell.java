/*
 * Shows one search-history entry whose remove button deletes the row's word from SearchHistory.
 * The same tap logs a delete_search_history count event that carries the fields of the "extra"
 * object in the item's stat_info. The row itself subscribes to the event bus's "click" topic with
 * the item's subscription. On every layout, a TouchDelegate installed on the row widens the remove
 * button's touch area to the full row height and by display_padding on each side.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;

import butterknife.BindView;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.util.SearchHistory;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicTrackEvent;

public class SearchHistoryListItemCell extends BaseLinearLayoutCard {
    @BindView(R.id.search_history_remove)
    View mRemove;
    private TouchDelegate mTouchDelegate;
    private Rect mTouchRect;

    public SearchHistoryListItemCell(Context context) {
        this(context, null);
    }

    public SearchHistoryListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchHistoryListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.display_padding);
        if(mTouchRect == null) {
            mTouchRect = new Rect();
        }
        // Example: if the button's hit rect spans x 600 to 660 and the padding is 16, the touch
        // area spans x 584 to 676, and from 0 down to the row height b - t.
        mRemove.getHitRect(mTouchRect);
        mTouchRect.right += padding;
        mTouchRect.left -= padding;
        mTouchRect.top = 0;
        mTouchRect.bottom = b - t;
        // The delegate is built once, around mTouchRect. Later layouts update that same Rect
        // object instead of creating a new delegate.
        if(mTouchDelegate == null) {
            mTouchDelegate = new TouchDelegate(mTouchRect, mRemove);
        }
        setTouchDelegate(mTouchDelegate);
    }

    @Override
    public void onBindItem(final DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        getDisplayContext().getEventBus().register("click", this, item.subscription);
        mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title captured at bind time is the key removed from SearchHistory.
                String word = item.title;
                SearchHistory.get().remove(word);
                JSONObject statInfo = item.stat_info;
                JSONObject object = statInfo.getJSONObject("extra");
                MusicTrackEvent.buildCount("delete_search_history", MusicTrackEvent.TO_ALL)
                        .setCategory("运营数据").putAll(JSON.toJSONObject(object)).apply();
            }
        });
    }
}
