package com.miui.player.display.view;

import com.miui.player.display.model.DisplayItem;

/**
 * A parent display that can remove one of its child items. DisplayHelper.remove() climbs to the
 * nearest one.
 */
public interface IRemovableItemParent {

    /**
     * @param caller the direct display child of this parent
     * @param removableChild the display that asked to be removed
     * @param parent the item of caller
     * @param removeItem the item of removableChild
     * @return true if the item was removed
     */
    boolean remove(IDisplay caller, IDisplay removableChild, DisplayItem parent, DisplayItem removeItem);
}
