package com.miui.player.display.view;

/**
 * Told after the checked set of a checkable list changes.
 */
public interface OnItemCheckChangedListener {
    void onCheckChanged();
}
