/*
 * Adds to the checkable list a one-time step: once the list first has rows, the codes saved by
 * LanguageUtil are split on commas and the rows with matching ids are checked. getCheckedLanguage
 * then turns the checked rows into LanguageData.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.LanguageData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checkable list of song languages; each row's id is its language code. The languages saved by
 * LanguageUtil are checked when the list first loads.
 */
public class LanguageMultiChoiceList extends CheckableDynamicList {
    /**
     * True once the saved codes have been applied since the last recycle.
     */
    private boolean mSavedChecked;

    public LanguageMultiChoiceList(Context context) {
        this(context, null);
    }

    public LanguageMultiChoiceList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LanguageMultiChoiceList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // A recycled list applies the saved codes again the next time it is filled.
        mSavedChecked = false;
    }

    @Override
    protected void afterUpdateData(DisplayItem item) {
        super.afterUpdateData(item);
        if (mSavedChecked || item.children == null || item.children.isEmpty()) {
            return;
        }
        // Set before reading the saved codes, so an empty saved value also ends the attempt for
        // this binding.
        mSavedChecked = true;
        String current = LanguageUtil.getCurrentLanguage();
        if (TextUtils.isEmpty(current)) {
            return;
        }
        // For "hindi,english" the codes are "hindi" and "english", and only rows with exactly
        // those ids get checked.
        List<String> codes = Arrays.asList(current.split(","));
        for (DisplayItem child : item.children) {
            if (codes.contains(child.id)) {
                setItemChecked(child, true);
            }
        }
        // One notify after all rows are set, since setItemChecked alone tells no one.
        notifyCheckChanged();
    }

    /**
     * The checked languages in list order.
     */
    public List<LanguageData> getCheckedLanguage() {
        List<LanguageData> result = new ArrayList<>();
        for (DisplayItem item : getSortedCheckedItems()) {
            result.add(item.data.toLanguage());
        }
        return result;
    }
}
