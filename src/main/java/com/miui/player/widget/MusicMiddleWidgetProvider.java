/*
 * Middle widget variant that supplies only its layout and its album-art pixel size to the shared
 * provider logic.
 */
package com.miui.player.widget;

import android.content.Context;

import com.miui.player.R;

public class MusicMiddleWidgetProvider extends AbsMusicWidgetProvider {

	@Override
	protected int layoutRes() {
		return R.layout.widget_layout_middle;
	}

	@Override
	protected int imageSizeRes(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.widget_middle_image);
	}

}
