/*
 * Tracks a multi-select state as two sets of string keys: every selectable key and the keys
 * currently checked. Methods that change the checked set, and removals from the full set, call
 * notifyChecked afterwards so a registered listener can refresh. setMultiChoiceData fills the
 * checked set from preloaded ids and keeps the data so its initial position can be read later.
 */
package com.miui.player.display.model;

import com.miui.player.display.view.OnItemCheckChangedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CheckState {
    private OnItemCheckChangedListener mChangedListener;
    /**
     * A key does not have to be in mAll before it is checked, because addChecked accepts any key.
     */
    private Set<String> mCheckedSet = new HashSet<>();
    private Set<String> mAll = new HashSet<>();
    private MultiChoiceData mMultiChoiceData;

    public void setChangedListener(OnItemCheckChangedListener changedListener) {
        mChangedListener = changedListener;
    }

    public void addAllItem(Set<String> res) {
        mAll.addAll(res);
    }

    public void addItem(String key) {
        mAll.add(key);
    }

    public int getAllCount() {
        return mAll.size();
    }

    public int getCheckedCount() {
        return mCheckedSet.size();
    }

    public OnItemCheckChangedListener getChangedListener() {
        return mChangedListener;
    }

    /**
     * The listener is notified even when nothing was removed; the return value tells whether the
     * set changed.
     */
    public boolean removeChecked(String... key) {
        boolean ret = mCheckedSet.removeAll(Arrays.asList(key));
        notifyChecked();
        return ret;
    }

    /**
     * Only the full set shrinks, so a key that is already checked stays in mCheckedSet and is
     * still counted by getCheckedCount.
     */
    public boolean removeItemInAll(String... key) {
        boolean ret = mAll.removeAll(Arrays.asList(key));
        notifyChecked();
        return ret;
    }

    public boolean addChecked(String key) {
        boolean ret = mCheckedSet.add(key);
        notifyChecked();
        return ret;
    }

    public boolean isChecked(String key) {
        return mCheckedSet.contains(key);
    }

    /**
     * Calls addChecked once for each preloaded id, so the listener fires once per id.
     */
    public void setMultiChoiceData(MultiChoiceData data) {
        mMultiChoiceData = data;
        ArrayList<String> checkedIds = mMultiChoiceData.mCheckedIds;
        if (checkedIds == null) {
            return;
        }
        for (String id : checkedIds) {
            addChecked(id);
        }
    }

    public int getInitCheckedPosition() {
        if (mMultiChoiceData == null) {
            return 0;
        }

        return mMultiChoiceData.mPosition;
    }

    /**
     * Clearing first makes "check all" an exact copy of mAll, which drops any checked keys that
     * were never added to mAll.
     */
    public void setAllChecked(boolean isChecked) {
        mCheckedSet.clear();
        if (isChecked) {
            mCheckedSet.addAll(mAll);
        }
        notifyChecked();
    }

    public void notifyChecked() {
        if (mChangedListener != null){
            mChangedListener.onCheckChanged();
        }
    }
}
