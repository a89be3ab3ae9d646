package com.miui.player.display.view;

import com.miui.player.display.model.DisplayItem;

/**
 * Payload of a RecyclerView partial update: the operation and the child item it applies to.
 */
public class DisplayPayload {

    public enum Op {
        /**
         * mDisplayItem replaces the child item at the same place.
         */
        Replace
    }

    public final Op mOp;
    public final DisplayItem mDisplayItem;

    public DisplayPayload(Op op, DisplayItem item) {
        mOp = op;
        mDisplayItem = item;
    }
}
