/*
 * Shows the folder list inside the content frame and registers itself to hear the list's loads.
 * The first load with rows sets the initial checks from each folder's selected flag. On OK it
 * collects the paths of unchecked folders, stores them in FolderFilter and goes back.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.miui.player.R;
import com.miui.player.component.MusicBaseFragment;
import com.miui.player.content.toolbox.FolderFilter;
import com.miui.player.display.loader.Loader;
import com.miui.player.display.model.DisplayItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The folder filter page (miui-music://folder_picker): the scanned folders, checked when their
 * songs are shown. OK stores the unchecked ones as the unselected folders and closes the page.
 */
public class FolderPickerLoaderContainer extends LoaderContainer implements Loader.LoaderCallbacks<DisplayItem> {
    private FrameLayout mContent;
    private CheckableDynamicList mList;
    /**
     * Set after the initial checks are applied, so later loads keep what the user changed.
     */
    private boolean mChecked;

    public FolderPickerLoaderContainer(Context context) {
        this(context, null);
    }

    public FolderPickerLoaderContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderPickerLoaderContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = findViewById(R.id.content);
        // The button's click runs save().
        findViewById(R.id.button).setOnClickListener((view) -> save());
        setOutLoaderListener(this);
    }

    @Override
    protected void setupChild(int index, View v) {
        // Every child goes into the content frame; only the list child is also kept, for reading
        // and setting checks.
        mContent.addView(v);
        if (index == CHILD_LIST) {
            mList = (CheckableDynamicList) v;
        }
    }

    /**
     * On the first load the folders the loader marks selected start checked.
     */
    @Override
    public void onLoadData(Loader<DisplayItem> loader, DisplayItem data, int index, int count) {
        // Returns without setting mChecked when the list isn't set up yet or the load has no rows,
        // so a later load can still apply the initial checks.
        if (mList == null || mChecked || data.children == null) {
            return;
        }
        mChecked = true;
        for (DisplayItem child : data.children) {
            if (child.data.toFolderData().selected) {
                mList.setItemChecked(child, true);
            }
        }
        // setItemChecked does not redraw, so the rows are rebound here to show the new marks.
        mList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoadStateChanged(Loader<DisplayItem> loader) {
    }

    private void save() {
        if (mList == null) {
            return;
        }
        List<DisplayItem> checked = mList.getSortedCheckedItems();
        Set<String> unselected = new HashSet<>();
        // A folder counts as unselected when its item is not among the checked items, for example
        // four folders with two checked gives two paths. The set drops repeated paths.
        for (DisplayItem child : mList.getDisplayItem().children) {
            if (!checked.contains(child)) {
                unselected.add(child.data.toFolderData().path);
            }
        }
        FolderFilter.get().setUnselectedFolders(getContext(), unselected);
        ((MusicBaseFragment) getDisplayContext().getFragment()).pressBack();
    }
}
