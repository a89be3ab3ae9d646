/*
 * Sub-adapter that lists only the children whose UI type should show, capped by the
 * visiable_item_count param. mIndexMap maps each adapter position to that child's index in the
 * item, so data and view-type lookups skip hidden children.
 */
package com.miui.player.display.view;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;

public class StaticListAdapter extends BaseSubAdapter {
	protected int mVisibleCount = -1;
	protected int[] mIndexMap;

	public StaticListAdapter(DisplayItem item, boolean addFooter) {
		super(item, addFooter);
		int visibleItemCount = item.uiType.getParamInt("visiable_item_count");

		// The map is sized for all children, but only the first availableItemCount entries are
		// filled. Positions from mVisibleCount up are never requested.
		mIndexMap = new int[item.children.size()];
		int availableItemCount = 0;
		for (int i = 0; i < item.children.size(); i++) {
			if (UIType.shouldShow(item.children.get(i).uiType)) {
				mIndexMap[availableItemCount++] = i;
			}
		}

		// Example: ten children with seven shown. A cap of 5 gives five rows; a cap of 0 or 9
		// gives seven.
		if (visibleItemCount == 0 || availableItemCount < visibleItemCount) {
			mVisibleCount = availableItemCount;
		} else {
			mVisibleCount = visibleItemCount;
		}
	}

	@Override
	public int getItemCount() {
		return mVisibleCount + getHeaderCount() + getFooterCount();
	}

	@Override
	protected int getActualItemViewTypeId(int position) {
		return mItem.children.get(mIndexMap[position]).uiType.getTypeId();
	}

	@Override
	protected DisplayItem getActualItemData(int position) {
		return mItem.children.get(mIndexMap[position]);
	}

	@Override
	protected int getActualItemDivider(int position, int viewType) {
		return R.drawable.display_list_item_bg;
	}
}
