/*
 * Card that shows three grid cells, binds them to the first three children of its item and
 * forwards each lifecycle call to all three. Binding also registers each cell with the display
 * context's event bus for click events, using that child's subscription. Measuring forces the
 * card's height to match its content width.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.cell.GridAnimSongGroupListItemCell;

public class StaggeredStaticGrid extends BaseLinearLayoutCard {
	@BindView(R.id.child1)
	protected GridAnimSongGroupListItemCell mFirst;
	@BindView(R.id.child2)
	protected GridAnimSongGroupListItemCell mSecond;
	@BindView(R.id.child3)
	protected GridAnimSongGroupListItemCell mThird;

	public StaggeredStaticGrid(Context context) {
		this(context, null);
	}

	public StaggeredStaticGrid(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StaggeredStaticGrid(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a 1080 px width with 48 px start and end padding gives an exact height spec of
		// 984 px. The width spec passes through unchanged.
		int width = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingStart() - getPaddingEnd();
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
	}

	@Override
	public void onBindItem(DisplayItem item, int position, Bundle data) {
		// With no children or fewer than three, nothing is bound or registered and the cells keep
		// their earlier content. Children after the third are ignored.
		if(item.children != null && item.children.size() >= 3) {
			EventBus eventBus = getDisplayContext().getEventBus();
			DisplayItem firstItem = item.children.get(0);
			mFirst.bindItem(firstItem, 0, data);
			eventBus.register("click", mFirst, firstItem.subscription);
			DisplayItem secondItem = item.children.get(1);
			mSecond.bindItem(secondItem, 1, data);
			eventBus.register("click", mSecond, secondItem.subscription);
			DisplayItem thirdItem = item.children.get(2);
			mThird.bindItem(thirdItem, 2, data);
			eventBus.register("click", mThird, thirdItem.subscription);
		}
	}

	@Override
	public void onPause() {
		// Each lifecycle method runs the superclass first, then the cells in the order first,
		// second, third.
		super.onPause();
		mFirst.pause();
		mSecond.pause();
		mThird.pause();
	}

	@Override
	public void onStop() {
		super.onStop();
		mFirst.stop();
		mSecond.stop();
		mThird.stop();
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		mFirst.recycle();
		mSecond.recycle();
		mThird.recycle();
	}

	@Override
	public void onResume() {
		super.onResume();
		mFirst.resume();
		mSecond.resume();
		mThird.resume();
	}
}
