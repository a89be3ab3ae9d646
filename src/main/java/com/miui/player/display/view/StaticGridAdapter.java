/*
 * Sub-adapter that regroups an item's children into rows of type line_container and serves those
 * rows as its list. The constructor reads the column count, the number of leading one-item rows
 * and a padding flag from the item's UI type params. It walks the children once to build the rows,
 * then writes a bottom padding on each row, with a separate value for the last row. Item count is
 * rows plus header and footer.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.ArrayMap;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class StaticGridAdapter extends BaseSubAdapter {
	private static final String TAG = "StaticGridAdapter";
	protected Context mContext;
	protected List<DisplayItem> mDisplayItemList = null;
	protected int mHorizontalItemNum;
	private static final int sDefaultColumnNum = 2;
	protected int mColumnNum;
	protected boolean mFlexibleHorizontalPadding;

	public StaticGridAdapter(DisplayItem item, Context context, boolean haveFooter) {
		super(item, haveFooter);

		mHideHeaderDivider = true;
		mContext = context;

		mColumnNum = item.uiType.getParamInt("column_num");
		MusicLog.d(TAG, "columnNum:" + mColumnNum);
		// A missing or non-positive column_num falls back to two columns.
		if (mColumnNum <= 0) {
			mColumnNum = sDefaultColumnNum;
		}
		mHorizontalItemNum = item.uiType.getParamInt("grid_horizontal_item_num");
		int flexible = item.uiType.getParamInt("grid_flexible_horizontal_padding");
		mFlexibleHorizontalPadding = flexible == 1;

		mDisplayItemList = new ArrayList<>();

		List<DisplayItem> tmp = new ArrayList<>(mColumnNum);
		// Example: five shown children, grid_horizontal_item_num 1, two columns. Child 0 becomes a
		// one-column row, children 1–2 and 3–4 become two-column rows, giving three rows.
		for (int i = 0; i < item.children.size(); i++) {
			DisplayItem child = item.children.get(i);
			// A hidden child inside the horizontal range is skipped. Hidden children after that
			// range are still added.
			if (!UIType.shouldShow(child.uiType) && i < mHorizontalItemNum) {
				continue;
			}
			if (i < mHorizontalItemNum) {
				tmp.add(child);
				// Each child in the horizontal range gets its own row, which declares one column.
				mDisplayItemList.add(createLine(tmp, 1));
				tmp.clear();
				continue;
			}
			tmp.add(child);
			if (tmp.size() == mColumnNum) {
				mDisplayItemList.add(createLine(tmp, mColumnNum));
				tmp.clear();
			}
		}
		// A partial last row still declares mColumnNum rather than its own size. For example, one
		// leftover child in a two-column grid is a row with column_num 2.
		if (!tmp.isEmpty()) {
			mDisplayItemList.add(createLine(tmp, mColumnNum));
		}

		int space = mContext.getResources().getDimensionPixelOffset(R.dimen.display_grid_horizontal_space);
		// Only the last row gets paddingBottomForFixed: the grid space when
		// grid_fixed_line_bottom_padding is 1, otherwise display_padding. Every other row gets the
		// grid space.
		boolean fixedPadding = item.uiType.getParamInt("grid_fixed_line_bottom_padding") == 1;
		int paddingBottomForFixed = fixedPadding ? space : mContext.getResources().getDimensionPixelOffset
				(R
				.dimen.display_padding);
		int size = mDisplayItemList.size();
		DisplayItem actualItem;
		for (int i = 0; i < size; i++) {
			actualItem = mDisplayItemList.get(i);
			// The extra map is never null here, because createLine made a new one for each row.
			actualItem.uiType.extra.put("clientside_paddingbottom", String.valueOf(i == size - 1
					? paddingBottomForFixed : space));
		}
	}

	private DisplayItem createLine(List<DisplayItem> items, int columnNum) {
		DisplayItem line = DisplayItem.createDisplayItem("line_container");
		// Each row gets its own map, so the column count and padding written later stay separate
		// per row.
		line.uiType.extra = new ArrayMap<>();
		line.uiType.extra.put("column_num", String.valueOf(columnNum));
		if (mFlexibleHorizontalPadding) {
			line.uiType.extra.put("grid_flexible_horizontal_padding", String.valueOf(1));
		}
		line.children = new ArrayList<>();
		line.children.addAll(items);
		return line;
	}

	@Override
	public int getActualItemViewTypeId(int position) {
		return mDisplayItemList.get(position).uiType.getTypeId();
	}

	@Override
	public DisplayItem getActualItemData(int position) {
		return mDisplayItemList.get(position);
	}


	@Override
	public int getItemCount() {
		return mDisplayItemList.size() + getHeaderCount() + getFooterCount();
	}

	@Override
	protected int getActualItemDivider(int position, int viewType) {
		return R.drawable.display_list_item_bg_nodivider;
	}
}
