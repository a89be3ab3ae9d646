/*
 * Builds one child card for each header and then for each child of the bound DisplayItem,
 * appending them to the layout in that order and tracking them in mContent. Lifecycle calls go to
 * every tracked view that implements IDisplay. Recycling detaches and forgets all of them. Because
 * binding only appends, the card starts empty on its next bind only after it has been recycled.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.miui.player.display.model.DisplayItem;

import java.util.ArrayList;
import java.util.List;

public class LinearLayoutRootCard extends BaseLinearLayoutCard {
    /**
     * Headers first, then children, in bind order; the list size gives each new view its index.
     */
    private List<View> mContent = new ArrayList<>();

    public LinearLayoutRootCard(Context context) {
        super(context);
    }

    public LinearLayoutRootCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutRootCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem displayItem, int position, Bundle args) {
        super.onBindItem(displayItem, position, args);
        if (displayItem.hasHeader()){
            for (DisplayItem display:displayItem.headers){
                initView(display,args);
            }
        }
        if (displayItem.children != null && displayItem.children.size() > 0) {
            for (DisplayItem display:displayItem.children) {
                initView(display,args);
            }
        }
    }

    private void initView(DisplayItem displayItem,Bundle args) {
        // The view is inflated with this card as parent but is added only after it has been bound.
        View view = DisplayFactory.create(LayoutInflater.from(getContext()), this, displayItem.uiType.getTypeId(), getDisplayContext());
        IDisplay display = (IDisplay) view;
        // The index is the count of views created so far, so headers and children share one
        // running sequence; for example, with two headers the first child gets index 2.
        display.bindItem(displayItem, mContent.size(), args);
        // A new child is resumed at once when the card is already resumed, so it is not left
        // behind.
        if (mDisplayHelper.isResumed()) {
            display.resume();
        }
        addView(view);
        mContent.add(view);
    }

    @Override
    public void onResume() {
        // The base resume runs first, then each child that implements IDisplay.
        super.onResume();
        for (View view : mContent) {
            if (view instanceof IDisplay) {
                IDisplay display = (IDisplay) view;
                display.resume();
            }
        }
    }


    @Override
    public void onRecycle() {
        clear();
    }

    @Override
    public void onPause() {
        for (View view : mContent) {
            if (view instanceof IDisplay) {
                IDisplay display = (IDisplay) view;
                display.pause();
            }
        }
    }

    @Override
    public void onStop() {
        for (View view : mContent) {
            if (view instanceof IDisplay) {
                IDisplay display = (IDisplay) view;
                display.stop();
            }
        }
    }

    private void clear() {

        for (View view : mContent) {
            if (view instanceof IDisplay) {
                IDisplay display = (IDisplay) view;
                display.recycle();
            }
            // Each view is recycled and then detached; clearing the list afterwards means the next
            // bind appends to an empty card.
            removeView(view);
        }

        mContent.clear();
    }

}
