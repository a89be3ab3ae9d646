package com.android.providers.downloads.ui.view;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miui.player.R;

/**
 * Gives a ListView in CHOICE_MODE_MULTIPLE_MODAL the edit mode of EditableListView: only rows the
 * ItemCheckFilter accepts stay checked, the action mode's title counts the checked rows, its
 * android.R.id.checkbox item checks or unchecks every checkable row and its R.id.home item leaves
 * the mode. Each event then goes on to the listener.
 */
public class EditableListViewWrapper {
    private final ListView mListView;
    private ListAdapter mAdapter;
    private EditableListView.ItemCheckFilter mItemCheckFilter;

    public EditableListViewWrapper(ListView listView) {
        mListView = listView;
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    public void setItemCheckFilter(EditableListView.ItemCheckFilter filter) {
        mItemCheckFilter = filter;
    }

    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener listener) {
        mListView.setMultiChoiceModeListener(new ModeListener(listener));
    }

    /**
     * Header and footer rows are never checkable.
     */
    private boolean isCheckable(int listPosition) {
        int position = listPosition - mListView.getHeaderViewsCount();
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return false;
        }
        return mItemCheckFilter == null || mItemCheckFilter.isItemCheckable(position);
    }

    private boolean isAllChecked() {
        int checkable = mItemCheckFilter != null ? mItemCheckFilter.getCheckableItemCount() : mAdapter.getCount();
        return mListView.getCheckedItemCount() == checkable;
    }

    private void setAllChecked(boolean checked) {
        int headers = mListView.getHeaderViewsCount();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (isCheckable(i + headers)) {
                mListView.setItemChecked(i + headers, checked);
            }
        }
    }

    private class ModeListener implements AbsListView.MultiChoiceModeListener {
        private final AbsListView.MultiChoiceModeListener mListener;

        ModeListener(AbsListView.MultiChoiceModeListener listener) {
            mListener = listener;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (checked && !isCheckable(position)) {
                // Unchecking calls back here with checked false; the list ends the mode if this
                // leaves nothing checked.
                mListView.setItemChecked(position, false);
                return;
            }
            mListener.onItemCheckedStateChanged(mode, position, id, checked);
            int count = mListView.getCheckedItemCount();
            mode.setTitle(mListView.getResources().getQuantityString(R.plurals.multichoice_title, count, count));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return mListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.home) {
                mode.finish();
                return true;
            }
            if (item.getItemId() == android.R.id.checkbox) {
                setAllChecked(!isAllChecked());
            }
            return mListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mListener.onDestroyActionMode(mode);
        }
    }
}
