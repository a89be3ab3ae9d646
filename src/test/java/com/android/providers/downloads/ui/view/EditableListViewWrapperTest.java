/*
 * Builds a five-row list of two title rows and three files in modal multiple-choice mode, wraps it
 * in EditableListViewWrapper with a filter that refuses title rows, and records the wrapper's
 * callbacks. onCreateActionMode keeps the mode and adds a home item and a select-all item under
 * android.R.id.checkbox. onItemCheckedStateChanged mirrors checks into mSelected, and
 * onDestroyActionMode clears both. The tests check rows through the list and press menu items
 * through the saved mode.
 */
package com.android.providers.downloads.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miui.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The downloads list's edit mode as MobileFragment sets it up: section titles can't be checked,
 * select-all checks only download rows, and the selection handed on is what delete acts on.
 */
@RunWith(RobolectricTestRunner.class)
public class EditableListViewWrapperTest {
    private static final String TITLE = "#";
    private ListView mList;
    private ActionMode mMode;
    /**
     * Positions checked as the listener saw them, kept sorted so failure messages read in row
     * order.
     */
    private final Set<Integer> mSelected = new TreeSet<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new ListView(activity);
        activity.setContentView(mList);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList(TITLE, "a.mp3", "b.mp3", TITLE, "c.mp3"));
        mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        EditableListViewWrapper wrapper = new EditableListViewWrapper(mList);
        // The filter and its count must agree: rows 1, 2 and 4 are the three rows that aren't
        // titles.
        wrapper.setItemCheckFilter(new EditableListView.ItemCheckFilter() {
            @Override
            public boolean isItemCheckable(int position) {
                return !TITLE.equals(adapter.getItem(position));
            }

            @Override
            public int getCheckableItemCount() {
                return 3;
            }
        });
        wrapper.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                if (checked) {
                    mSelected.add(position);
                } else {
                    mSelected.remove(position);
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mMode = mode;
                // Titles are left empty because only the ids matter; click finds the items by id
                // through mMode's menu.
                menu.add(Menu.NONE, R.id.home, Menu.NONE, "");
                menu.add(Menu.NONE, android.R.id.checkbox, Menu.NONE, "");
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false because the menu doesn't change after it is created.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mMode = null;
                mSelected.clear();
            }
        });
        wrapper.setAdapter(adapter);
    }

    private void click(int itemId) {
        // Goes through the action mode's menu, as a tap on the item would, so the wrapper's
        // handling of that id is what runs.
        mMode.getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void titleRowsStayUncheckedAndSelectAllTakesDownloadRowsOnly() {
        // A title row is refused: no action mode starts and the count stays 0.
        mList.setItemChecked(0, true);
        assertNull(mMode);
        assertEquals(0, mList.getCheckedItemCount());

        // The first accepted check starts the action mode.
        mList.setItemChecked(2, true);
        assertNotNull(mMode);
        assertEquals(new TreeSet<>(Arrays.asList(2)), mSelected);

        // Select-all checks positions 1, 2 and 4 and leaves title rows 0 and 3 unchecked.
        click(android.R.id.checkbox);
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 4)), mSelected);
        assertEquals(3, mList.getCheckedItemCount());
        assertFalse(mList.isItemChecked(3));

        // All checked: the same item unchecks every row, which ends the edit mode.
        click(android.R.id.checkbox);
        // onDestroyActionMode has run, clearing mMode and mSelected.
        assertNull(mMode);
        assertTrue(mSelected.isEmpty());
    }

    @Test
    public void homeLeavesEditMode() {
        mList.setItemChecked(1, true);
        // Home ends the mode and also clears the list's own checks.
        click(R.id.home);
        assertNull(mMode);
        assertEquals(0, mList.getCheckedItemCount());
    }
}
